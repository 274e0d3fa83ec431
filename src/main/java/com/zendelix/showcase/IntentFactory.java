/*
 * Builds the Intents the app uses to share content, open documents and settings, reach external
 * apps and stores, and route actions back into MainActivity. Every method is static and stateless:
 * it reads the passed Context, resources or preferences and returns a new Intent. Methods that
 * check with the PackageManager for a matching activity return null when nothing can handle the
 * Intent, so callers must null-check those results. Several share helpers chain together: the
 * multi-file share falls back to the single-file share for one file, and the location share wraps
 * a text share. The file-sharing and Skyline paths all use the same FileProvider authority string.
 */
package com.zendelix.showcase;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.zendelix.navigation.R;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.OA;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.project.map.BaseMapStyle;
import com.zendelix.sdk.utils.parcelable.ooi.OoiSnippetWrapper;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.skyline.SkylineLaunchConfig;
import com.zendelix.skyline.main.VEMainActivity;

import org.jetbrains.annotations.NotNull;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.settings.DeveloperSettings;

import app.snippet.PowerSettingsIntents;
import app.snippet.ResourceUtilsKt;

import app.viewmodel.ShareViewModel;

import units.UnitSystem;

import formatting.TextFormatter;

import colors.ColorResolver;

import app.menu.MainMenuType;

import app.snippet.ColorUtils;

public class IntentFactory {

    public static Boolean isShareTargetAvailable(final Context context, ShareOoiStoriesDialog.ShareAppType type) {
        final Intent baseIntent = new Intent(Intent.ACTION_SEND);
        baseIntent.setType("image/*");

        final PackageManager pm = context.getApplicationContext().getPackageManager();
        final List<ResolveInfo> targets = pm.queryIntentActivities(baseIntent, 0);

        for (ResolveInfo resInfo : targets) {
            final String packageName = resInfo.activityInfo.packageName;
            switch (type) {
                case FACEBOOK:
                    if (packageName.equals(ShareOoiStoriesDialog.ShareAppType.FACEBOOK.getRawValue())) {
                        return context.getResources().getBoolean(R.bool.facebook__enabled) && ResourceUtilsKt.hasResource(context, "facebook__id", "string");
                    }
                    break;
                case INSTAGRAM:
                    if (packageName.equals(ShareOoiStoriesDialog.ShareAppType.INSTAGRAM.getRawValue())) {
                        return true;
                    }
                    break;
            }
        }

        return false;
    }

    public static Intent createOpenDocumentIntent(BaseFragment fragment, String[] type) {
        return createOpenDocumentIntentWithOptions(fragment, type, false);
    }

    public static Intent createOpenDocumentIntentWithOptions(BaseFragment fragment,
                                                             String[] type,
                                                             boolean allowMultiple) {
        if (type == null) {
            type = new String[]{"*/*"};
        }

        final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(type.length == 1 ? type[0] : "*/*");
        if (type.length > 1) {
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, type);
        }
        if (allowMultiple) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        } else {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        }

        return intent;
    }

    /**
     * Explicit Intent to MainActivity, so only the action string tells it apart from the other
     * in-app Intents below. Those other Intents follow the same pattern.
     */
    public static Intent createStopTrackRecordingIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("com.zendelix.showcase.STOP_TRACK_RECORDING_INTENT_ACTION");
        return intent;
    }

    /**
     * Adds the app's package and, when productId is non-null, a sku parameter. For example,
     * package p and product s give ".../subscriptions?package=p&sku=s".
     */
    public static Intent createSubscriptionsIntent(Context context, String productId) {
        Uri.Builder uriBuilder = Uri.parse("https://play.google.com/store/account/subscriptions").buildUpon();
        uriBuilder.appendQueryParameter("package", context.getApplicationContext().getPackageName());
        if (productId != null) {
            uriBuilder.appendQueryParameter("sku", productId);
        }
        return new Intent(Intent.ACTION_VIEW, uriBuilder.build());
    }

    public static Intent createInstagramTagIntent(String tag) {
        // The tag is appended as given, with no encoding, so it should already be a valid path
        // segment.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/explore/tags/".concat(tag)));
    }

    @Nullable
    public static Intent createResolvableViewIntent(@NonNull Context context, @Nullable Uri uri) {
        if (uri == null) {
            return null;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        if (intent.resolveActivity(context.getPackageManager()) != null) {
            return intent;
        } else {
            return null;
        }
    }

    @Nullable
    public static Intent createResolvableViewIntentFromString(Context context, @Nullable String uri) {
        if (uri == null) {
            return null;
        }

        return createResolvableViewIntent(context, Uri.parse(uri));
    }

    public static Intent createAppSettingsIntent(Context context) {
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.getPackageName()));
    }

    public static Intent createBatterySaverSettingsIntent(@NonNull Context context) {
        final Intent intent;

        // The Samsung-specific intent may be null, and the final line then falls back to the
        // general settings screen. The non-Samsung branch always yields a non-null intent.
        if (PowerSettingsIntents.isSamsung()) {
            intent = PowerSettingsIntents.getSamsungBatteryIntent(context);
        } else {
            intent = new Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS);
        }

        return intent != null ? intent : new Intent(Settings.ACTION_SETTINGS);
    }

    @Nullable
    public static Intent createTtsCheckIntent(Context context) {

        Intent intent = new Intent(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
        // Returns null when no TTS engine offers the data-check activity, which keeps
        // startActivity from failing with no handler.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            return null;
        }
        return intent;
    }

    public static Intent createDialIntent(String phoneNumber) {
        // Opens the dialer with the number prefilled and does not place the call. The number is
        // concatenated as given.
        return new Intent(Intent.ACTION_DIAL, Uri.parse("tel:".concat(phoneNumber)));
    }

    public static Intent createEmailIntent(Context context, String emailAddress) {
        // The bare "mailto:" scheme limits matches to mail apps. The address goes in EXTRA_EMAIL
        // as a one-element array, since that extra takes an array of recipients.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            return intent;
        }
        return null;
    }

    public static Intent createGetContentChooser(String title, String type) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        if (type.equals("image/*")) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        intent.setType(type);
        return Intent.createChooser(intent, title);
    }

    public static Intent createHealthConnectIntent() {
        final String healthPackage = "com.google.android.apps.healthdata";

        // Store details link for the health data package, with a url parameter naming the
        // onboarding deep link to open.
        Uri uri = Uri.parse("market://details").buildUpon()
                .appendQueryParameter("id",healthPackage)
                .appendQueryParameter("url","healthconnect://onboarding")
                .build();
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    @Nullable
    public static Intent createTtsInstallIntent(Context context) {

        Intent intent = new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            return null;
        }
        return intent;
    }

    public static Intent createNavigationIntent(Context context, ApiLocation location) {
        // Puts the coordinates both in the geo path and in the q query, so map apps place a marker
        // there. For example, 47.5/11.2 gives "geo:47.5,11.2?q=47.5,11.2". Wrapped in a chooser
        // titled with the gettingThere string.
        Uri gmmIntentUri = Uri.parse("geo:" + location.getLatitude() + "," + location.getLongitude() + "?q=" + location.getLatitude() + "," + location.getLongitude());
        Intent intent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        return Intent.createChooser(intent, context.getString(R.string.gettingThere));
    }

    public static Intent createOfflineDialogIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("com.zendelix.showcase.OFFLINE_DIALOG_INTENT_ACTION");
        return intent;
    }

    public static Intent createOfflineMapsIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("com.zendelix.showcase.OFFLINE_MAPS_INTENT_ACTION");
        return intent;
    }

    public static Intent createOoiViewIntent(Context context, String ooiId) {
        Uri ooiUri = Uri.parse(context.getString(R.string.app__url_scheme).concat("://ooi/").concat(ooiId));

        return new Intent(Intent.ACTION_VIEW, ooiUri);
    }

    public static Intent createDownloadNewMapIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("com.zendelix.showcase.OPEN_DOWNLOAD_NEW_MAP_ACTION");
        return intent;
    }

    public static Intent createHealthConnectLaunchIntent(Context context) {
        // getLaunchIntentForPackage returns null when the package is not installed, so callers get
        // null in that case.
        return context.getPackageManager().getLaunchIntentForPackage("com.google.android.apps.healthdata");
    }

    public static Intent createSearchIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("com.zendelix.showcase.OPEN_SEARCH_INTENT_ACTION");
        return intent;
    }

    public static Intent createShareFileIntent(Context context, File file, String type, String dialogTitle) {
        return createShareFileIntentWithToast(context, file, type, dialogTitle, Boolean.FALSE);
    }

    /**
     * showToasts is unboxed, so it must not be null. The existence and isFile checks below only
     * log and toast and do not stop the method; the single early return happens when no content
     * URI can be built.
     */
    public static Intent createShareFileIntentWithToast(Context context,
                                                        File file,
                                                        String type,
                                                        String dialogTitle,
                                                        Boolean showToasts) {
        final Intent intent = new Intent(Intent.ACTION_SEND);

        Configuration sharedConfiguration = OA.getSharedConfiguration();
        Logger logger = sharedConfiguration != null ? sharedConfiguration.getLogger() : null;

        if (logger != null) {
            logger.i("IntentFactory::shareFileIntent",
                    "Try to create shareFileIntent with title: " + dialogTitle, false);
        }

        // Toasts are only shown when a logger is available
        if (!file.exists() && logger != null) {
            logger.e("IntentFactory::shareFileIntent", "Provided file does not exist", false);

            if (showToasts) {
                Toast.makeText(context, "Provided file does not exist", Toast.LENGTH_LONG).show();
            }
        }

        if (!file.isFile() && logger != null) {
            logger.e("IntentFactory::shareFileIntent", "Provided file is invalid", false);

            if (showToasts) {
                Toast.makeText(context, "Provided file is invalid", Toast.LENGTH_LONG).show();
            }
        }

        if (logger != null) {
            logger.d("IntentFactory:shareFileIntent", "Path: " + file.getAbsolutePath(), false);
        }

        Uri fileUri = null;
        try {
            // FileProvider throws IllegalArgumentException when the file is not under a path
            // configured for this authority. That failure is caught so the method can return null
            // instead of crashing.
            fileUri = FileProvider.getUriForFile(context, "com.example.regionguide.files", file);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();

            if(logger != null) {
                logger.e("IntentFactory::shareFileIntent",
                        "Failed to get uri for file with exception: ",
                        e,
                        false);
            }

            if (showToasts) {
                Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
            }
        }

        if(fileUri == null) {
            return null;
        }

        if (type == null) {
            type = "*/*";
        }
        intent.setType(type);

        intent.putExtra(Intent.EXTRA_STREAM, fileUri);
        intent.putExtra(Intent.EXTRA_SUBJECT, file.getName());
        // Lets the receiving app read the content URI. The flag is placed on the inner Intent that
        // the chooser forwards.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        return Intent.createChooser(intent, dialogTitle);
    }

    public static Intent createShareFilesIntent(Context context, List<File> files, String subject) {
        // A single file goes through the single-file path, with a null type and subject as the
        // chooser title. Any other count, including an empty list, builds an ACTION_SEND_MULTIPLE.
        if (files.size() == 1) {
            return createShareFileIntent(context, files.get(0), null, subject);
        }

        final Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.setType("*/*");

        ArrayList<Uri> fileUris = new ArrayList<>();
        for (File file : files) {
            // Unlike the single-file path, an IllegalArgumentException from getUriForFile is not
            // caught here and propagates to the caller.
            fileUris.add(FileProvider.getUriForFile(context, "com.example.regionguide.files", file));
        }

        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
        if (subject != null) {
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        return Intent.createChooser(shareIntent, subject);
    }

    public static Intent createShareLocationIntent(Context context, ApiLocation location, int zoom, String subject) {
        final double latitude = location.getLatitude();
        final double longitude = location.getLongitude();

        // A resource id of 0 means the "app__associated_site" string is absent, and the method
        // then returns null.
        final int id = ResourceUtilsKt.resourceId(context, "app__associated_site", "string");
        if(id != 0) {
            final String site = context.getString(id);

            String urlString = "https://" + site + "/map/?wt=(" + latitude + ","
                    + longitude
                    + ")#zc=" + zoom + "," + longitude + "," + latitude;
            // The URL is sent as plain text through the text-share chooser and copied into a new
            // Intent.
            return new Intent(createShareTextIntent(context, urlString, subject));
        }

        return null;
    }

    public static Intent createStoryIntent(Context context, ShareViewModel.ShareState state, Uri uri) {
        final String appToShare = context.getPackageName();

        Intent storyIntent;

        final ShareOoiStoriesDialog.ShareAppType type = state.getAppType();
        // INSTAGRAM gets the Instagram story action; every other app type falls into the Facebook
        // story branch.
        if(type == ShareOoiStoriesDialog.ShareAppType.INSTAGRAM) {
            storyIntent = new Intent("com.instagram.share.ADD_TO_STORY");
            storyIntent.setType("image/*");
            storyIntent.putExtra("source_application", appToShare);
            storyIntent.putExtra("interactive_asset_uri", uri);
            // Grants read access on the asset URI to the package named by the type's raw value,
            // the same value isShareTargetAvailable matches against.
            context.grantUriPermission(type.getRawValue(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            final int activeColor = context.getColor(R.color.customer_colors__group_a);
            final int alpha = Color.alpha(activeColor);
            final float[] hsv = new float[3];
            // Derives two background shades from the brand colour by scaling only the HSV value
            // and keeping hue, saturation and alpha. For example, a value of 0.8 gives 0.4 for
            // startColor and 0.76 for topColor.
            Color.colorToHSV(activeColor, hsv);
            final float hsvValue = hsv[2];

            hsv[2] = 0.5f * hsvValue;
            final int startColor = Color.HSVToColor(alpha, hsv);
            hsv[2] = 0.95f * hsvValue;
            final int topColor = Color.HSVToColor(alpha, hsv);

            storyIntent = new Intent("com.facebook.stories.ADD_TO_STORY");
            // Both colours are passed as strings through ColorUtils. startColor, the darker shade,
            // is sent as the top background and topColor as the bottom. The "facebook__id" lookup
            // assumes that resource exists, which isShareTargetAvailable checks for FACEBOOK.
            storyIntent.setType("image/jpeg")
                    .putExtra("com.facebook.platform.extra.APPLICATION_ID", context.getString(ResourceUtilsKt.resourceId(context, "facebook__id", "string")))
                    .putExtra("interactive_asset_uri", uri)
                    .putExtra("top_background_color", ColorUtils.toColorString(startColor))
                    .putExtra("bottom_background_color", ColorUtils.toColorString(topColor));

            final String bundleIdentifier = context.getString(R.string.app__bundle_id);
            // The deep link is attached only when one exists and the bundle id equals one of the
            // two listed values.
            if (state.getDeepLink() != null &&
                    (bundleIdentifier.equals("com.zendelix.Zendelix") || bundleIdentifier.equals("com.zendelix.showcase"))) {
                storyIntent.putExtra("content_url", state.getDeepLink());
            }
        }

        // Returns null when no installed app accepts the story action, for example when the target
        // app is missing.
        if (context.getPackageManager().resolveActivity(storyIntent, 0) != null) {
            return storyIntent;
        }

        return null;
    }

    public static Intent createShareTextIntent(Context context, String messageToSend, String dialogTitle) {
        final Intent mBuilder = new Intent(Intent.ACTION_SEND);
        mBuilder.setType("text/plain");
        mBuilder.putExtra(Intent.EXTRA_SUBJECT, dialogTitle);
        mBuilder.putExtra(Intent.EXTRA_TEXT, messageToSend);

        // dialogTitle becomes the subject extra; the chooser itself is always titled with the
        // share string.
        return Intent.createChooser(mBuilder, context.getString(R.string.share));
    }

    public static Intent createShowMapIntent(Context context, LatLngBounds bounds, String baseMapStyleId, BaseMapStyle.Name baseMapStyleVariantName) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("com.zendelix.showcase.SHOW_MAP_INTENT_ACTION");
        // LatLngBounds is passed as a Parcelable extra. The variant is stored as its raw string,
        // or null when no variant is given.
        intent.putExtra("lat_lng_bounds", bounds);
        intent.putExtra("base_map_identifier", baseMapStyleId);
        intent.putExtra("base_map_variant_identifier",
                baseMapStyleVariantName != null ? baseMapStyleVariantName.mRawValue : null);
        return intent;
    }

    public static Intent createMenuItemIntent(Context context, MainMenuType menuItem) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("com.zendelix.showcase.MENU_ITEM_INTENT_ACTION");
        intent.putExtra("success_target_menu_item_type", menuItem.getRawValue());
        return intent;
    }

    public static Intent createSettingsIntent(Context context, String preferenceRoot, String settingsTitle) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("com.zendelix.showcase.SHOW_SETTINGS_INTENT_ACTION");
        if (preferenceRoot != null) {
            // This key matches the androidx PreferenceFragmentCompat argument for the preference
            // root. Null arguments are left out rather than stored as null extras.
            intent.putExtra("androidx.preference.PreferenceFragmentCompat.PREFERENCE_ROOT", preferenceRoot);
        }
        if (settingsTitle != null) {
            intent.putExtra("module_title", settingsTitle);
        }
        return intent;
    }

    public static Intent createSnippetIntent(@NonNull Context context, OoiSnippet ooiSnippet) {
        final Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("com.zendelix.showcase.SHOW_SNIPPET_INTENT_ACTION");
        // The snippet is wrapped in OoiSnippetWrapper so it can be carried as a Parcelable extra.
        intent.putExtra("ooi_snippet", new OoiSnippetWrapper(ooiSnippet));
        return intent;
    }

    @NotNull
    public static Intent createSkylineIntent(@NotNull final Context context, boolean firebaseEnabled) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        return VEMainActivity.createIntent(context, new SkylineLaunchConfig() {
            @NotNull
            @Override
            public String getFileProviderAuthority() {
                return "com.example.regionguide.files";
            }

            @Override
            public boolean getPersistSkylinePhotos() {
                // Defaults to true when the save-images preference has never been set.
                return prefs.getBoolean(context.getString(R.string.preference_key_app_general_save_images_to_storage), true);
            }

            @ColorInt
            @Override
            public int getFabColor() {
                return ColorResolver.getColor(context, R.color.customer_colors__group_a);
            }

            @ColorInt
            @Override
            public int getIconOnWhiteColor() {
                return ColorResolver.getColor(context, R.color.customer_colors__group_b);
            }

            @DrawableRes
            @Override
            public int getScreenshotWatermark(@NotNull Context context) {
                // Uses the context passed to this method, which shadows the outer one. The result
                // may be 0 when the drawable resource is absent.
                return ResourceUtilsKt.resourceId(context, "skyline__screenshot_watermark", "drawable");
            }

            @ColorInt
            @Override
            public int getTextColor() {
                return ColorResolver.getColor(context, R.color.customer_colors__group_a_text);
            }

            @Override
            public boolean getUserLikesImperialUnits() {
                return TextFormatter
                        .getInstance(context)
                        .getUnitSystem() == UnitSystem.IMPERIAL;
            }

            @Override
            public boolean isDebugOptionEnabled() {
                // Developer mode counts as off when no app services object is available.
                final DeveloperSettings settings = OAApplication.getAppServices(context);
                if (settings != null) {
                    return settings.isDeveloperModeActive();
                }

                return false;
            }

            @Override
            public boolean isFirebaseAnalyticsEnabled() {
                return firebaseEnabled;
            }
        });
    }
}
