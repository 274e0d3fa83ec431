/*
 * Keeps one user profile in the local sync store and mirrors it with the server. On first init and
 * on reset, a default item is written under a fixed ID with an epoch-zero timestamp. The sync
 * engine then calls fetchAllIds to bind that item to the server's profile ID and timestamp,
 * fetchObjectsFromServer to download it, and updateObjectOnServer to upload local edits. Local and
 * remote create and delete are refused. After each error-free sync, syncDidFinish aligns the
 * distance and temperature unit settings between SharedPreferences and the profile.
 */
package com.zendelix.sdk.api.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.CommunityResultCompat;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.BaseAnswer;
import com.zendelix.sdk.api.ChainedRequest;
import com.zendelix.sdk.api.IdListAnswer;
import com.zendelix.sdk.api.sync.diff.MergeStrategy;
import com.zendelix.sdk.api.sync.diff.SyncPatch;
import com.zendelix.sdk.api.sync.engine.DeleteResultObject;
import com.zendelix.sdk.api.sync.engine.ResultObject;
import com.zendelix.sdk.api.sync.engine.SyncData;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject;
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.community.synchronization.SyncAnswer;
import com.zendelix.sdk.objects.ooi.Author;
import com.zendelix.sdk.objects.ooi.Contact;
import com.zendelix.sdk.objects.ooi.DistanceUnits;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.TemperatureUnits;
import com.zendelix.sdk.objects.ooi.Timestamp;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.Unit;

import com.zendelix.sdk.R;

import units.UnitSystem;

/**
 * A sync-enabled local cache for {@link User} objects.
 * Note: The user profile item will be initialised with {@link UserProfileRepository#userProfileDefaultLocalId()} as it's local ID.
 */
public class UserProfileRepository extends Repository<User> {

    /**
     * Server-side ID given to the default item; fetchAllIds replaces it in the sync engine with
     * the real backend ID through updateSyncObjectId.
     */
    public static final String USER_PROFILE_DEFAULT_ID = "user_profile";

    /**
     * Passes Type.USER_PROFILE, which is also the type that userProfileDefaultLocalId feeds into
     * SyncEngine.generateId.
     */
    public UserProfileRepository(@NonNull OAX oa, @NonNull Logger syncLogger) {
        super(oa, Type.USER_PROFILE, syncLogger);
    }

    /**
     * Creates the default user profile item in the database.
     */
    private void recreateDefaultUserProfile() {
        // The default item carries only the fixed ID and the derived localId; every other field
        // stays empty until the profile is fetched.
        User defaultUser = User.builder()
                .id(USER_PROFILE_DEFAULT_ID)
                .set("localId", userProfileDefaultLocalId())
                .build();

        ObjectNode json = getDbJson().asJson(defaultUser);
        // The same JSON serves as both the full object and the snippet, and the timestamp is built
        // from 0 milliseconds, the epoch start.
        getSyncEngine().create(null, json, json, TimestampUtils.iso8601Timestamp(0L));
    }

    @NonNull
    public static String userProfileDefaultLocalId() {
        return SyncEngine.generateId(Type.USER_PROFILE, USER_PROFILE_DEFAULT_ID);
    }

    /**
     * A user profile cannot be created manually; this method always throws.
     */
    @NonNull
    @Override
    public BaseRequest<User> create(@NonNull User userProfile) {
        // The refusal is written to the sync logger before the exception is thrown, so it shows in
        // the sync log even if the caller catches the exception.
        getSyncLogger().e(getClass().getSimpleName(),
                getType().mIdentifier + ": User profile cannot be created manually");
        throw new UnsupportedOperationException("User profile cannot be created manually");
    }

    /**
     * A user profile cannot be created manually; this method always throws.
     */
    @NonNull
    @Override
    public User createBlocking(@NonNull User user) {
        getSyncLogger().e(getClass().getSimpleName(),
                "User profile cannot be created manually");
        throw new UnsupportedOperationException("User profile cannot be created manually");
    }

    /**
     * A user profile cannot be created manually; this method always throws.
     */
    @Nullable
    @Override
    public User newItem(@Nullable Bundle arguments) {
        // Declared nullable, but no path returns; every call ends in the exception.
        getSyncLogger().e(getClass().getSimpleName(),
                getType().mIdentifier + ": User profile cannot be created manually");
        throw new UnsupportedOperationException("User profile cannot be created manually");
    }

    @NonNull
    @Override
    public Class<User> getObjectClass() {
        return User.class;
    }

    /**
     * Returns true if the given user ID is known to this repository, i.e. belongs to the local user.
     *
     * @param userId The user ID to check
     * @return true if the given ID is the local user's ID.
     */
    public boolean isLocalUser(@NonNull String userId) {
        // Delegates to the inherited hasId lookup on this repository's items.
        return hasId(userId);
    }

    /**
     * @see UserProfileRepository#isLocalUser(String)
     * @param ooi The {@link OoiDetailed} object to check.
     * @return True, if the object is owned by the local user, false otherwise.
     */
    public boolean isLocalUserObject(@Nullable OoiDetailed ooi) {
        // Walks ooi, then meta, then author; a null at any step yields a null author instead of a
        // NullPointerException.
        final Author author = (ooi != null && ooi.getMeta() != null) ? ooi.getMeta().getAuthor() : null;
        final String authorId = (author != null) ? author.getId() : null;
        // An object whose meta has no author, or whose author has no ID, returns false without
        // querying the repository.
        return (authorId != null && isLocalUser(authorId));
    }

    /**
     * Queued changes need no extra handling for the user profile.
     *
     * @return always {@code null}.
     */
    @Nullable
    @Override
    public SyncError handleQueue(@NonNull SyncEngineQueueStore.Tag tag,
            @NonNull String objectId,
            @NonNull List<ObjectNode> queueNodes) {
        // Reports no error for every tag, object ID and queue, and does not inspect the queued
        // nodes.
        return null;
    }

    /**
     * The sync engine needs initial data in the database.
     * <p>
     * This method registers a default object for the user profile.
     */
    @Override
    public void lazyInit() {
        // Base initialisation runs before the default item is written through getSyncEngine().
        super.lazyInit();
        recreateDefaultUserProfile();
    }

    /**
     * Loads the user profile once the auto login check has been done.
     */
    @NonNull
    @Override
    public BaseRequest<User> load(@NonNull final String localId) {
        // The canAutoLogin request runs first; its Unit result is ignored, and the inherited load
        // for the same localId starts only after it.
        return new ChainedRequest<Unit, User>(getOA().communityX().user().canAutoLogin()) {
            @Override
            public BaseRequest<User> with(Unit aVoid) {
                // The qualified super call reaches Repository.load from inside the anonymous
                // class; a plain load call would re-enter this override and chain another login
                // check.
                return UserProfileRepository.super.load(localId);
            }
        };
    }

    @NonNull
    @Override
    public Map<String, MergeStrategy> mergeStrategies() {
        // LinkedHashMap keeps insertion order, so callers iterating the map see the fields in the
        // order listed here.
        final Map<String, MergeStrategy> strategies = new LinkedHashMap<>();
        // Three fields use TAKE_NEWEST, seven use SET_MERGE, and images alone uses
        // ID_OBJECT_ARRAY_MERGE.
        strategies.put("connectedAccounts", MergeStrategy.TAKE_NEWEST);
        strategies.put("logonOrgs", MergeStrategy.TAKE_NEWEST);
        strategies.put("permissions", MergeStrategy.TAKE_NEWEST);

        strategies.put("achievements", MergeStrategy.SET_MERGE);
        strategies.put("favoredSports", MergeStrategy.SET_MERGE);
        strategies.put("featureFlags", MergeStrategy.SET_MERGE);
        strategies.put("images", MergeStrategy.ID_OBJECT_ARRAY_MERGE);
        strategies.put("labels", MergeStrategy.SET_MERGE);
        strategies.put("outdoorQualifications", MergeStrategy.SET_MERGE);
        strategies.put("privateZones", MergeStrategy.SET_MERGE);
        strategies.put("regions", MergeStrategy.SET_MERGE);

        return strategies;
    }

    /**
     * A user profile cannot be deleted; this method always throws.
     */
    @NonNull
    @Override
    public BaseRequest<User> delete(@NonNull User userProfile) {
        getSyncLogger().e(getClass().getSimpleName(),
                getType().mIdentifier + ": User profile cannot be deleted");
        throw new UnsupportedOperationException("User profile cannot be deleted");
    }

    /**
     * A user profile cannot be deleted; this method always throws.
     */
    @Nullable
    @Override
    public User deleteBlocking(@NonNull User userProfile) {
        // Unlike delete, this throws without writing to the sync logger.
        throw new UnsupportedOperationException("User profile cannot be deleted");
    }

    @NonNull
    @Override
    public BaseRequest<List<String>> deleteByIds(@NonNull Collection<String> localIds) {
        // Refuses every collection of IDs, including an empty one.
        getSyncLogger().e(getClass().getSimpleName(),
                getType().mIdentifier + ": deleteByIds() is not available for this repository");
        throw new UnsupportedOperationException("deleteByIds() is not available for this repository");
    }

    @NonNull
    @Override
    public List<String> deleteByIdsBlocking(@NonNull Collection<String> localIds) {
        getSyncLogger().e(getClass().getSimpleName(),
                "deleteByIds() is not available for this repository");
        throw new UnsupportedOperationException("deleteByIds() is not available for this repository");
    }

    /**
     * Deserialises the stored JSON and checks it. It then builds an upload copy and sends it
     * synchronously through updateProfile. The response is mapped to a SyncData that holds either
     * a ResultObject or a SyncError; the patches and timestamp arguments play no part in the
     * request.
     */
    @NonNull
    @Override
    public SyncData<ResultObject> updateObjectOnServer(@NonNull String localId,
            @NonNull ObjectNode json,
            @NonNull List<SyncPatch> patches,
            @NonNull String timestamp) {
        // Parse the JSON data into an User instance
        final User user = getDbJson().fromJson(json, User.class);

        // Check it
        if (!SyncUtils.isSyncable(user)) {
            // An unsyncable user returns CONTINUE_WITH_OBJECT_ERROR without contacting the server.
            getSyncLogger().e(getClass().getSimpleName(),
                    getType().mIdentifier + ": updateObjectOnServer(id=" + localId + "): user is not valid: " + json.toString());
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }

        // The helper is created before the upload and used again after the response, when
        // createResultImages builds the images stored from the server's answer.
        final ImageUploadHelper imagesHelper = ImageUploadHelper.createBlocking(getOA().getContext(), user);

        // Don't send the email when editing the profile.
        Contact.Builder contact = user.getContact() != null ? user.getContact().newBuilder() : Contact.builder();

        // The copy drops the contact email and the localId, and its images are replaced by the
        // helper's upload images; the stored object itself is not changed.
        final User.Builder builder = user.newBuilder()
                .contact(contact.email(null).build())
                .images(imagesHelper.getUploadImages())
                .set("localId", null);

        // Send a blank first or last name instead of a missing or empty one.
        if (user.getFirstName() == null || user.getFirstName().isEmpty()) {
            // A null or empty name becomes a single space, for example "" becomes " "; a non-empty
            // name, even one of only spaces, is sent as is.
            builder.firstName(" ");
        }
        if (user.getLastName() == null || user.getLastName().isEmpty()) {
            builder.lastName(" ");
        }

        // Now create the json object for the request
        final ObjectNode fullJson = SyncUtils.asUploadJson(builder.build());

        // fromRequestSync blocks until the request finishes; a null result skips all three
        // branches and ends as NETWORK_ERROR.
        final CommunityResultCompat<SyncAnswer<User>> result = CommunityResultCompat.fromRequestSync(
                getOA().communityX().synchronization().updateProfile(fullJson));

        // Success is tested first, so a response that carries a user object counts as success even
        // if it also reports an error.
        if ((result != null) && (result.getData() != null) && (result.getData().getObject() != null)) {
            getSyncLogger().d(getClass().getSimpleName(),
                    getType().mIdentifier + ": updateObjectOnServer(id=" + localId + "): successfully updated the user");

            final User newUser = result.getData().getObject();
            // The server's user is rebuilt with images produced by the same helper that prepared
            // the upload.
            final User userWithImages = newUser.newBuilder()
                    .images(imagesHelper.createResultImages(newUser))
                    .build();
            final ObjectNode dbJson = getDbJson().asJson(userWithImages);

            // The same JSON is stored as both the full object and the snippet, with the timestamp
            // taken from the returned user's meta lastModifiedAt.
            return new SyncData<>(new ResultObject(userWithImages.getId(),
                    dbJson,
                    dbJson,
                    SyncUtils.getMetaLastModifiedAt(userWithImages)), null);
        } else if ((result != null) && (result.getError() != null)) {
            SyncError error;
            // Only NOT_LOGGED_IN keeps its own error here; any other session error becomes
            // UNKNOWN_ERROR, whereas the fetch methods map them to NETWORK_ERROR.
            if (result.getError() == CommunityResultCompat.Error.NOT_LOGGED_IN) {
                error = SyncError.NOT_LOGGED_IN;
            } else {
                error = SyncError.UNKNOWN_ERROR;
            }
            getSyncLogger().e(getClass().getSimpleName(),
                    getType().mIdentifier + ": updateObjectOnServer(id=" + localId + "): session error: " + error.name());
            getSyncLogger().e(getClass().getSimpleName(),
                    "updateObjectOnServer(id=" + localId + "): failed to upload: " + fullJson);

            return new SyncData<>(null, error);
        } else if ((result != null) && (result.getData() != null) && (result.getData().getErrors() != null)) {
            // Reached only when data is present but holds no user object, no session error was
            // reported, and the answer lists API errors.
            getSyncLogger().e(getClass().getSimpleName(),
                    getType().mIdentifier + ": updateObjectOnServer(id=" + localId + "): api error: " + Arrays.toString(result.getData().getErrors().toArray(new BaseAnswer.Error[0])));
            getSyncLogger().e(getClass().getSimpleName(), "updateObjectOnServer(id=" + localId + "): failed to upload: " + fullJson);
            return new SyncData<>(null, SyncError.CREATE_OR_UPDATE_ON_SERVER_FAILED);
        }

        // Reached when the result is null, or when it carries no user object, no session error and
        // no API error list.
        getSyncLogger().e(getClass().getSimpleName(),
                getType().mIdentifier + ": updateObjectOnServer(id=" + localId + "): network error: NETWORK_ERROR");
        return new SyncData<>(null, SyncError.NETWORK_ERROR);
    }

    /**
     * The user profile is never created on the server.
     */
    @NonNull
    @Override
    public SyncData<ResultObject> createObjectOnServer(@NonNull ObjectNode requestBody,
            @NonNull String localId) {
        // Ignores both arguments and returns only the error, so no remote create is ever
        // attempted.
        return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
    }

    /**
     * The user profile is never deleted on the server.
     */
    @NonNull
    @Override
    public SyncData<DeleteResultObject> deleteObjectOnServer(@NonNull String localId,
            @NonNull ObjectNode json) {
        // Nothing to do
        return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
    }

    @NonNull
    @Override
    public SyncData<List<ResultObject>> fetchObjectsFromServer(@NonNull List<String> localIds) {
        // The request is loadProfile whatever localIds contains; the IDs appear only in the log
        // messages. An empty list still yields one result.
        final CommunityResultCompat<User> result = CommunityResultCompat.fromRequestSync(getOA()
                .communityX()
                .synchronization()
                .loadProfile());

        if ((result != null) && (result.getData() != null)) {

            final User user = result.getData();
            final String metaLastModifiedAt = SyncUtils.getMetaLastModifiedAt(user);
            final ObjectNode fullObject = getDbJson().asJson(user);
            getSyncLogger().d(getClass().getSimpleName(),
                    getType().mIdentifier + ": fetchObjectsFromServer(): loaded userProfile with id " + user.getId() + " (ids = " + Arrays.toString(localIds.toArray()) + ")");
            // Stores the full JSON and a separate snippet JSON, unlike updateObjectOnServer, which
            // uses the full JSON for both.
            final ObjectNode subsetObject = getDbJson().asSnippetJson(user);
            return new SyncData<>(CollectionUtils.wrap(new ResultObject(user.getId(),
                    fullObject,
                    subsetObject,
                    metaLastModifiedAt)), null);
        } else if ((result != null) && (result.getError() != null)) {
            SyncError error;
            // NOT_LOGGED_IN keeps its own error; every other session error is reported as
            // NETWORK_ERROR.
            if (result.getError() == CommunityResultCompat.Error.NOT_LOGGED_IN) {
                error = SyncError.NOT_LOGGED_IN;
            } else {
                error = SyncError.NETWORK_ERROR;
            }
            getSyncLogger().e(getClass().getSimpleName(),
                    getType().mIdentifier + ": fetchObjectsFromServer(): error " + error.name() + " (ids = " + Arrays.toString(localIds.toArray()) + ")");
            return new SyncData<>(null, error);
        }

        // A null result, or one with neither data nor error, is treated as a network failure.
        getSyncLogger().e(getClass().getSimpleName(),
                getType().mIdentifier + ": fetchObjectsFromServer(): error " + SyncError.NETWORK_ERROR.name() + " (ids = " + Arrays.toString(localIds.toArray()) + ")");
        return new SyncData<>(null, SyncError.NETWORK_ERROR);
    }

    @NonNull
    @Override
    public SyncData<List<ResultIdObject>> fetchAllIds() {
        // Loads only the profile's ID and timestamp, not the whole user.
        final CommunityResultCompat<IdListAnswer> result = CommunityResultCompat.fromRequestSync(getOA()
                .communityX()
                .synchronization()
                .loadProfileTimestamp());

        // The answer must hold exactly one ID object; zero or several entries with no error fall
        // through to NETWORK_ERROR.
        if ((result != null) && (result.getData() != null) && (result.getData().getContents().size() == 1)) {
            final IdObject idObject = result.getData().getContents().get(0);
            final String timestamp = SyncUtils.getLastModifiedAt(idObject);

            final String newTimestamp;
            // The server's lastModifiedAt is used unless it is missing or the sync was forced; in
            // either of those cases the current time is used instead.
            if (timestamp != null && !getSyncTrigger().isForcedSync()) {
                newTimestamp = timestamp;
            } else {
                newTimestamp = TimestampUtils.iso8601Timestamp();
            }

            // Rebinds the default item from its fixed ID to the server's ID before the same server
            // ID is returned in the result.
            getSyncEngine().updateSyncObjectId(USER_PROFILE_DEFAULT_ID, idObject.getId());

            getSyncLogger().d(getClass().getSimpleName(),
                    getType().mIdentifier + ": fetchAllIds(): loaded userProfile id and lastModifiedAt timestamp (id = " + idObject.getId() + ", timeStamp = " + newTimestamp + ")");
            return new SyncData<>(CollectionUtils.wrap(new ResultIdObject(idObject.getId(),
                    newTimestamp)), null);
        } else if ((result != null) && (result.getError() != null)) {
            // NOT_LOGGED_IN keeps its own error; other session errors become NETWORK_ERROR.
            SyncError error;
            if (result.getError() == CommunityResultCompat.Error.NOT_LOGGED_IN) {
                error = SyncError.NOT_LOGGED_IN;
            } else {
                error = SyncError.NETWORK_ERROR;
            }
            getSyncLogger().e(getClass().getSimpleName(),
                    getType().mIdentifier + ": fetchAllIds(): error " + error.name());
            return new SyncData<>(null, error);
        }

        getSyncLogger().e(getClass().getSimpleName(),
                getType().mIdentifier + ": fetchAllIds(): error " + SyncError.NETWORK_ERROR.name());
        return new SyncData<>(null, SyncError.NETWORK_ERROR);
    }

    /**
     * Reset all repository data and sync related information to its original state.
     */
    @Override
    public void reset() {
        // The default item is recreated right after the base reset clears the data.
        super.reset();
        recreateDefaultUserProfile();
    }

    /**
     * Resets the repository and recreates the default user profile.
     */
    @Override
    public void safeReset() {
        // Runs the same two steps as reset: the base reset followed by recreating the default
        // item.
        super.reset();
        recreateDefaultUserProfile();
    }

    /**
     * After a successful sync, aligns the locally stored unit settings with the user profile.
     */
    @Override
    public void syncDidFinish(int syncId, @NonNull SyncTrigger trigger, @Nullable SyncError error) {
        // The base handler runs first, even when the sync ended in an error.
        super.syncDidFinish(syncId, trigger, error);

        // Only update settings if there was no error
        if (error != null) {
            // A non-null error skips the unit alignment entirely.
            return;
        }

        final Context context = getOA().getContext();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Goes through the overridden load, so the auto-login check runs first; sync() blocks
        // until the request finishes, and a null user ends the method.
        User user = load(userProfileDefaultLocalId()).sync();
        if (user == null) {
            return;
        }

        // Read the local preferences
        String distanceUnitsKey = context.getString(R.string.preference_key_distance_units);
        String localPreferenceDistanceUnits = preferences.getString(distanceUnitsKey, null);
        String temperatureUnitsKey = context.getString(R.string.preference_key_temperature_units);
        String localPreferenceTemperatureUnits = preferences.getString(temperatureUnitsKey, null);

        // A missing preference falls back to UnitSystem.DEFAULT; a stored value is looked up by
        // constant name.
        UnitSystem localDistanceUnitSystem = (localPreferenceDistanceUnits == null) ? UnitSystem.DEFAULT : UnitSystem.valueOf(localPreferenceDistanceUnits);
        // resolve is applied with the device's default locale before the value is compared with
        // the profile.
        localDistanceUnitSystem = localDistanceUnitSystem.resolve(Locale.getDefault());

        UnitSystem localTemperatureUnitSystem = (localPreferenceTemperatureUnits == null) ? UnitSystem.DEFAULT : UnitSystem.valueOf(localPreferenceTemperatureUnits);
        localTemperatureUnitSystem = localTemperatureUnitSystem.resolve(Locale.getDefault());

        // When the profile has both units, the profile wins, and each preference is rewritten only
        // when its converted value differs from the profile.
        if (user.getDistanceUnits() != null && user.getTemperatureUnits() != null) {
            if (DistanceUnits.from(localDistanceUnitSystem.name()) != user.getDistanceUnits()) {
                // Any distance unit other than IMPERIAL maps to METRIC. For example, a local
                // METRIC setting against an IMPERIAL profile writes "IMPERIAL" to the preference.
                UnitSystem distanceUnitSystem = user.getDistanceUnits() == DistanceUnits.IMPERIAL ? UnitSystem.IMPERIAL : UnitSystem.METRIC;
                preferences.edit().putString(distanceUnitsKey, distanceUnitSystem.name()).apply();
            }

            if (TemperatureUnits.from(localTemperatureUnitSystem.name()) != user.getTemperatureUnits()) {
                // FAHRENHEIT maps to IMPERIAL and any other temperature unit to METRIC.
                UnitSystem temperatureUnitSystem = user.getTemperatureUnits() == TemperatureUnits.FAHRENHEIT ? UnitSystem.IMPERIAL : UnitSystem.METRIC;
                preferences.edit().putString(temperatureUnitsKey, temperatureUnitSystem.name()).apply();
            }
        } else {
            // Units not set in the profile: store the local settings in it
            User.Builder builder = user.newBuilder();
            // If either unit is missing, both are taken from the local settings, which also
            // overwrites the one the profile already had.
            builder.distanceUnits(DistanceUnits.from(localDistanceUnitSystem.name()));
            builder.temperatureUnits(TemperatureUnits.from(localTemperatureUnitSystem.name()));

            // Saving through updateBlocking stamps a fresh lastModifiedAt and sends the update
            // broadcast.
            updateBlocking(builder.build());
        }
    }

    @Nullable
    @Override
    public User updateBlocking(@NonNull User obj) {
        // An unsyncable object returns null before anything is stamped or written.
        if (!SyncUtils.isSyncable(obj)) {
            return null;
        }
        User result = null;
        // Set the meta.timestamp.lastModifiedAt -field
        Meta.Builder meta = obj.getMeta() != null ? obj.getMeta().newBuilder() : Meta.builder();
        // The existing meta and timestamp are kept; only lastModifiedAt is replaced with the
        // current time.
        Timestamp.Builder timestamp = (obj.getMeta() != null && obj.getMeta().getTimestamp() != null) ? obj.getMeta().getTimestamp().newBuilder() : Timestamp.builder();
        obj = obj.newBuilder()
                .meta(meta.timestamp(timestamp.lastModifiedAt(TimestampUtils.iso8601Timestamp()).build()).build())
                .build();

        // Update in DB
        ObjectNode json = getDbJson().asJson(obj);
        // The update is keyed by the object's local ID and passes the full JSON and the snippet
        // JSON; a null return leaves result null.
        ObjectNode updatedNode = getSyncEngine().update(SyncUtils.getLocalId(obj), json, getDbJson().asSnippetJson(obj));

        if (updatedNode != null) {
            result = getDbJson().fromJson(updatedNode, User.class);
        }

        if (result != null) {
            // The broadcast is sent only after a successful write, and carries both the local ID
            // and the backend ID of the stored user.
            sendUpdateBroadcast(SyncUtils.getLocalId(result), SyncUtils.getBackendId(result));
        }

        return result;
    }
}
