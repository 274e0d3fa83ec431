/*
 * Manages baskets, which are ordered lists of object ids, for the sync engine: it builds new
 * baskets, stores them locally and moves them to and from the community synchronization API. The
 * static Utils.updateItems computes a basket's new item list, and the instance updateItems chains
 * loading the basket, that computation and tryUpdate. createBlocking and updateBlocking write
 * through the sync engine, send broadcasts and call refreshCachedIds. refreshCachedIds rebuilds
 * mCachedBasketItemIds, which the getContainingBaskets family reads. The sync engine callbacks
 * (createObjectOnServer, updateObjectOnServer, deleteObjectOnServer, fetchAllIds,
 * fetchObjectsFromServer) map each community result to a SyncError, and the five BasketId system
 * baskets are recreated on lazyInit, reset and safeReset.
 */
package com.zendelix.sdk.api.sync;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.CommunityResultCompat;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.PageableRequest;
import com.zendelix.sdk.api.BaseAnswer;
import com.zendelix.sdk.api.ChainedRequest;
import com.zendelix.sdk.api.IdListAnswer;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.sync.diff.MergeStrategy;
import com.zendelix.sdk.api.sync.diff.SyncPatch;
import com.zendelix.sdk.api.sync.engine.DeleteResultObject;
import com.zendelix.sdk.api.sync.engine.ResultObject;
import com.zendelix.sdk.api.sync.engine.SyncData;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.api.sync.query.BasketsRepositoryQuery;
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject;
import com.zendelix.sdk.api.sync.store.objects.SyncDatabaseObject;
import com.zendelix.sdk.api.sync.store.objects.SyncObject;
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.community.synchronization.SyncAnswer;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.Timestamp;
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.verbose.Basket;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import com.zendelix.sdk.R;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import kotlin.Unit;

/**
 * Provides access to loading and creating baskets.
 */
public class BasketsRepository extends Repository<Basket> {

    /**
     * Baskets operations
     */
    public static class Utils {

        /**
         * Basket operations to be performed
         */
        public enum BasketOp {
            /**
             * ADD puts each given id at the top, moving it there if already present; REMOVE drops
             * it; TOGGLE removes it if present and otherwise adds it at the top; SET replaces the
             * whole list. The semantics live in updateItems.
             */
            ADD,
            REMOVE,
            TOGGLE,
            SET
        }

        /**
         * <b>This method does not update the basket on the server, you need to do this manually!</b>
         * <p>
         * Prepares a basket update with the given update type for the given items. The update type
         * is identified by the op parameter. The returned basket object contains the updated items.
         * <p>
         * You need to use the returned basket object to update the stored basket.
         * <p>
         * The recently viewed basket is capped to {@link #MAXIMUM_COUNT_RECENTLY_VIEWED_ITEMS} items.
         *
         * @param context      the application or activity context
         * @param basket       the unmodified basket
         * @param op           basket operation to be performed
         * @param objectLocalIds objects to modify in the basket
         */
        public static Basket updateItems(Context context, Basket basket, BasketOp op, String... objectLocalIds) {
            // Only a null array returns early. An empty array still goes through the remapping
            // below, and for SET it produces a basket with no items.
            if (objectLocalIds == null) {
                return basket;
            }

            // All edits go to this builder, and the basket passed in is only read for its ids.
            BasketSnippet.BasketBaseBuilder builder = basket.newBuilder();

            // map local ids to backend ids
            Map<String, String> basketIds = RepositoryManager.instance(context)
                    .mapLocalIdsToBackendIds(CollectionUtils.asIdList(builder.getItems()));

            // A LinkedHashSet keeps the order in which the returned map iterates and drops
            // duplicates. If two stored items resolve to the same backend id, only one survives.
            Set<String> backendItemIds = new LinkedHashSet<>();

            // Use the backend id wherever it is available
            for (Map.Entry<String, String> basketIdEntry : basketIds.entrySet()) {
                // A null value means the item has no backend id yet, so its local id is kept and
                // the item is not lost from the list.
                final String newValue = basketIdEntry.getValue();
                if (newValue != null) {
                    backendItemIds.add(newValue);
                } else {
                    backendItemIds.add(basketIdEntry.getKey());
                }
            }

            // Convert from string ids to IdObjects
            List<IdObject> basketItems = new ArrayList<>();
            // Existing items are rebuilt as id-only IdObjects, so that indexOf, contains and
            // remove below compare them against the id-only objects built for the incoming ids.
            for (String itemId : backendItemIds) {
                //noinspection ConstantConditions
                basketItems.add(IdObject.builder().id(itemId).build());
            }
            builder.items(basketItems);

            // The list is read back from the builder, then edited in place by the switch and
            // handed to items() again at the end.
            basketItems = builder.getItems();

            // map local ids to backend ids
            Map<String, String> ooiIds = RepositoryManager.instance(context)
                    .mapLocalIdsToBackendIds(Arrays.asList(objectLocalIds));

            // The ids to apply get the same local-to-backend resolution as the existing items, so
            // both sides are compared in the same id form.
            Set<String> backendOoiIds = new LinkedHashSet<>();

            // Use the backend id wherever it is available
            for (Map.Entry<String, String> ooiIdsEntry : ooiIds.entrySet()) {
                final String newValue = ooiIdsEntry.getValue();
                if (newValue != null) {
                    backendOoiIds.add(newValue);
                } else {
                    backendOoiIds.add(ooiIdsEntry.getKey());
                }
            }

            // SET discards the previous items entirely. For example, SET with ids [a, b] on a
            // basket holding [x] yields [a, b].
            if (op == BasketOp.SET) {
                // Overwrite basket items - make sure that the basket is not added to itself!
                basketItems = new ArrayList<>();
                for (String itemId : backendOoiIds) {
                    // The basket's own id, in local or backend form, is skipped so that a basket
                    // never lists itself.
                    if (itemId.equals(basket.getId()) || itemId.equals(SyncUtils.getBackendId(basket))) {
                        continue;
                    }
                    //noinspection ConstantConditions
                    basketItems.add(IdObject.builder().id(itemId).build());
                }
            } else {
                // Ids are applied one after another, each at index 0. ADD with a, b on [x]
                // therefore gives [b, a, x], with the last given id on top.
                for (String itemId : backendOoiIds) {
                    if (itemId.equals(basket.getId()) || itemId.equals(SyncUtils.getBackendId(basket))) {
                        continue;
                    }

                    //noinspection ConstantConditions
                    IdObject itemIdObject = IdObject.builder().id(itemId).build();

                    // The switch is reached only for ADD, REMOVE and TOGGLE, because SET was
                    // handled in the branch above.
                    switch (op) {
                        case ADD:
                            // An idx of 0 means the item is already on top, and neither branch
                            // changes the list.
                            final int idx = basketItems.indexOf(itemIdObject);
                            if (idx == -1) {
                                // Add item to top of list
                                basketItems.add(0, itemIdObject);
                            } else if (idx > 0) {
                                // Already contained, just move it to the top
                                basketItems.add(0, basketItems.remove(idx));
                            }
                            break;

                        case REMOVE:
                            // List.remove(Object) drops only the first equal element, and does
                            // nothing when the id is absent.
                            basketItems.remove(itemIdObject);
                            break;

                        case TOGGLE:
                            // TOGGLE decides separately for each id. Toggling a, b on [a] removes
                            // a and adds b, giving [b].
                            if (basketItems.contains(itemIdObject)) {
                                basketItems.remove(itemIdObject);
                            } else {
                                // Add item to top of list
                                basketItems.add(0, itemIdObject);
                            }
                            break;
                        // SET never reaches this branch. It only keeps the switch exhaustive.
                        default:
                            break;
                    }
                }
            }

            // Cap the max number of items we store in the recently viewed basket
            if (basket.getId().equals(BasketId.RECENTLY_VIEWED.getLocalId())) {
                // New entries go to index 0, so trimming from the end drops the oldest. Thirty-two
                // items become 30 after two removals. The trim applies only when basket.getId()
                // equals the recently viewed local id.
                while (basketItems.size() > MAXIMUM_COUNT_RECENTLY_VIEWED_ITEMS) {
                    basketItems.remove(basketItems.size() - 1);
                }
            }

            // The cast is needed because items() is declared on the base builder type.
            return ((Basket.Builder) builder.items(basketItems)).build();
        }

    }

    /**
     * Well known (built-in) basket ids.
     */
    public enum BasketId {
        /**
         * Each constant carries a raw value. Its local id is derived from that value by
         * SyncEngine.generateId with Type.BASKETS.
         */
        DEFAULT("default"),
        PLANNED("planned"),
        DONE("done"),
        MY_MAP("mymap"),
        RECENTLY_VIEWED("recently_viewed");

        /**
         * The raw value becomes the basket's id in newItem and its upload title in
         * createObjectOnServer. sendUpdateBroadcast also strips it out for the recently viewed
         * basket.
         */
        public final String mRawValue;

        BasketId(String rawValue) {
            mRawValue = rawValue;
        }

        /**
         * @return the local id of the basket
         */
        public String getLocalId() {
            // The local id is recomputed on every call rather than stored. asBasketId and all
            // comparisons in this class match against this result.
            return SyncEngine.generateId(Type.BASKETS, mRawValue);
        }

        /**
         * @return all known local basket ids
         */
        public static List<String> allLocalIds() {
            // Returns the five local ids in declaration order, from DEFAULT through
            // RECENTLY_VIEWED.
            List<String> result = new ArrayList<>();

            for (BasketId basketId : BasketId.values()) {
                result.add(basketId.getLocalId());
            }

            return result;
        }

        /**
         * Returns the id as {@link BasketId}, or {@code null} if the parameter doesn't represent
         * a known well-known basket id.
         *
         * @param localId the local basket id
         */
        public static BasketId asBasketId(String localId) {
            // Linear scan over the five constants. Any id that is not exactly one of their local
            // ids, including a raw value or null, yields null.
            for (BasketId basketId : BasketId.values()) {
                if (basketId.getLocalId().equals(localId)) {
                    return basketId;
                }
            }

            return null;
        }
    }

    /**
     * Upper bound applied in Utils.updateItems to the recently viewed basket only.
     */
    public static final int MAXIMUM_COUNT_RECENTLY_VIEWED_ITEMS = 30;

    /**
     * Bundle key for the title that newItem reads.
     */
    public static final String ARG_TITLE = "title";
    /**
     * Bundle key holding a BasketId as Serializable. In this class, only recreateDefaultBaskets
     * sets it.
     */
    private static final String ARG_BASKET_ID = "basket_id"; // Type BasketId

    /**
     * Category id given to every basket built by newItem, together with an empty category title
     * and the BASKET ooi type.
     */
    public static final String DEFAULT_CATEGORY_ID = "4600";

    /**
     * Action of the local broadcast that sendUpdateBroadcast sends when the recently viewed basket
     * is among the updated ids.
     */
    private static final String ACTION_UPDATED_RECENTLY_BASKET = "com.zendelix.sdk.api.sync.basketa.ACTION_UPDATED_RECENTLY_BASKET";

    /**
     * Maps a basket id to the local and backend ids of its items. It is null until the first
     * refreshCachedIds callback runs, and until then getContainingBaskets returns empty sets. Each
     * refresh replaces the whole map rather than mutating it.
     */
    private Map<String, Set<String>> mCachedBasketItemIds;

    /**
     * The filter matches only ACTION_UPDATED_RECENTLY_BASKET. The intent is sent through
     * LocalBroadcastManager, so receivers must register there as well.
     */
    public static IntentFilter createRecentlyViewBasketUpdateIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(ACTION_UPDATED_RECENTLY_BASKET);

        return intentFilter;
    }

    /**
     * Picks one of the fixed colour strings with uniform probability, using a new Random on each
     * call. newItem uses it for every new basket.
     */
    private static String randomBasketColor() {
        Random random = new Random();

        List<String> colors = new ArrayList<>();
        colors.add("#E6D4D6");
        colors.add("#E6D4DE");
        colors.add("#E6D4E3");
        colors.add("#E0D4E6");
        colors.add("#DBD4E6");
        colors.add("#D6D4E6");
        colors.add("#D4D6E6");
        colors.add("#D1DEE6");
        colors.add("#D4E3E6");
        colors.add("#D4E6E0");
        colors.add("#D4E6D9");
        colors.add("#D4E6D6");
        colors.add("#D6E6D4");
        colors.add("#DEE6D4");
        colors.add("#E3E6D4");
        colors.add("#E6E0D4");
        colors.add("#E6DBD1");
        colors.add("#E6D6D4");

        return colors.get(random.nextInt(colors.size()));
    }

    public BasketsRepository(OAX oax, Logger syncLogger) {
        // Binds this repository to Type.BASKETS, the same type SyncEngine.generateId uses for
        // basket ids.
        super(oax, Type.BASKETS, syncLogger);
    }

    /**
     * One Bundle is reused, and both keys are overwritten before each create. Each basket that
     * createBlocking returns is set to SYNCED right away. createBlocking sends no create broadcast
     * for system baskets, so reset and safeReset broadcast them afterwards.
     */
    private void recreateDefaultBaskets() {
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, getOA().getContext().getString(R.string.basket_title_default));
        args.putSerializable(ARG_BASKET_ID, BasketId.DEFAULT);
        Basket defaultBasket = createBlocking(newItem(args));
        if (defaultBasket != null) {
            getSyncEngine().updateSyncObjectState(BasketId.DEFAULT.getLocalId(), SyncObject.State.SYNCED);
        }

        args.putString(ARG_TITLE, getOA().getContext().getString(R.string.basket_title_planned));
        args.putSerializable(ARG_BASKET_ID, BasketId.PLANNED);
        Basket plannedBasket = createBlocking(newItem(args));
        if (plannedBasket != null) {
            getSyncEngine().updateSyncObjectState(BasketId.PLANNED.getLocalId(), SyncObject.State.SYNCED);
        }

        args.putString(ARG_TITLE, getOA().getContext().getString(R.string.basket_title_done));
        args.putSerializable(ARG_BASKET_ID, BasketId.DONE);
        Basket doneBasket = createBlocking(newItem(args));
        if (doneBasket != null) {
            getSyncEngine().updateSyncObjectState(BasketId.DONE.getLocalId(), SyncObject.State.SYNCED);
        }

        args.putString(ARG_TITLE, getOA().getContext().getString(R.string.basket_title_my_map));
        args.putSerializable(ARG_BASKET_ID, BasketId.MY_MAP);
        Basket mapBasket = createBlocking(newItem(args));
        if (mapBasket != null) {
            getSyncEngine().updateSyncObjectState(BasketId.MY_MAP.getLocalId(), SyncObject.State.SYNCED);
        }

        args.putString(ARG_TITLE, getOA().getContext().getString(R.string.basket_title_recently_viewed));
        args.putSerializable(ARG_BASKET_ID, BasketId.RECENTLY_VIEWED);
        Basket historyBasket = createBlocking(newItem(args));
        if (historyBasket != null) {
            getSyncEngine().updateSyncObjectState(BasketId.RECENTLY_VIEWED.getLocalId(), SyncObject.State.SYNCED);
        }
    }

    @Override
    public Class<Basket> getObjectClass() {
        return Basket.class;
    }

    @Override
    public Basket newItem(Bundle configuration) {
        // A null configuration gives a basket with a null title and a freshly generated id.
        String title = (configuration != null ? configuration.getString(ARG_TITLE, null) : null);
        BasketId basketId = (configuration != null ? (BasketId) configuration.getSerializable(ARG_BASKET_ID) : null);
        Basket.Builder builder = Basket.builder()
                .title(title)
                .backgroundColor(randomBasketColor())
                .category(Category.builder()
                        .id(DEFAULT_CATEGORY_ID)
                        .title("")
                        .ooiType(OoiType.BASKET)
                        .build()
                );

        // A system basket gets its raw value as id and its derived local id as localId. Any other
        // basket gets one generated id in both fields.
        if (basketId != null) {
            getSyncLogger().d(getClass().getSimpleName(), "Setting id and localId of basket to " + basketId);
            builder.id(basketId.mRawValue).set("localId", basketId.getLocalId());
        } else {
            String localId = SyncEngine.generateId(getType());
            builder.id(localId).set("localId", localId);
        }

        return builder.build();
    }

    @Override
    public Basket createBlocking(Basket basket) {
        // A basket that is not syncable is neither stored nor broadcast, and the caller receives
        // null.
        if (!SyncUtils.isSyncable(basket)) {
            return null;
        }

        // Set local timestamp
        final Meta.Builder metaBuilder = (basket.getMeta() != null ? basket.getMeta().newBuilder() : Meta.builder());

        // The existing meta and timestamp are copied so their other fields survive. createdAt and
        // lastModifiedAt receive the same time string.
        final Timestamp.Builder timestampBuilder =
                (basket.getMeta() != null && basket.getMeta().getTimestamp() != null ? basket.getMeta().getTimestamp().newBuilder() : Timestamp.builder());

        String iso8601Timestamp = TimestampUtils.iso8601Timestamp();
        basket = basket.newBuilder()
                .meta(metaBuilder.timestamp(timestampBuilder.createdAt(iso8601Timestamp).lastModifiedAt(iso8601Timestamp).build()).build())
                .build();
        // Non-null only when the basket's id equals a system local id. That decides both the epoch
        // timestamp and the suppressed broadcast below.
        BasketId basketId = BasketId.asBasketId(basket.getId());

        // The sync engine receives both the full JSON and the snippet JSON. The returned node, not
        // the input basket, becomes the result.
        ObjectNode result = getSyncEngine()
                .create(null, getDbJson().asJson(basket), getDbJson().asSnippetJson(basket),
                        // System baskets get the epoch as timestamp
                        basketId != null ? TimestampUtils.iso8601Timestamp(0L) : iso8601Timestamp);

        Basket newBasket = null;
        // A null result from the sync engine makes this method return null, with no broadcast.
        if (result != null) {
            newBasket = getDbJson().fromJson(result, Basket.class);
        }

        // Only non-system baskets send a create broadcast
        if (newBasket != null && basketId == null) {
            sendCreateBroadcast(SyncUtils.getLocalId(newBasket), SyncUtils.getBackendId(newBasket));

            refreshCachedIds();
        }

        return newBasket;
    }

    @Override
    public Basket updateBlocking(Basket basket) {
        // Same guard as createBlocking: an unsyncable basket returns null with nothing written.
        if (!SyncUtils.isSyncable(basket)) {
            return null;
        }

        // Set local timestamp
        final Meta.Builder metaBuilder = (basket.getMeta() != null ? basket.getMeta().newBuilder() : Meta.builder());

        final Timestamp.Builder timestampBuilder =
                (basket.getMeta() != null && basket.getMeta().getTimestamp() != null ? basket.getMeta().getTimestamp().newBuilder() : Timestamp.builder());

        // Unlike createBlocking, only lastModifiedAt is refreshed, and createdAt stays as stored.
        basket = basket.newBuilder()
                .meta(metaBuilder.timestamp(timestampBuilder.lastModifiedAt(TimestampUtils.iso8601Timestamp()).build()).build())
                .build();

        // The update is keyed by the basket's local id, so a basket known only by its backend id
        // must go through tryUpdate.
        ObjectNode result = getSyncEngine().update(SyncUtils.getLocalId(basket), getDbJson().asJson(basket), getDbJson().asSnippetJson(basket));

        // The recently viewed basket is set to SYNCED after every update, and this comes after the
        // update call so it is the last state written here.
        if (SyncUtils.getLocalId(basket).equals(BasketId.RECENTLY_VIEWED.getLocalId())) {
            // Do not sync recently viewed basket
            getSyncEngine().updateSyncObjectState(SyncUtils.getLocalId(basket), SyncObject.State.SYNCED);
        }

        Basket updatedBasket = null;
        if (result != null) {
            updatedBasket = getDbJson().fromJson(result, Basket.class);
        }

        // Unlike create, every successful update is broadcast and re-indexed, system baskets
        // included.
        if (updatedBasket != null) {
            sendUpdateBroadcast(SyncUtils.getLocalId(updatedBasket), SyncUtils.getBackendId(updatedBasket));

            refreshCachedIds();
        }

        return updatedBasket;
    }

    @Override
    public BaseRequest<Basket> tryUpdate(Basket item) {
        // If the basket already carries a local id, it is updated directly.
        if (SyncUtils.getLocalId(item) != null) {
            return update(item);
        }

        // Look up the local id for the backend id before updating
        BaseRequest<String> localIdRequest = getOA().util().block(() -> getSyncEngine().mapBackendIdToLocalId(item.getId()));
        // The blocking lookup resolves the backend id first, and the update then runs on a copy
        // carrying that local id.
        return new ChainedRequest<String, Basket>(localIdRequest) {
            @Override
            public BaseRequest<Basket> with(String localId) {
                return BasketsRepository.this.update(item.newBuilder().set("localId", localId).build());
            }
        };
    }

    /**
     * The returned request loads the basket, applies the given operation to its items and
     * updates it.
     *
     * Example:
     * <pre>
     * {@code
     *      void addToBasket(String basketId, String... items) {
     *          basketsRepository.updateItems(basketId, ADD, items)
     *              .async(updatedBasket -> {
     *                  // Success
     *              }, error -> {
     *                  // Error
     *              });
     *      }
     * }
     * </pre>
     *
     * @param localId      the basket's id
     * @param op           basket operation to be performed
     * @param objectLocalIds objects to modify in the basket
     */
    public BaseRequest<Basket> updateItems(String localId, Utils.BasketOp op, String... objectLocalIds) {
        // Loads the basket, applies Utils.updateItems to it, and hands the result to tryUpdate,
        // which may add its own id lookup step.
        return new ChainedRequest<Basket, Basket>(getOA().contents().loadBasket(localId)) {
            @Override
            public BaseRequest<Basket> with(Basket basket) {
                Basket updatedBasket = Utils.updateItems(BasketsRepository.this.getOA().getContext(), basket, op, objectLocalIds);
                return BasketsRepository.this.tryUpdate(updatedBasket);
            }
        };
    }

    @Override
    public SyncData<ResultObject> createObjectOnServer(ObjectNode pendingObject, String localId) {

        // Returns CONTINUE_WITH_OBJECT_ERROR for a null, unsyncable, empty-system or recently
        // viewed basket, or when item ids cannot be mapped. A foreign author gives
        // CONTINUE_BUT_REMOVE_OBJECT. Other failures come from the server result.
        Basket basket = getDbJson().fromJson(pendingObject, Basket.class);

        if (!SyncUtils.isSyncable(basket)) {
            // A null basket is logged separately from an unsyncable one. Both return the same
            // error.
            if (basket == null) {
                getSyncLogger().e(getClass().getSimpleName(),
                        getType().mIdentifier + ": createObjectOnServer(): basket is null: " + pendingObject.toString());
            } else {
                getSyncLogger().e(getClass().getSimpleName(),
                        getType().mIdentifier + ": createObjectOnServer(id=" + SyncUtils.getLocalId(basket) + "): basket is not syncable: " + pendingObject.toString());
            }
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }

        // Don't send an object if it has an invalid author set
        RepositoryManager repositoryManager = RepositoryManager.instance(getOA().getContext());
        // The upload continues if the basket belongs to the local user or has an empty author.
        // Only a basket with some other author is dropped, and it gets CONTINUE_BUT_REMOVE_OBJECT
        // instead of the usual object error.
        if (!repositoryManager.getUserProfile().isLocalUserObject(basket) && !repositoryManager.utils().hasEmptyAuthor(basket)) {
            getSyncLogger().e(getClass().getSimpleName(),
                    getType().mIdentifier + ": createObjectOnServer(id=" + SyncUtils.getLocalId(basket) + "): removing object because it has" + "an invalid author set" + pendingObject.toString());

            return new SyncData<>(null, SyncError.CONTINUE_BUT_REMOVE_OBJECT);
        }

        // The lookup uses the local id here, because that is the id system baskets hold in the
        // sync store.
        BasketId basketId = BasketId.asBasketId(SyncUtils.getLocalId(basket));
        // Don't upload System-Basket (like Default-Basket) when empty
        if (basketId != null && basket.getItems().isEmpty()) {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer(): skipping empty System-Basket" + " (id=" + basketId + " )");

            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }

        // The recently viewed basket is never uploaded, even when it has items.
        if (basketId == BasketId.RECENTLY_VIEWED) {
            // Do not upload recently viewed basket
            getSyncLogger().e(getClass().getSimpleName(),
                    getType().mIdentifier + ": createObjectOnServer(): " + "skipping recentlyViewed-Basket (id=" + basketId + " )");

            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }

        // Upload images and generate ImageUploadHelper
        ImageUploadHelper imageUploads = ImageUploadHelper.createBlocking(getOA().getContext(), basket);

        // Remove duplicates
        List<String> ooiIds = new ArrayList<>(new LinkedHashSet<>(CollectionUtils.asIdList(basket.getItems())));

        // Map local ids to backend ids
        List<String> backendOoiIds = repositoryManager.mapLocalIdsToBackendIdsOrFail(ooiIds);
        // A null mapping ends the upload with CONTINUE_WITH_OBJECT_ERROR. The ImageUploadHelper
        // created above is then discarded.
        if (backendOoiIds == null) {
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }

        // The local id goes into the meta's externalInfo.
        Meta.Builder metaBuilder = (basket.getMeta() != null ? basket.getMeta().newBuilder() : Meta.builder());
        // Store the local id as external info
        Meta meta = metaBuilder.externalInfo(IdObject.builder().id(SyncUtils.getLocalId(basket)).build()).build();

        // id and localId are cleared before the basket is sent.
        Basket.Builder uploadBasketBuilder = basket.newBuilder()
                .id(null)
                .set("localId", null)
                .images(imageUploads.getUploadImages())
                .primaryImage(imageUploads.getUploadPrimaryImage())
                .meta(meta);

        // System baskets are sent with their raw value as title in place of their localized title.
        if (basketId != null) {
            uploadBasketBuilder.title(basketId.mRawValue);
        }

        basket = uploadBasketBuilder.build();

        ObjectNode basketNode = SyncUtils.asUploadJson(basket);

        // Blocking call. The branches below test the result in a fixed order: object present,
        // session error, API errors, and then everything else.
        CommunityResultCompat<SyncAnswer<Basket>> result = CommunityResultCompat.fromRequestSync(getOA().communityX().synchronization().createBasket(basketNode));


        // Items are replaced by the deduplicated backend ids computed before the upload, and
        // images are mapped back through the helper. The ResultObject is keyed by the
        // server-assigned id.
        if (result != null && result.getData() != null && result.getData().getObject() != null) {
            basket = result.getData().getObject();

            basket = basket.newBuilder()
                    .images(imageUploads.createResultImages(basket))
                    .items(CollectionUtils.asIdObjectList(backendOoiIds))
                    .primaryImage(imageUploads.createResultPrimaryImage(basket))
                    .build();

            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": createObjectOnServer(id=" + basket
                    .getId() + "): successfully created");
            return new SyncData<>(
                    new ResultObject(basket.getId(), getDbJson().asJson(basket), getDbJson().asSnippetJson(basket), SyncUtils.getMetaLastModifiedAt(basket)),
                    null);
        } else if (result != null && result.getError() != null) {
            SyncError state;

            // Only NOT_LOGGED_IN is passed through. Any other session error becomes UNKNOWN_ERROR.
            if (result.getError() == CommunityResultCompat.Error.NOT_LOGGED_IN) {
                state = SyncError.NOT_LOGGED_IN;
            } else {
                state = SyncError.UNKNOWN_ERROR;
            }

            getSyncLogger().e(getClass().getSimpleName(), "createObjectOnServer(): session error: " + state.name() + "(Basket-ID " + basketId + ")");

            getSyncLogger().e(getClass().getSimpleName(), "createObjectOnServer(): failed to upload: " + basketNode);

            return new SyncData<>(null, state);
        } else if (result != null && result.getData() != null && result.getData().getErrors() != null) {
            getSyncLogger().e(getClass().getSimpleName(),
                    "createObjectOnServer(): api error (Basket-ID " + basketId + "): " + Arrays.toString(result.getData().getErrors().toArray(new BaseAnswer.Error[0])));

            getSyncLogger().e(getClass().getSimpleName(), "createObjectOnServer(): failed to upload: " + basketNode);

            return new SyncData<>(null, SyncError.CREATE_OR_UPDATE_ON_SERVER_FAILED);
        } else {
            // Also covers a null result, which is reported as NETWORK_ERROR.
            getSyncLogger().e(getClass().getSimpleName(),
                    getType().mIdentifier + ": createObjectOnServer(): network error: NETWORK_ERROR (Basket-ID " + basketId + ")");
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
    }

    @Override
    public SyncData<ResultObject> updateObjectOnServer(String localId, ObjectNode pendingObject, List<SyncPatch> patches, String baseBranch) {

        // Unlike createObjectOnServer, there is no author, system basket or recently viewed check.
        // The only guard before the request is syncability.
        Basket basket = getDbJson().fromJson(pendingObject, Basket.class);

        if (!SyncUtils.isSyncable(basket)) {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": updateObjectOnServer(id=" + localId
                    + "): basket is not valid. Basket is not syncable: " + pendingObject.toString());
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }

        ImageUploadHelper imageUploads = ImageUploadHelper.createBlocking(getOA().getContext(), basket);

        // Remove duplicates
        List<String> ooiIds = new ArrayList<>(new LinkedHashSet<>(CollectionUtils.asIdList(basket.getItems())));

        // Map local ids to backend ids
        RepositoryManager repositoryManager = RepositoryManager.instance(getOA().getContext());
        // The same deduplication and mapping as in create. A null result aborts with
        // CONTINUE_WITH_OBJECT_ERROR.
        List<String> backendOoiIds = repositoryManager.mapLocalIdsToBackendIdsOrFail(ooiIds);
        if (backendOoiIds == null) {
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }

        // externalInfo is cleared here, whereas create stores the local id in it.
        Meta.Builder metaBuilder = (basket.getMeta() != null ? basket.getMeta().newBuilder() : Meta.builder());
        // Clear the external info
        Meta meta = metaBuilder.externalInfo(null).build();

        // The id is kept and only localId is cleared. The request addresses the basket through the
        // localId argument.
        Basket.Builder uploadBasketBuilder = basket.newBuilder()
                .images(imageUploads.getUploadImages())
                .set("localId", null)
                .meta(meta)
                .primaryImage(imageUploads.getUploadPrimaryImage());

        basket = uploadBasketBuilder.build();

        ObjectNode basketNode = SyncUtils.asUploadJson(basket);

        // Result handling mirrors createObjectOnServer branch for branch.
        CommunityResultCompat<SyncAnswer<Basket>> result = CommunityResultCompat.fromRequestSync(getOA().communityX().synchronization().updateBasket(localId, basketNode));

        // On success, items are again replaced by the mapped backend ids and images by the
        // helper's result images.
        if (result != null && result.getData() != null && result.getData().getObject() != null) {
            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": updateObjectOnServer(id=" + localId + "): successfully updated");

            basket = result.getData().getObject();
            basket = basket.newBuilder()
                    .images(imageUploads.createResultImages(basket))
                    .items(CollectionUtils.asIdObjectList(backendOoiIds))
                    .primaryImage(imageUploads.createResultPrimaryImage(basket))
                    .build();

            return new SyncData<>(
                    new ResultObject(basket.getId(), getDbJson().asJson(basket), getDbJson().asSnippetJson(basket), SyncUtils.getMetaLastModifiedAt(basket)),
                    null);
        } else if (result != null && result.getError() != null) {
            // Only NOT_LOGGED_IN is passed through. Other session errors become UNKNOWN_ERROR.
            SyncError state;

            if (result.getError() == CommunityResultCompat.Error.NOT_LOGGED_IN) {
                state = SyncError.NOT_LOGGED_IN;
            } else {
                state = SyncError.UNKNOWN_ERROR;
            }

            getSyncLogger().e(getClass().getSimpleName(), "updateObjectOnServer(id=" + localId + "): session error: " + state.name());

            getSyncLogger().e(getClass().getSimpleName(), "updateObjectOnServer(id=" + localId + "): failed to upload: " + basketNode);
            return new SyncData<>(null, state);
        } else if (result != null && result.getData() != null && result.getData().getErrors() != null) {
            getSyncLogger().e(getClass().getSimpleName(),
                    "updateObjectOnServer(id=" + localId + "): api error: " + Arrays.toString(result.getData().getErrors().toArray(new BaseAnswer.Error[0])));

            getSyncLogger().e(getClass().getSimpleName(), "updateObjectOnServer(id=" + localId + "): failed to upload: " + basketNode);

            return new SyncData<>(null, SyncError.CREATE_OR_UPDATE_ON_SERVER_FAILED);
        } else {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": updateObjectOnServer(id=" + localId + "): network error: NETWORK_ERROR");
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }

    }

    @Override
    public SyncData<DeleteResultObject> deleteObjectOnServer(String localId, ObjectNode pendingObject) {

        // Do not delete system baskets
        if (BasketId.asBasketId(localId) != null) {
            getSyncLogger().e(getClass().getSimpleName(), "deleteObjectOnServer(): fatal, trying to delete system basket " + localId);
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }

        CommunityResultCompat<Unit> result = CommunityResultCompat.fromRequestSync(getOA().communityX().synchronization().deleteBasket(localId));

        // Any non-null data counts as success, and the DeleteResultObject carries the local id.
        if (result != null && result.getData() != null) {
            getSyncLogger().d(getClass().getSimpleName(), getType().mIdentifier + ": deleteObjectOnServer(id=" + localId + "): successfully deleted");
            return new SyncData<>(new DeleteResultObject(localId, null), null);
        } else if (result != null && result.getError() != null && result.getError() == CommunityResultCompat.Error.NOT_LOGGED_IN) {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": deleteObjectOnServer(id=" + localId + "): error NOT_LOGGED_IN");
            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        } else {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": deleteObjectOnServer(id=" + localId + "): error NETWORK_ERROR");
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
    }

    @Override
    public SyncData<List<ResultIdObject>> fetchAllIds() {

        // Blocking call that lists every basket id on the server, each with its last-modified
        // timestamp.
        CommunityResultCompat<IdListAnswer> result = CommunityResultCompat.fromRequestSync(getOA().communityX().synchronization().loadBasketIds());

        if (result != null && result.getData() != null) {
            IdListAnswer answer = result.getData();

            List<ResultIdObject> basketIds = new ArrayList<>();

            for (IdObject idObject : answer.getContents()) {

                String timestamp = SyncUtils.getLastModifiedAt(idObject);
                // A placeholder string stands in for a missing timestamp, so every ResultIdObject
                // receives a non-null timestamp.
                if (timestamp == null) {
                    timestamp = "missing_timestamp";
                }

                basketIds.add(new ResultIdObject(idObject.getId(), timestamp));

                // When the id object carries a name, the sync object stored under that name is
                // relabelled to the server id.
                String localId = SyncUtils.getName(idObject);
                if (localId != null) {
                    getSyncLogger()
                            .d(getClass().getSimpleName(), getType().mIdentifier + ": Relabelling basketId from " + localId + " to " + idObject.getId());
                    getSyncEngine().updateSyncObjectId(localId, idObject.getId());
                }
            }

            getSyncLogger().d(getClass().getSimpleName(),
                    getType().mIdentifier + ": fetchAllIds(): loaded " + basketIds.size() + " ids (ids = " + convertIdList(basketIds) + ")");
            return new SyncData<>(basketIds, null);
        } else if (result != null && result.getError() != null && result.getError() == CommunityResultCompat.Error.NOT_LOGGED_IN) {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": fetchAllIds(): error NOT_LOGGED_IN");
            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        } else {
            getSyncLogger().e(getClass().getSimpleName(), getType().mIdentifier + ": fetchAllIds(): error NETWORK_ERROR");
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
    }

    @Override
    public SyncData<List<ResultObject>> fetchObjectsFromServer(List<String> localIds) {

        // The ids are passed to the server unchanged. The result list holds whatever baskets come
        // back, and its size can differ from the request.
        CommunityResultCompat<List<Basket>> result = CommunityResultCompat.fromRequestSync(getOA().communityX().synchronization().loadBaskets(localIds));

        if (result != null && result.getData() != null) {
            List<Basket> baskets = result.getData();

            List<ResultObject> syncResultObjects = new ArrayList<>();

            for (Basket basket : baskets) {
                syncResultObjects.add(new ResultObject(basket.getId(), getDbJson()
                        .asJson(basket), getDbJson().asSnippetJson(basket), SyncUtils.getMetaLastModifiedAt(basket)));
            }

            // The log counts the returned objects but prints the requested ids.
            getSyncLogger().d(getClass().getSimpleName(),
                    getType().mIdentifier + ": fetchObjectsFromServer(): loaded " + syncResultObjects.size() + " ids " + "(ids = " + Arrays.toString(localIds
                            .toArray()) + ")");
            return new SyncData<>(syncResultObjects, null);
        } else if (result != null && result.getError() != null && result.getError() == CommunityResultCompat.Error.NOT_LOGGED_IN) {
            getSyncLogger().e(getClass().getSimpleName(),
                    getType().mIdentifier + ": fetchObjectsFromServer(): error NOT_LOGGED_IN (ids: " + Arrays.toString(localIds.toArray()) + ")");
            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        } else {
            getSyncLogger().e(getClass().getSimpleName(),
                    getType().mIdentifier + ": fetchObjectsFromServer(): error NETWORK_ERROR (ids: " + Arrays.toString(localIds.toArray()) + ")");
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
    }

    @Override
    public SyncError handleQueue(SyncEngineQueueStore.Tag tag, String localId, List<ObjectNode> objects) {
        // Returns null for every tag and object list.
        return null;
    }

    @Override
    public synchronized void refreshCachedIds() {
        // The base refresh runs first. The basket index is then computed inside block.
        super.refreshCachedIds();
        // The field is assigned only in the callback passed to async, so readers keep seeing the
        // previous map until that callback runs.
        getOA().util().block(() -> {
            RepositoryManager repositoryManager = RepositoryManager.instance(getOA().getContext());

            final Map<String, Set<String>> itemsInBaskets = new HashMap<>();

            // Works on snippet JSON only, which is enough because only ids and items are read.
            List<SyncDatabaseObject> baskets = getSyncEngine().loadSnippetsJsonsByLocalIds(null, false);
            for (SyncDatabaseObject basketDbRelation : baskets) {
                ObjectNode snippetJson = basketDbRelation.getJson();

                BasketSnippet basket = ObjectMappers.getSharedValidatingMapper().convertValue(snippetJson, BasketSnippet.class);
                // A snippet that converts to null is left out of the index entirely.
                if (basket == null) {
                    continue;
                }

                // This set is stored as the map value, and the following steps extend it in place.
                final Set<String> localIds = CollectionUtils.asIdSet(basket.getItems());

                // Map to backend ids and include them for lookup
                final Map<String, String> backendIds = repositoryManager.mapLocalIdsToBackendIds(localIds);
                // Removing null from the values view deletes the entries of items that have no
                // backend id.
                backendIds.values().removeAll(Collections.singleton(null));

                // The item's backend ids join its local ids, so a lookup by either form matches.
                localIds.addAll(backendIds.values());

                // Index the basket storing its local and backend ids
                final Map<String, Set<String>> backendLocalIds = repositoryManager.mapBackendIdsToLocalIds(localIds);
                backendLocalIds.values().removeAll(Collections.singleton(null));

                for (Set<String> subset : backendLocalIds.values()) {
                    localIds.addAll(subset);
                }

                // Keyed by the snippet's id.
                itemsInBaskets.put(basket.getId(), localIds);
            }

            return itemsInBaskets;
        }).async(itemsInBaskets -> mCachedBasketItemIds = itemsInBaskets);
    }

    @Override
    public void reset() {
        // Base reset, then the system baskets are recreated and each one is broadcast. The
        // recently viewed id goes out as the separate action via the sendUpdateBroadcast override.
        super.reset();
        recreateDefaultBaskets();
        sendUpdateBroadcast(BasketId.DEFAULT.getLocalId());
        sendUpdateBroadcast(BasketId.PLANNED.getLocalId());
        sendUpdateBroadcast(BasketId.DONE.getLocalId());
        sendUpdateBroadcast(BasketId.MY_MAP.getLocalId());
        sendUpdateBroadcast(BasketId.RECENTLY_VIEWED.getLocalId());
    }

    @Override
    public void safeReset() {
        // Same sequence as reset, built on the base safeReset.
        super.safeReset();
        recreateDefaultBaskets();
        sendUpdateBroadcast(BasketId.DEFAULT.getLocalId());
        sendUpdateBroadcast(BasketId.PLANNED.getLocalId());
        sendUpdateBroadcast(BasketId.DONE.getLocalId());
        sendUpdateBroadcast(BasketId.MY_MAP.getLocalId());
        sendUpdateBroadcast(BasketId.RECENTLY_VIEWED.getLocalId());
    }

    @Override
    public void lazyInit() {
        // Recreates the system baskets after base initialization but sends no broadcasts, unlike
        // reset and safeReset.
        super.lazyInit();
        recreateDefaultBaskets();
    }

    @Override
    public void syncDidFinish(int id, SyncTrigger syncTrigger, SyncError state) {
        // A null state marks a successful sync. The wildcard id is broadcast before the base class
        // is notified.
        if (state == null) {
            sendUpdateBroadcast("*");
        }

        super.syncDidFinish(id, syncTrigger, state);
    }

    /**
     * Sends a separate broadcast for the recently viewed basket and passes the other ids on.
     */
    @Override
    public void sendUpdateBroadcast(String... localIds) {

        // A null or empty list goes straight to the base class, and no special broadcast is sent.
        if (localIds == null || localIds.length == 0) {
            super.sendUpdateBroadcast(localIds);
            return;
        }

        // Duplicates are dropped while caller order is kept.
        Set<String> localIdsNew = new LinkedHashSet<>(Arrays.asList(localIds));

        BasketId basketId = BasketId.RECENTLY_VIEWED;
        // Remove both the local id and the raw id of the recently viewed basket
        boolean removedLocalId = localIdsNew.remove(basketId.getLocalId());
        boolean removedRawId = localIdsNew.remove(basketId.mRawValue);

        // Either removal triggers exactly one recently viewed broadcast. ["<recently viewed local
        // id>", "x"] sends that broadcast and passes ["x"] on.
        if (removedLocalId || removedRawId) {
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getOA().getContext());
            Intent intent = new Intent(ACTION_UPDATED_RECENTLY_BASKET);
            broadcastManager.sendBroadcast(intent);
        }

        // The remaining ids are passed on even when the array is empty, for example when only the
        // recently viewed id was given.
        super.sendUpdateBroadcast(localIdsNew.toArray(new String[0]));
    }

    /**
     * Returns a new mutable set on each call. Because the cache holds both id forms, id may be a
     * local or a backend id.
     */
    public Set<String> getContainingBaskets(String id) {
        Set<String> basketIds = new HashSet<>();

        // The field is read once, so a refresh that swaps the map cannot change it during the
        // loop.
        Map<String, Set<String>> cachedBasketItemIds = mCachedBasketItemIds;
        if (cachedBasketItemIds != null) {
            Set<Map.Entry<String, Set<String>>> entrySet = cachedBasketItemIds.entrySet();

            for (Map.Entry<String, Set<String>> entry : entrySet) {
                if (entry.getValue() != null && entry.getValue().contains(id)) {
                    basketIds.add(entry.getKey());
                }
            }
        }

        return basketIds;
    }

    public boolean isContainedIn(String basketId, String id) {
        // Answers from the cache only, so it returns false until the first refresh has finished.
        Set<String> basketIds = getContainingBaskets(id);

        return basketIds.contains(basketId);
    }

    /**
     * Returns true when id is in at least one basket not listed in basketIds. With no basketIds,
     * it returns true when id is in any basket.
     */
    public boolean isContainedInAny(String id, String... basketIds) {
        Set<String> containingBasketIds = getContainingBaskets(id);

        if (basketIds != null && basketIds.length > 0) {
            // Safe to edit, because getContainingBaskets returns a fresh set.
            containingBasketIds.removeAll(Arrays.asList(basketIds));
        }

        return !containingBasketIds.isEmpty();
    }

    public PageableRequest<Basket> loadBaskets(BasketsRepositoryQuery query) {
        return loadBaskets(query, null);
    }

    public PageableRequest<Basket> loadBaskets(
            final BasketsRepositoryQuery query,
            final CachingOptions cachingOptions) {
        // Pages of query.mCount ids are fetched through loadIds with a block query for (first,
        // count), and each page of ids is then loaded as full baskets.
        return RequestFactory.createChainedPagerRequest(Integer.valueOf(query.mCount), ids -> getOA().contents().loadBaskets(ids, cachingOptions),
                (first, count) -> loadIds(query.newBlockQuery(first, count), cachingOptions)
        );
    }

    public PageableRequest<BasketSnippet> loadBasketSnippets(BasketsRepositoryQuery query) {
        return loadBasketSnippets(query, null);
    }

    public PageableRequest<BasketSnippet> loadBasketSnippets(
            final BasketsRepositoryQuery query,
            final CachingOptions cachingOptions) {
        // Same paging as loadBaskets, but each page is loaded as snippets.
        return RequestFactory.createChainedPagerRequest(Integer.valueOf(query.mCount), ids -> getOA().contents().loadBasketSnippets(ids, cachingOptions),
                (first, count) -> loadIds(query.newBlockQuery(first, count), cachingOptions)
        );
    }

    @Override
    public Map<String, MergeStrategy> mergeStrategies() {
        // Tells the diff merge how to combine concurrent changes per field: images and items as
        // id-object arrays, labels as a set. Other fields get no entry here.
        Map<String, MergeStrategy> mergeStrategies = new LinkedHashMap<>();

        mergeStrategies.put("images", MergeStrategy.ID_OBJECT_ARRAY_MERGE);

        mergeStrategies.put("items", MergeStrategy.ID_OBJECT_ARRAY_MERGE);

        mergeStrategies.put("labels", MergeStrategy.SET_MERGE);

        return mergeStrategies;
    }

}
