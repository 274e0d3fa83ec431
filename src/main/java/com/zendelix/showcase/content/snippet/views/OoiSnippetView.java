/*
 * Builds and fills one snippet card as a ConstraintLayout. A mode chooses the root layout in init.
 * inflateContent then chooses a content holder, and for some modes inflates a type-specific
 * sub-layout into the child view with id content. render fills the shared views from the snippet
 * through Glide requests: main image, category icon, source name and favicon, crown icon and audio
 * guide controller. It then hands type-specific binding to contentHolder, creating that holder
 * from the snippet's type if none exists yet. The setters at the end only forward to
 * contentHolder, so they have no effect while it is null.
 */
package com.zendelix.showcase.content.snippet.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.zendelix.navigation.NavigationUtils;
import com.zendelix.sdk.GlideRequest;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAImage;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.staticmap.StaticMapImage;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.api.sync.WaypointIconLoaderFactory;
import com.zendelix.sdk.modules.StaticMapModule;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.category.Icon;
import com.zendelix.sdk.objects.ooi.Danger;
import com.zendelix.sdk.objects.ooi.Source;
import com.zendelix.sdk.objects.ooi.snippet.AvalancheReportSnippet;
import com.zendelix.sdk.objects.ooi.snippet.PelvaNixSnippetData;
import com.zendelix.sdk.objects.ooi.snippet.CommentSnippet;
import com.zendelix.sdk.objects.ooi.snippet.CrossingSnippetData;
import com.zendelix.sdk.objects.ooi.snippet.GuideSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OfflineMapSnippetData;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData;
import com.zendelix.sdk.objects.ooi.snippet.SegmentSnippetData;
import com.zendelix.sdk.objects.ooi.snippet.TeamActivitySnippet;
import com.zendelix.sdk.objects.ooi.snippet.WaypointSnippetData;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.utils.glide.PluggableBitmapData;
import com.zendelix.showcase.offline.DownloadState;

import app.snippets.SnippetActionListener;
import dradezo.DradeZoView;
import app.dradezo.DradeZoExtensionsKtKt;
import app.settings.MapSnapshotBitmapLoader;
import app.settings.StyleableAttrIds;
import display.DensityUtils;
import app.extensions.OoiUtilsKt;
import formatting.TextFormatter;
import holders.AvalancheReportViewHolder;
import app.snippet.view.BasketSnippetViewHolder;
import app.snippet.view.BasketViewHolder;
import app.snippet.view.ChallengeViewHolder;
import app.snippet.view.CommentViewHolder;
import app.snippet.view.ConditionViewHolder;
import app.snippet.view.CustomPageViewHolder;
import app.snippet.view.EventSnippetHolder;
import app.snippet.view.FacilitySnippetHolder;
import holders.FullscreenDetailedHolder;
import app.snippet.view.GastronomyHolder;
import app.snippet.view.GuideHolder;
import app.snippet.view.HutViewHolder;
import app.snippet.view.ImageViewHolder;
import app.snippet.view.KnowledgePageViewHolder;
import app.snippet.view.LandingPageViewHolder;
import holders.LiteratureViewHolder;
import holders.LodgingViewHolder;
import holders.MountainLiftViewHolder;
import app.snippet.view.OfferSnippetHolder;
import app.snippet.view.OoiSnippetViewHolder;
import holders.OrganizationViewHolder;
import app.snippet.view.OtherSnippetHolder;
import app.snippet.view.PoiSnippetHolder;
import app.snippet.view.RegionSnippetHolder;
import app.snippet.view.SkiResortViewHolder;
import app.snippet.view.SnippetViewHolder;
import app.snippet.view.BaseSnippetViewHolder;
import app.snippet.view.SocialGroupHolder;
import app.snippet.view.StoryViewHolder;
import app.snippet.view.TaskViewHolder;
import app.snippet.view.TeamActivityHolder;
import holders.TextSnippetHolder;
import app.snippet.view.TourViewHolder;
import app.snippet.view.TrackViewHolder;
import app.snippet.view.UserViewHolder;
import holders.WebcamViewHolder;
import app.snippet.view.WinterSportsSnippetHolder;
import app.gallery.ImageHelper;
import app.quadelia.ItemLayoutUtils;
import app.quadelia.SnippetRenderer;
import comments.SharedElementTransitions;
import app.snippet.ColorUtils;
import app.snippet.LayoutHelper;

/**
 * Mode, image, label and audio flags are fixed at construction, and the layout is inflated once
 * from them. Changing the public fields later does not inflate again, although render and
 * inflateContent read mode on each call.
 */
public class OoiSnippetView extends ConstraintLayout implements SnippetRenderer {

    /**
     * The display mode for the view.
     */
    public int mode;

    /**
     * whether the labels under the images should be rendered.
     */
    public boolean showLabels;

    /**
     * whether to show images in the view
     */
    public boolean showImages;

    /**
     * whether the audio guide button on the snippet should be displayed
     */
    public boolean dradeZoEnabled;

    /**
     * Holder that binds the type specific content of the snippet
     */
    public BaseSnippetViewHolder contentHolder;
    /**
     * Looked up by id card_view and null when the inflated layout has none; render changes its
     * padding and background only for ORGANIZATION snippets in modes 13 and 14.
     */
    public CardView cardView;
    /**
     * render fills the source block only when both this and sourceImage were found in the inflated
     * layout.
     */
    public TextView sourceText;
    public ImageView imageView;
    /**
     * Holds the category, waypoint or offline map icon; render shows or hides it per snippet and
     * clears its transition name whenever it is hidden.
     */
    public ImageView categoryImage;
    public ImageView sourceImage;
    /**
     * Shown only when OoiUtilsKt.isClassifiedPoi returns true for the rendered snippet, and hidden
     * otherwise.
     */
    public ImageView crownIcon;
    /**
     * Stays null until a render meets every audio guide condition, and stays null for good when
     * the layout has no audio_guide_content.
     */
    public DradeZoView dradeZoController;

    /**
     * Passes a null type, so modes 1, 2, 5, 9 and 14 get no content holder here; render builds it
     * later from the first snippet's type. Images and labels are on and audio is off.
     */
    public OoiSnippetView(@NonNull Context context, int mode) {
        super(context);

        init(context, null, mode, true, true, false);
    }

    /**
     * @param context      the view context
     * @param audioEnabled whether the ooi-audio-guide feature is enabled
     * @param labels       whether ooi-snippet-labels should be shown
     */
    public OoiSnippetView(@NonNull Context context, OoiType type, int mode, boolean images, boolean labels, boolean audioEnabled) {
        super(context);

        // Uses the given type at once, so the type-specific sub-layout and holder exist before the
        // first render.
        init(context, type, mode, images, labels, audioEnabled);
    }

    /**
     * Used when the view is inflated from XML; all settings come from the attribute set, and
     * defaults apply when it is null.
     */
    public OoiSnippetView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        readAttributes(context, attrs);
    }

    /**
     * A null attribute set gives the same settings as an empty one: mode 2, images on, labels on
     * and audio off.
     */
    private void readAttributes(@NonNull Context context, @Nullable AttributeSet attrs) {
        if (attrs != null) {
            TypedArray attributes = context.obtainStyledAttributes(attrs, StyleableAttrIds.OoiSnippetViews);
            OoiType type = ItemLayoutUtils.readType(attributes);
            // Each value is read by its index in StyleableAttrIds.OoiSnippetViews, so these
            // indices must follow that array's order. For example, an XML view that sets only
            // index 0 to 13 gets mode 13 with images and labels on and audio off.
            int mode = attributes.getInt(0, 2);
            boolean images = attributes.getBoolean(3, true);
            boolean labels = attributes.getBoolean(2, true);
            boolean audioEnabled = attributes.getBoolean(1, false);
            init(context, type, mode, images, labels, audioEnabled);
            // The TypedArray is recycled only after init has read every value from it, because
            // recycled arrays must not be read again.
            attributes.recycle();
        } else {
            init(context, null, 2, true, true, false);
        }
    }

    /**
     * Must run before any render, since render relies on the view lookups made at its end.
     */
    private void init(@NonNull Context context,
                      OoiType type,
                      int mode,
                      boolean images,
                      boolean labels,
                      boolean audioEnabled) {
        // The fields are assigned before inflating, because inflateContent and the holders it
        // creates read mode, showImages and showLabels.
        this.mode = mode;
        this.showLabels = labels;
        this.showImages = images;
        this.dradeZoEnabled = audioEnabled;

        // Each case inflates one root layout and attaches it to this view. An unknown mode such as
        // 99 shares case 2 and gets the list_large layout, but the field keeps 99. inflateContent
        // then takes its default branch and makes SnippetViewHolder(this, showImages, showLabels)
        // instead of a type-specific large list holder.
        switch (mode) {
            case 5:
                inflate(context, de.alpstein.alpregio.HistorischesWeserbergland.R.layout.ooi_snippet_view_gallery_small, this);
                break;
            case 6:
                inflate(context, de.alpstein.alpregio.HistorischesWeserbergland.R.layout.ooi_snippet_view_gallery_large, this);
                break;
            case 7:
                inflate(context, de.alpstein.alpregio.HistorischesWeserbergland.R.layout.ooi_snippet_view_gallery_fullscreen, this);
                break;
            case 8:
                inflate(context, de.alpstein.alpregio.HistorischesWeserbergland.R.layout.ooi_snippet_view_gallery_fullscreen_with_titles, this);
                break;
            case 9:
                inflate(context, de.alpstein.alpregio.HistorischesWeserbergland.R.layout.ooi_snippet_view_gallery_fullscreen_single, this);
                break;
            case 12:
                inflate(context, de.alpstein.alpregio.HistorischesWeserbergland.R.layout.ooi_snippet_view_gallery_fullscreen_detailed, this);
                break;
            case 3:
                inflate(context, de.alpstein.alpregio.HistorischesWeserbergland.R.layout.ooi_snippet_view_gallery_tile, this);
                break;
            case 4:
                inflate(context, de.alpstein.alpregio.HistorischesWeserbergland.R.layout.ooi_snippet_view_gallery_tile_dynamic, this);
                break;
            case 16:
                inflate(context, de.alpstein.alpregio.HistorischesWeserbergland.R.layout.ooi_snippet_view_gallery_tile_dynamic_small, this);
                break;
            case 1:
                inflate(context, de.alpstein.alpregio.HistorischesWeserbergland.R.layout.ooi_snippet_view_list_small, this);
                break;
            case 2:
            default:
                inflate(context, de.alpstein.alpregio.HistorischesWeserbergland.R.layout.ooi_snippet_view_list_large, this);
                break;
            case 10:
                inflate(context, de.alpstein.alpregio.HistorischesWeserbergland.R.layout.ooi_snippet_view_list_small_with_category, this);
                break;
            case 11:
                inflate(context, de.alpstein.alpregio.HistorischesWeserbergland.R.layout.ooi_snippet_view_list_small_with_icon_and_count, this);
                break;
            case 13:
                inflate(context, de.alpstein.alpregio.HistorischesWeserbergland.R.layout.ooi_snippet_view_flat, this);
                break;
            case 14:
                inflate(context, de.alpstein.alpregio.HistorischesWeserbergland.R.layout.ooi_snippet_view_flat_text, this);
                break;
            case 15:
                inflate(context, de.alpstein.alpregio.HistorischesWeserbergland.R.layout.ooi_snippet_view_text, this);
                break;
            case 17:
                inflate(context, de.alpstein.alpregio.HistorischesWeserbergland.R.layout.ooi_snippet_view_list_image, this);
                break;
        }

        // Must come after the root inflate, because the inflate helpers look up the content
        // container inside the layout that was just attached.
        inflateContent(context, type);

        // Each lookup returns null when the chosen layout lacks that id. This is why render checks
        // imageView, categoryImage, sourceText with sourceImage, and crownIcon before using them.
        sourceText = findViewById(de.alpstein.alpregio.HistorischesWeserbergland.R.id.text_source);
        imageView = findViewById(com.huawei.wearengine.R.id.image);
        cardView = findViewById(de.alpstein.alpregio.HistorischesWeserbergland.R.id.card_view);
        categoryImage = findViewById(de.alpstein.alpregio.HistorischesWeserbergland.R.id.image_category);
        sourceImage = findViewById(de.alpstein.alpregio.HistorischesWeserbergland.R.id.image_source);
        crownIcon = findViewById(de.alpstein.alpregio.HistorischesWeserbergland.R.id.crown_icon);
        // fullscreen gallery modes
        if (this.mode == 7 ||
                this.mode == 8 ||
                this.mode == 9 ||
                this.mode == 12) {
            // The full-screen height is applied once here; render loads the largest image variant
            // for these same four modes.
            LayoutHelper.setFullScreenHeight(imageView);
        }
    }

    /**
     * This does nothing when the inflated layout has no audio_guide_content, leaving
     * dradeZoController null.
     */
    public final void createDradeZo(Context context) {
        // Looks up the container inside the already inflated root layout, so this only succeeds
        // after init has run.
        ConstraintLayout dradeZoLayout = findViewById(de.alpstein.alpregio.HistorischesWeserbergland.R.id.audio_guide_content);
        if (dradeZoLayout != null) {
            // Called from render at most until it succeeds; afterwards render reuses this
            // controller for later snippets.
            dradeZoController = new DradeZoView(context, dradeZoLayout, DradeZoView.PlayerType.REMOTE_AND_LOCAL);
        }
    }

    /**
     * picks the content holder for the current mode; the mode values match the layouts chosen in init
     */
    public final void inflateContent(@Nullable Context context, OoiType type) {
        // Modes 3, 4, 6, 7, 8, 10 and 13, and any unknown mode, fall to the default branch. Only
        // modes 1, 2, 9, 5 and 14 use the type to pick a sub-layout. Those helpers return early on
        // a null type, and that is the one case where contentHolder is still null afterwards.
        switch (mode) {
            case 1:
                inflateListSmallContent(context, type);
                break;
            case 2:
            // Mode 9 shares the large list content even though init gave it a fullscreen gallery
            // root layout.
            case 9:
                inflateListLargeContent(context, type);
                break;
            case 5:
                inflateGalleryContent(context, type);
                break;
            case 11:
                contentHolder = new BasketViewHolder(this);
                break;
            case 12:
                contentHolder = new FullscreenDetailedHolder(this);
                break;
            case 14:
                // Mode is passed on so that the TOUR, TRACK and CHALLENGE holders can tell which
                // mode they are in.
                inflateFlatTextContent(context, type, mode);
                break;
            case 15:
                contentHolder = new TextSnippetHolder(this);
                break;
            case 16:
            case 17:
                contentHolder = new SnippetViewHolder(this);
                break;
            default:
                // Only this default branch passes the image and label flags on to the holder.
                contentHolder = new SnippetViewHolder(this, showImages, showLabels);
                break;
        }
    }

    /**
     * use this for text snippets
     */
    public final void inflateFlatTextContent(Context context, OoiType ooiType, int mode) {

        // With no type there is nothing to choose, so no holder is made here; render then calls
        // inflateContent again with the snippet's type.
        if (ooiType == null) {
            return;
        }

        // The type-specific layout is inflated into this container, not into the view itself, and
        // the holders below bind to it.
        ConstraintLayout content = findViewById(com.huawei.wearengine.R.id.content);

        switch (ooiType) {
            case TOUR:
                inflate(context, de.alpstein.alpregio.HistorischesWeserbergland.R.layout.ooi_snippet_view_flat_text_content_tour, content);
                // TOUR, TRACK and CHALLENGE holders also receive the mode; the others take only
                // the container.
                contentHolder = new TourViewHolder(content, mode);
                break;
            case TRACK:
                inflate(context, de.alpstein.alpregio.HistorischesWeserbergland.R.layout.ooi_snippet_view_flat_text_content_track, content);
                contentHolder = new TrackViewHolder(content, mode);
                break;
            case EVENT:
                inflate(context, de.alpstein.alpregio.HistorischesWeserbergland.R.layout.ooi_snippet_view_flat_text_content_event, content);
                contentHolder = new EventSnippetHolder(content);
                break;
            case OFFER:
                inflate(context, de.alpstein.alpregio.HistorischesWeserbergland.R.layout.ooi_snippet_view_flat_text_content_offer, content);
                contentHolder = new OfferSnippetHolder(content);
                break;
            case BASKET:
                inflate(context, de.alpstein.alpregio.HistorischesWeserbergland.R.layout.ooi_snippet_view_flat_text_content_basket, content);
                contentHolder = new BasketSnippetViewHolder(content);
                break;
            case ORGANIZATION:
                inflate(context, de.alpstein.alpregio.HistorischesWeserbergland.R.layout.ooi_snippet_view_flat_text_content_organization, content);
                contentHolder = new OrganizationViewHolder(content);
                break;
            case CHALLENGE:
                inflate(context, de.alpstein.alpregio.HistorischesWeserbergland.R.layout.ooi_snippet_view_flat_text_content_challenge, content);
                contentHolder = new ChallengeViewHolder(content, mode);
                break;
            default:
                inflate(context, de.alpstein.alpregio.HistorischesWeserbergland.R.layout.ooi_snippet_view_flat_text_content_default, content);
                // Unlike the typed holders, the default holder is bound to the whole view rather
                // than to the content container, while its layout still goes into the container.
                contentHolder = new OoiSnippetViewHolder(this);
                break;
        }
    }

    /**
     * use this for all ooi-snippets which should be rendered in the large list format
     */
    public final void inflateListLargeContent(Context context, OoiType type) {
        // Returning early leaves contentHolder null, so the first render supplies the type.
        if (type == null) {
            return;
        }

        // Looked up in the root layout chosen by init; modes 2 and 9 both reach this method.
        ConstraintLayout content = findViewById(com.huawei.wearengine.R.id.content);

        // Every type gets a matching layout and holder; types not listed fall to the OTHER branch
        // at the end.
        switch (type) {
            case AVALANCHE_REPORT:
                inflate(context, de.alpstein.alpregio.HistorischesWeserbergland.R.layout.ooi_snippet_view_list_large_content_avalanche_report, content);
                contentHolder = new AvalancheReportViewHolder(content);
                break;
            case POI:
                inflate(context, de.alpstein.alpregio.HistorischesWeserbergland.R.layout.ooi_snippet_view_list_large_content_poi, content);
                contentHolder = new PoiSnippetHolder(content);
                break;
            case TOUR:
                inflate(context, de.alpstein.alpregio.HistorischesWeserbergland.R.layout.ooi_snippet_view_list_large_content_tour, content);
                contentHolder = new TourViewHolder(content, mode);
                break;
            case HUT:
                inflate(context, de.alpstein.alpregio.HistorischesWeserbergland.R.layout.ooi_snippet_view_list_large_content_hut, content);
                contentHolder = new HutViewHolder(content);
                break;
            case EVENT:
                inflate(context, de.alpstein.alpregio.HistorischesWeserbergland.R.layout.ooi_snippet_view_list_large_content_event, content);
                contentHolder = new EventSnippetHolder(content);
                break;
            case REGION:
                inflate(context, de.alpstein.alpregio.HistorischesWeserbergland.R.layout.ooi_snippet_view_list_large_content_region, content);
                contentHolder = new RegionSnippetHolder(content);
                break;
            case TRACK:
                inflate(context, de.alpstein.alpregio.HistorischesWeserbergland.R.layout.ooi_snippet_view_list_large_content_track, content);
                contentHolder = new TrackViewHolder(content, mode);
                break;
            case SKIRESORT:
                inflate(context, de.alpstein.alpregio.HistorischesWeserbergland.R.layout.ooi_snippet_view_list_large_content_skiresort, content);
                contentHolder = new SkiResortViewHolder(content);
                break;
            case GASTRONOMY:
                inflate(context, de.alpstein.alpregio.HistorischesWeserbergland.R.layout.ooi_snippet_view_list_large_content_gastronomy, content);
                contentHolder = new GastronomyHolder(content);
                break;
            case STORY:
                inflate(context, de.alpstein.alpregio.HistorischesWeserbergland.R.layout.ooi_snippet_view_list_large_content_story, content);
                contentHolder = new StoryViewHolder(content);
                break;
            case OFFER:
                inflate(context, de.alpstein.alpregio.HistorischesWeserbergland.R.layout.ooi_snippet_view_list_large_content_offer, content);
                contentHolder = new OfferSnippetHolder(content);
                break;
            case CONDITION:
                inflate(context, de.alpstein.alpregio.HistorischesWeserbergland.R.layout.ooi_snippet_view_list_large_content_condition, content);
                contentHolder = new ConditionViewHolder(content);
                break;
            case WEBCAM:
                inflate(context, de.alpstein.alpregio.HistorischesWeserbergland.R.layout.ooi_snippet_view_list_large_content_webcam, content);
                contentHolder = new WebcamViewHolder(content);
                break;
            case LITERATURE:
                inflate(context, de.alpstein.alpregio.HistorischesWeserbergland.R.layout.ooi_snippet_view_list_large_content_literature, content);
                contentHolder = new LiteratureViewHolder(content);
                break;
            case BASKET:
                inflate(context, de.alpstein.alpregio.HistorischesWeserbergland.R.layout.ooi_snippet_view_list_large_content_basket, content);
                contentHolder = new BasketSnippetViewHolder(content);
                break;
            case KNOWLEDGE_PAGE:
                inflate(context, de.alpstein.alpregio.HistorischesWeserbergland.R.layout.ooi_snippet_view_list_large_content_knowledge_page, content);
                contentHolder = new KnowledgePageViewHolder(content);
                break;
            case CUSTOM_PAGE:
                inflate(context, de.alpstein.alpregio.HistorischesWeserbergland.R.layout.ooi_snippet_view_list_large_content_custom_page, content);
                contentHolder = new CustomPageViewHolder(content);
                break;
            case COMMENT:
                inflate(context, de.alpstein.alpregio.HistorischesWeserbergland.R.layout.ooi_snippet_view_list_large_content_comment, content);
                contentHolder = new CommentViewHolder(content);
                break;
            case USER:
                inflate(context, de.alpstein.alpregio.HistorischesWeserbergland.R.layout.ooi_snippet_view_list_large_content_user, content);
                contentHolder = new UserViewHolder(content);
                break;
            case GUIDE:
                inflate(context, de.alpstein.alpregio.HistorischesWeserbergland.R.layout.ooi_snippet_view_list_large_content_guide, content);
                contentHolder = new GuideHolder(content);
                break;
            case ORGANIZATION:
                inflate(context, de.alpstein.alpregio.HistorischesWeserbergland.R.layout.ooi_snippet_view_list_large_content_organization, content);
                contentHolder = new OrganizationViewHolder(content);
                break;
            case LANDING_PAGE:
                inflate(context, de.alpstein.alpregio.HistorischesWeserbergland.R.layout.ooi_snippet_view_list_large_content_landing_page, content);
                contentHolder = new LandingPageViewHolder(content);
                break;
            case FACILITY:
                inflate(context, de.alpstein.alpregio.HistorischesWeserbergland.R.layout.ooi_snippet_view_list_large_content_facility, content);
                contentHolder = new FacilitySnippetHolder(content);
                break;
            case LODGING:
                inflate(context, de.alpstein.alpregio.HistorischesWeserbergland.R.layout.ooi_snippet_view_list_large_content_lodging, content);
                contentHolder = new LodgingViewHolder(content);
                break;
            case TASK:
                inflate(context, de.alpstein.alpregio.HistorischesWeserbergland.R.layout.ooi_snippet_view_list_large_content_task, content);
                contentHolder = new TaskViewHolder(content);
                break;
            case IMAGE:
                inflate(context, de.alpstein.alpregio.HistorischesWeserbergland.R.layout.ooi_snippet_view_list_large_content_image, content);
                contentHolder = new ImageViewHolder(content);
                break;
            case CHALLENGE:
                inflate(context, de.alpstein.alpregio.HistorischesWeserbergland.R.layout.ooi_snippet_view_list_large_content_challenge, content);
                contentHolder = new ChallengeViewHolder(content, mode);
                break;
            case SOCIAL_GROUP:
                inflate(context, de.alpstein.alpregio.HistorischesWeserbergland.R.layout.ooi_snippet_view_list_large_content_socialgroup, content);
                contentHolder = new SocialGroupHolder(content);
                break;
            case TEAM_ACTIVITY:
                inflate(context, de.alpstein.alpregio.HistorischesWeserbergland.R.layout.ooi_snippet_view_list_large_content_teamactivity, content);
                contentHolder = new TeamActivityHolder(content);
                break;
            case MOUNTAIN_LIFT:
                inflate(context, de.alpstein.alpregio.HistorischesWeserbergland.R.layout.ooi_snippet_view_list_large_content_mountain_lift, content);
                contentHolder = new MountainLiftViewHolder(content);
                break;
            // These five winter types share one layout and holder; showsCategoryIcon also leaves
            // the category icon off for all five.
            case SKI_RUN:
            case CROSS_COUNTRY_SKI_RUN:
            case SLEDGING_TRACK:
            case SNOW_SHOEING_TRACK:
            case WINTER_HIKING_TRACK:
                inflate(context, de.alpstein.alpregio.HistorischesWeserbergland.R.layout.ooi_snippet_view_list_large_content_winter_sports_track_ooi_snippet, content);
                contentHolder = new WinterSportsSnippetHolder(content);
                break;
            // OTHER and any type without its own case, such as ACCESSIBILITY_REPORT, get the
            // generic layout and OtherSnippetHolder.
            case OTHER:
            default:
                inflate(context, de.alpstein.alpregio.HistorischesWeserbergland.R.layout.ooi_snippet_view_list_large_content_other, content);
                contentHolder = new OtherSnippetHolder(content);
                break;
        }
    }

    /**
     * use this for all ooi-snippets which should be rendered in the small gallery format
     */
    public final void inflateGalleryContent(Context context, OoiType type) {
        // With no type there is no holder yet, so render chooses one from the first snippet.
        if (type == null) {
            return;
        }

        ConstraintLayout content = findViewById(com.huawei.wearengine.R.id.content);

        switch (type) {
            case USER:
            // USER and ORGANIZATION share the feed layout and both bind through UserViewHolder.
            case ORGANIZATION:
                inflate(context, de.alpstein.alpregio.HistorischesWeserbergland.R.layout.ooi_snippet_view_gallery_small_feed, content);
                contentHolder = new UserViewHolder(content);
                break;
            default:
                inflate(context, de.alpstein.alpregio.HistorischesWeserbergland.R.layout.ooi_snippet_view_gallery_small_default, content);
                // Every other type uses the default small gallery layout, with the holder bound to
                // the whole view and given the image and label flags.
                contentHolder = new SnippetViewHolder(this, showImages, showLabels);
                break;
        }
    }

    /**
     * use this for all ooi-snippets which should be rendered in the small list format
     */
    public final void inflateListSmallContent(Context context, OoiType type) {
        // A null type leaves the holder to be chosen during render.
        if (type == null) {
            return;
        }

        ConstraintLayout content = findViewById(com.huawei.wearengine.R.id.content);

        switch (type) {
            case USER:
                inflate(context, de.alpstein.alpregio.HistorischesWeserbergland.R.layout.ooi_snippet_view_list_small_content_user, content);
                contentHolder = new UserViewHolder(content);
                break;
            case ORGANIZATION:
                inflate(context, de.alpstein.alpregio.HistorischesWeserbergland.R.layout.ooi_snippet_view_list_small_content_organization, content);
                contentHolder = new OrganizationViewHolder(content);
                break;
            case CHALLENGE:
                inflate(context, de.alpstein.alpregio.HistorischesWeserbergland.R.layout.ooi_snippet_view_list_small_content_challenge, content);
                // CHALLENGE is the only small list holder that also receives the mode.
                contentHolder = new ChallengeViewHolder(content, mode);
                break;
            case SOCIAL_GROUP:
                inflate(context, de.alpstein.alpregio.HistorischesWeserbergland.R.layout.ooi_snippet_view_list_small_content_socialgroup, content);
                contentHolder = new SocialGroupHolder(content);
                break;
            default:
                inflate(context, de.alpstein.alpregio.HistorischesWeserbergland.R.layout.ooi_snippet_view_list_small_content_other, content);
                // The fallback holder is bound to the whole view and uses its own image and label
                // defaults, not the flags.
                contentHolder = new SnippetViewHolder(this);
                break;
        }
    }

    /**
     * the view's mode
     */
    public int getMode() {
        return mode;
    }

    /**
     * Binds one snippet to the shared views, each step skipped when its view is missing from the
     * layout, and then hands type-specific binding to contentHolder. It may be called again with
     * another snippet, so each branch sets or clears visibility, background and transition name
     * rather than relying on the earlier state.
     */
    @Override
    public void render(@NonNull final OAX oa,
                       @NonNull final GlideRequests glideRequests,
                       @NonNull final TextFormatter textFormatter,
                       @NonNull final OoiSnippet ooiSnippet) {
        if (imageView != null) {
            // The transition name comes from the snippet id and its display primary image, so a
            // shared-element transition can match this image with the same image on another
            // screen.
            ViewCompat.setTransitionName(imageView, SharedElementTransitions.createTransitionName(ooiSnippet.getId(),
                    OoiUtilsKt.findDisplayPrimaryImage(ooiSnippet)));

            // The first if/else chain only picks the request. The chain after it sets scale type
            // and background and may swap the request. A request can end up null, for an offline
            // map without a preview or a crossing without an announcement, and then no image is
            // loaded into the view.
            GlideRequest<Drawable> imageRequest;
            // fullscreen gallery modes
            if (mode == 7 ||
                    mode == 8 ||
                    mode == 9 ||
                    mode == 12) {
                imageRequest = ImageHelper.loadSnippetMax(glideRequests, ooiSnippet);
            } else if (ooiSnippet.getType() == OoiType.USER ||
                    ooiSnippet.getType() == OoiType.ORGANIZATION ||
                    OoiUtilsKt.isOtherOfType(ooiSnippet, OtherSnippetData.Type.BUDDY_BEACON)) {
                final RepositoryManager repositoryManager = RepositoryManager.instance(oa.getContext());

                final boolean isBlocker = repositoryManager.getSocialBlockers().isBlocker(ooiSnippet);
                final boolean isBlocked = repositoryManager.getSocialBlocking().isBlocking(ooiSnippet);

                // If either side blocks the other, the image request is built from a null id, so
                // the snippet's own image is never requested.
                if (isBlocked || isBlocker) {
                    imageRequest = glideRequests.load(OAImage.builder((String) null).build());
                } else {
                    if (ooiSnippet.getType() == OoiType.ORGANIZATION) {
                        // An organization in mode 14 gets the largest image variant; in every
                        // other mode it gets the icon variant.
                        if (mode == 14) {
                            imageRequest = ImageHelper.loadSnippetMax(glideRequests, ooiSnippet);
                        } else {
                            imageRequest = ImageHelper.loadSnippetIcon(glideRequests, ooiSnippet);
                        }
                    } else {
                        // Users and buddy beacons get a small circle-cropped square, with the
                        // default profile drawable as both the placeholder and the error image.
                        imageRequest = ImageHelper.loadSnippetSmallSquare(glideRequests, ooiSnippet)
                                .placeholder(de.alpstein.alpregio.HistorischesWeserbergland.R.drawable.user_profile_image_default)
                                .error(de.alpstein.alpregio.HistorischesWeserbergland.R.drawable.user_profile_image_default).circleCrop();
                    }
                }
            } else if (ooiSnippet.getType() == OoiType.AVALANCHE_REPORT) {
                final AvalancheReportSnippet avalancheReportSnippet = (AvalancheReportSnippet) ooiSnippet;
                final Danger danger = OoiUtilsKt.findHighestRiskDangerOf(avalancheReportSnippet);
                // Both levels fall back to 0 when no danger is found. Note the argument order
                // below: a danger with bottom 2 and top 3 becomes avalancheIconRequest(context,
                // requests, 2, 3, null).
                final int dangerLevelTop = danger != null ? danger.getDangerLevels().getTop() : 0;
                final int dangerLevelBottom = danger != null ? danger.getDangerLevels().getBottom() : 0;
                imageRequest = ImageHelper.avalancheIconRequest(getContext(), glideRequests, dangerLevelBottom, dangerLevelTop, null);
            } else if (ooiSnippet.getType() == OoiType.OTHER && ooiSnippet instanceof OtherSnippet
                    && ((OtherSnippet) ooiSnippet).getData() != null
                    && ((OtherSnippet) ooiSnippet).getData().getType() == OtherSnippetData.Type.OFFLINE_MAP) {
                OfflineMapSnippetData offlineMap = (OfflineMapSnippetData) ((OtherSnippet) ooiSnippet).getData();
                // The preview URI is built from the offline map; when no URI can be built the
                // request stays null and nothing is loaded.
                Uri offlinePreview = MapSnapshotBitmapLoader.buildOfflineMapUri(getContext(), offlineMap.getOfflineMap());
                if (offlinePreview != null) {
                    // The local snapshot loads at low priority and fades in.
                    imageRequest = glideRequests.load(PluggableBitmapData.builder().uri(offlinePreview.toString()).build()).priority(Priority.LOW)
                            .transition(DrawableTransitionOptions.withCrossFade());
                } else {
                    imageRequest = null;
                }
            } else if (OoiUtilsKt.isOtherOfType(ooiSnippet, OtherSnippetData.Type.CROSSING)) {
                CrossingSnippetData crossingData = (CrossingSnippetData) ((OtherSnippet) ooiSnippet).getData();

                if (crossingData != null && crossingData.getCrossing() != null
                        && crossingData.getCrossing().getAnnouncement() != null) {
                    // The announcement's sign is turned into a drawable resource id, and that
                    // drawable is then loaded through Glide.
                    int mapDirectionAnnouncementRes = NavigationUtils.drawableForSign(crossingData.getCrossing().getAnnouncement().getSign());

                    imageRequest = glideRequests.load(ContextCompat.getDrawable(getContext(), mapDirectionAnnouncementRes))
                            .priority(Priority.LOW);
                } else {
                    imageRequest = null;
                }
            } else {
                // Every other snippet uses a size based on the mode: a medium square in modes 13
                // and 14, with a border added for challenges in mode 14, and a small square
                // otherwise.
                if (mode == 13) {
                    imageRequest = ImageHelper.loadSnippetMediumSquare(glideRequests, ooiSnippet);
                } else if (mode == 14) {
                    if (ooiSnippet.getType() == OoiType.CHALLENGE) {
                        // The border transformation gets 140 passed through DensityUtils.dpToPx,
                        // so its size follows the screen density.
                        imageRequest = ImageHelper.loadSnippetMediumSquare(glideRequests, ooiSnippet)
                                .transform(new ImageHelper.BorderTransformation(getContext(), DensityUtils.dpToPx(getContext(), 140.0F)));
                    } else {
                        imageRequest = ImageHelper.loadSnippetMediumSquare(glideRequests, ooiSnippet);
                    }
                } else {
                    imageRequest = ImageHelper.loadSnippetSmallSquare(glideRequests, ooiSnippet);
                }
            }

            // set the view background and scale type
            if (ooiSnippet.getType() == OoiType.USER ||
                    ooiSnippet.getType() == OoiType.ORGANIZATION ||
                    ooiSnippet.getType() == OoiType.AVALANCHE_REPORT ||
                    OoiUtilsKt.isOtherOfType(ooiSnippet, OtherSnippetData.Type.BUDDY_BEACON)) {
                // Outside modes 13 and 14 these images are fitted whole and drawn with no
                // background.
                if (mode != 13 && mode != 14) {
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    imageView.setBackground(null);
                } else {
                    imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    // Only organizations get a white image background, compat padding on the card
                    // and the rounded_corner background; users and the rest keep no background.
                    if (ooiSnippet.getType() == OoiType.ORGANIZATION) {
                        imageView.setBackgroundColor(ContextCompat.getColor(getContext(), com.zendelix.navigation.R.color.oa_white));
                        cardView.setUseCompatPadding(true);
                        cardView.setBackgroundResource(de.alpstein.alpregio.HistorischesWeserbergland.R.drawable.rounded_corner);
                    } else {
                        imageView.setBackground(null);
                    }
                }
            } else if (ooiSnippet.getType() == OoiType.CHALLENGE && OoiUtilsKt.hasAlphaPrimaryImage(ooiSnippet)) {
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                if (mode == 13 || mode == 14) {
                    // A blurred background is loaded only when the display image differs from the
                    // primary image. The SimpleTarget sets the background when loading finishes,
                    // after render has returned, and no other request is made for this background.
                    IdObject image = OoiUtilsKt.findDisplayPrimaryImage(ooiSnippet);
                    if (ooiSnippet.getPrimaryImage() != null && image != null && !image.equals(ooiSnippet.getPrimaryImage())) {
                        ImageHelper.loadSnippetMediumSquareWith(glideRequests, ooiSnippet, ooiSnippet.getPrimaryImage(), false)
                                .transform(new ImageHelper.BlurTransformation(getContext()))
                                .into(new SimpleTarget<Drawable>() {
                                    @Override
                                    public void onResourceReady(@NonNull final Drawable drawable,
                                                  @Nullable final Transition<? super Drawable> transition) {
                                        final int baseColor = ContextCompat.getColor(OoiSnippetView.this.getContext(),
                                                com.zendelix.navigation.R.color.oa_white);
                                        // Draws white at alpha 85 of 255, about one third, over
                                        // the blurred image with SRC_OVER, which lightens it
                                        // behind the challenge image.
                                        drawable.setColorFilter(Color.argb(85, Color.red(baseColor),
                                                        Color.green(baseColor),
                                                        Color.blue(baseColor)),
                                                PorterDuff.Mode.SRC_OVER);
                                        imageView.setBackground(drawable);
                                    }
                                });
                    } else {
                        // The flat gray background is used when there is no separate primary image
                        // to blur, and in all modes other than 13 and 14.
                        imageView.setBackgroundColor(ContextCompat.getColor(getContext(), de.alpstein.alpregio.HistorischesWeserbergland.R.color.oa_gray_f1));
                    }
                } else {
                    imageView.setBackgroundColor(ContextCompat.getColor(getContext(), de.alpstein.alpregio.HistorischesWeserbergland.R.color.oa_gray_f1));
                }
            } else if (ooiSnippet.getType() == OoiType.BASKET) {
                // Baskets are cropped, get no background change and no placeholder or error image.
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else {
                // Every remaining type is cropped over a gray background; the placeholders below
                // are added only when a request exists.
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setBackgroundColor(ContextCompat.getColor(getContext(), de.alpstein.alpregio.HistorischesWeserbergland.R.color.oa_gray_background));

                if (imageRequest != null) {
                    if (ooiSnippet.getType() == OoiType.POI) {
                        imageRequest = imageRequest.placeholder(de.alpstein.alpregio.HistorischesWeserbergland.R.drawable.ic_pin_snippet_fg_48dp)
                                .error(de.alpstein.alpregio.HistorischesWeserbergland.R.drawable.ic_pin_snippet_fg_48dp)
                                .transition(DrawableTransitionOptions.withCrossFade());
                    } else if (ooiSnippet.getType() == OoiType.ACCESSIBILITY_REPORT) {
                        imageRequest = imageRequest.placeholder(de.alpstein.alpregio.HistorischesWeserbergland.R.drawable.ic_info_snippet_fg_48dp)
                                .error(de.alpstein.alpregio.HistorischesWeserbergland.R.drawable.ic_info_snippet_fg_48dp)
                                .transition(DrawableTransitionOptions.withCrossFade());
                    } else if ((mode == 14) && (ooiSnippet.getType() == OoiType.TRACK ||
                            (ooiSnippet.getType() == OoiType.TOUR && ooiSnippet.getPrimaryImage() == null))) {
                        StaticMapImage staticMapImage = StaticMapImage.builder(ooiSnippet.getId())
                                .maintainAspect(StaticMapModule.Size.M_LARGE.getWidth(),
                                        StaticMapModule.Size.M_LARGE.getHeight())
                                .build();
                        imageRequest = glideRequests.load(staticMapImage);
                    } else if (ooiSnippet.getType() == OoiType.COMMENT) {
                        CommentSnippet commentSnippet = (CommentSnippet) ooiSnippet;
                        // A comment attached to another object is reloaded as a small square
                        // without a placeholder. In modes 13 and 14 this replaces the medium
                        // square picked above; without a target it keeps the earlier request and
                        // gets the image placeholder.
                        if (commentSnippet.getFor() != null) {
                            imageRequest = ImageHelper.loadSnippetSmallSquare(glideRequests, ooiSnippet);
                        } else {
                            imageRequest = imageRequest.placeholder(de.alpstein.alpregio.HistorischesWeserbergland.R.drawable.ic_image_snippet_fg_48dp)
                                    .error(de.alpstein.alpregio.HistorischesWeserbergland.R.drawable.ic_image_snippet_fg_48dp)
                                    .transition(DrawableTransitionOptions.withCrossFade());
                        }
                    } else if (ooiSnippet.getType() == OoiType.OTHER) {
                        OtherSnippet otherSnippet = (OtherSnippet) ooiSnippet;
                        OtherSnippetData otherSnippetData = otherSnippet.getData();
                        // Only these four OTHER data types get the pin placeholder; any other
                        // OTHER snippet keeps its request unchanged.
                        if (otherSnippetData != null && (otherSnippetData.getType() == OtherSnippetData.Type.LOCATION ||
                                otherSnippetData.getType() == OtherSnippetData.Type.SEGMENT_POINT ||
                                otherSnippetData.getType() == OtherSnippetData.Type.SEGMENT ||
                                otherSnippetData.getType() == OtherSnippetData.Type.WAYPOINT)) {
                            imageRequest = imageRequest.placeholder(de.alpstein.alpregio.HistorischesWeserbergland.R.drawable.ic_pin_snippet_fg_48dp)
                                    .error(de.alpstein.alpregio.HistorischesWeserbergland.R.drawable.ic_pin_snippet_fg_48dp)
                                    .transition(DrawableTransitionOptions.withCrossFade());
                        }
                    } else {
                        imageRequest = imageRequest.placeholder(de.alpstein.alpregio.HistorischesWeserbergland.R.drawable.ic_image_snippet_fg_48dp)
                                .error(de.alpstein.alpregio.HistorischesWeserbergland.R.drawable.ic_image_snippet_fg_48dp)
                                .transition(DrawableTransitionOptions.withCrossFade());
                    }
                }
            }

            if (imageRequest != null) {
                // On API level 29 (Q) and later in night mode, organization images are kept out of
                // forced dark rendering and shown on white; setForceDarkAllowed exists only from
                // that level.
                if (ooiSnippet.getType() == OoiType.ORGANIZATION && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (LayoutHelper.isNightMode(getContext())) {
                        imageView.setForceDarkAllowed(false);
                        imageView.setBackgroundColor(getContext().getColor(com.zendelix.navigation.R.color.oa_white));
                    }
                }
                // The final load happens only here, after every change to the request above has
                // been made.
                imageRequest.into(imageView);
            }
        }

        if (categoryImage != null) {
            GlideRequest<Drawable> request = null;

            // Waypoints need a waypoint object to take this branch; otherwise the checks fall
            // through to the SEGMENT and general branches below.
            if (OoiUtilsKt.isOtherOfType(ooiSnippet, OtherSnippetData.Type.WAYPOINT) &&
                    ((WaypointSnippetData) ((OtherSnippet) ooiSnippet).getData()).getWaypoint() != null) {

                WaypointSnippetData waypointData = (WaypointSnippetData) ((OtherSnippet) ooiSnippet).getData();

                if (waypointData != null &&
                        waypointData.getWaypoint() != null &&
                        waypointData.getWaypoint().getIcon() != null) {
                    // The icon gets a category placeholder transition name and a black background,
                    // and the white color is passed to the waypoint icon loader as a color string.
                    ViewCompat.setTransitionName(categoryImage, SharedElementTransitions.getCategoryPlaceholder(ooiSnippet));
                    categoryImage.setVisibility(VISIBLE);
                    categoryImage.setBackgroundColor(ContextCompat.getColor(getContext(), com.zendelix.navigation.R.color.oa_black));
                    request = glideRequests
                            .load(WaypointIconLoaderFactory.OAWaypointIcon.builder()
                                    .from(waypointData.getWaypoint())
                                    .color(ColorUtils.toColorString(
                                            ContextCompat.getColor(getContext(), com.zendelix.navigation.R.color.oa_white))).build())
                            .priority(Priority.LOW);
                } else {
                    categoryImage.setVisibility(View.GONE);
                    ViewCompat.setTransitionName(categoryImage, null);
                }
            } else if (OoiUtilsKt.isOtherOfType(ooiSnippet, OtherSnippetData.Type.SEGMENT)) {
                SegmentSnippetData segmentSnippetData = (SegmentSnippetData) ((OtherSnippet) ooiSnippet).getData();
                if (segmentSnippetData != null && segmentSnippetData.getWaypointIconName() != null) {

                    ViewCompat.setTransitionName(categoryImage, SharedElementTransitions.getCategoryPlaceholder(ooiSnippet));
                    categoryImage.setVisibility(VISIBLE);
                    categoryImage.setBackgroundColor(ContextCompat.getColor(getContext(), com.zendelix.navigation.R.color.oa_black));
                    request = glideRequests
                            .load(WaypointIconLoaderFactory.OAWaypointIcon.builder()
                                    .iconName(segmentSnippetData.getWaypointIconName()
                                    )
                                    .color(ColorUtils.toColorString(
                                            ContextCompat.getColor(getContext(), com.zendelix.navigation.R.color.oa_white))).build())
                            .priority(Priority.LOW);
                } else {
                    // Hiding the icon also clears the transition name, so a hidden view is never
                    // matched by a shared-element transition.
                    categoryImage.setVisibility(View.GONE);
                    ViewCompat.setTransitionName(categoryImage, null);
                }
            } else if (ooiSnippet.getType() == OoiType.OTHER && ooiSnippet instanceof OtherSnippet
                    && ((OtherSnippet) ooiSnippet).getData() != null
                    && ((OtherSnippet) ooiSnippet).getData().getType() == OtherSnippetData.Type.OFFLINE_MAP) {
                // The icon is shown whenever an offline map is present, and its source depends on
                // whether the related object has a category icon.
                OfflineMapSnippetData offlineMap = (OfflineMapSnippetData) ((OtherSnippet) ooiSnippet).getData();
                if (offlineMap != null && offlineMap.getOfflineMap() != null) {
                    ViewCompat.setTransitionName(categoryImage, SharedElementTransitions.getCategoryPlaceholder(ooiSnippet));
                    categoryImage.setVisibility(VISIBLE);
                    if (offlineMap.getOfflineMap().getRelatedObject() != null &&
                            offlineMap.getOfflineMap().getRelatedObject().getCategory() != null &&
                            offlineMap.getOfflineMap().getRelatedObject().getCategory().getIcon() != null) {
                        Icon icon = offlineMap.getOfflineMap().getRelatedObject().getCategory().getIcon();
                        // The related object's category icon is loaded, and its color, when set,
                        // is parsed into the background.
                        request = glideRequests.load(OAImage.builder(icon.getId()).build())
                                .priority(Priority.LOW);

                        String iconColor = icon.getColor();
                        if (iconColor != null) {
                            categoryImage.setBackgroundColor(ColorUtils.parseColor(iconColor));
                        }
                    } else {
                        // Without a category icon, a fixed map drawable on dark gray is used.
                        // request stays null, so no Glide load later replaces this resource.
                        categoryImage.setImageResource(de.alpstein.alpregio.HistorischesWeserbergland.R.drawable.ic_map_white_24dp);
                        categoryImage.setBackgroundColor(ContextCompat.getColor(getContext(), de.alpstein.alpregio.HistorischesWeserbergland.R.color.oa_gray_27));
                    }
                }
            } else {
                // The snippet's own category icon is the default; a guide with a guide category
                // uses that category's icon instead.
                Icon icon = ooiSnippet.getCategory() != null ? ooiSnippet.getCategory().getIcon() : null;
                if (ooiSnippet.getType() == OoiType.GUIDE && ((GuideSnippet) ooiSnippet).getGuideCategory() != null) {
                    icon = ((GuideSnippet) ooiSnippet).getGuideCategory().getIcon();
                } else if (ooiSnippet.getType() == OoiType.TEAM_ACTIVITY && ooiSnippet instanceof TeamActivitySnippet) {
                    TeamActivitySnippet teamActivity = (TeamActivitySnippet) ooiSnippet;
                    // For a team activity with an activity set, the icon comes from the snippet's
                    // category; this gives the same result as the default above.
                    if (teamActivity.getActivity() != null) {
                        // The activity is named by its id; the category icon stands for it.
                        icon = teamActivity.getCategory() != null ? teamActivity.getCategory().getIcon() : null;
                    }
                }
                // The icon is shown only for types allowed by showsCategoryIcon and when the icon
                // has an id; otherwise it is hidden and its transition name cleared.
                if (showsCategoryIcon(ooiSnippet) && icon != null && icon.getId() != null) {
                    ViewCompat.setTransitionName(categoryImage, SharedElementTransitions.getCategoryPlaceholder(ooiSnippet));
                    categoryImage.setVisibility(VISIBLE);
                    request = glideRequests.load(OAImage.builder(icon.getId()).build())
                            .priority(Priority.LOW);
                    String iconColor = icon.getColor();
                    if (iconColor != null) {
                        categoryImage.setBackgroundColor(ColorUtils.parseColor(iconColor));
                    }
                } else {
                    categoryImage.setVisibility(View.GONE);
                    ViewCompat.setTransitionName(categoryImage, null);
                }
            }

            // Only the branches that set request load through Glide; the offline map fallback has
            // already set a drawable directly.
            if (request != null) {
                request.into(categoryImage);
            }
        }

        if (sourceText != null && sourceImage != null) {

            // The source comes from the snippet meta unless the buddy beacon branch below replaces
            // it.
            Source source = null;

            if (ooiSnippet.getMeta() != null) {
                source = ooiSnippet.getMeta().getSource();
            }

            // Buddy beacons take their source from the buddy's meta inside the beacon message, not
            // from the snippet meta.
            if (OoiUtilsKt.isOtherOfType(ooiSnippet, OtherSnippetData.Type.BUDDY_BEACON)) {
                OtherSnippet otherSnippet = (OtherSnippet) ooiSnippet;
                PelvaNixSnippetData pelvaNixSnippetData = (PelvaNixSnippetData) otherSnippet.getData();
                source = pelvaNixSnippetData.getPelvaNix().getMessage().getBuddy().getMeta().getSource();
            }

            // A missing source, a missing name or a CHALLENGE type clears the text and hides the
            // favicon, so a reused view does not keep the previous snippet's source.
            if (source != null && source.getName() != null && showsSourceName(ooiSnippet)) {
                sourceText.setText(source.getName());

                String favicon = source.getFavicon() != null ? source.getFavicon() : null;

                if (favicon != null) {
                    sourceImage.setVisibility(VISIBLE);
                    // The favicon is requested with alpha kept, at low priority, straight into the
                    // source icon view.
                    glideRequests.load(OAImage.builder(favicon).alpha(true).build())
                            .priority(Priority.LOW)
                            .into(sourceImage);
                } else {
                    sourceImage.setVisibility(View.GONE);
                }
            } else {
                sourceImage.setVisibility(View.GONE);
                sourceText.setText("");
            }
        }

        if (crownIcon != null) {
            // The crown is shown or hidden on every render, so it never carries over from the
            // previous snippet.
            crownIcon.setVisibility(OoiUtilsKt.isClassifiedPoi(ooiSnippet) ? VISIBLE : GONE);
        }

        // The audio guide needs all of these: the flag passed at construction, the
        // dradezo__enabled resource, a supported type, a detailed object and audio guide
        // images.
        if (dradeZoEnabled &&
                getResources().getBoolean(com.zendelix.navigation.R.bool.dradezo__enabled) &&
                DradeZoExtensionsKtKt.isSupportedOoiType(ooiSnippet) &&
                ooiSnippet instanceof OoiDetailed) {
            // Only detailed objects that have audio guide images reach the controller; the other
            // conditions are checked above.
            OoiDetailed ooiDetailed = (OoiDetailed) ooiSnippet;
            if (DradeZoExtensionsKtKt.hasDradeZoImages(ooiDetailed)) {
                // The controller is created on the first qualifying render. If the layout has no
                // audio_guide_content it stays null and creation is tried again on later
                // qualifying renders.
                if (dradeZoController == null) {
                    createDradeZo(getContext());
                }
                if (dradeZoController != null) {
                    dradeZoController.showOoiDetailed(ooiDetailed);
                }
            }
        }

        // Only views built without a type in modes 1, 2, 5, 9 or 14 get here with no holder. For
        // example, new OoiSnippetView(context, 2) rendering a HUT snippet inflates the hut layout
        // and HutViewHolder now. Later renders reuse that holder even for snippets of another
        // type.
        if (contentHolder == null) {
            inflateContent(getContext(), ooiSnippet.getType());
        }
        if (contentHolder != null) {
            // The holder binds the type-specific fields last, after the shared views above have
            // been filled.
            contentHolder.render(oa, glideRequests, textFormatter, ooiSnippet);
        }
    }

    /**
     * This does nothing while contentHolder is null, so for views that get their holder in render
     * it only works after the first render.
     */
    public void setOfflineDownloadState(DownloadState state) {
        if (contentHolder != null) {
            contentHolder.bindOffline(state);
        }
    }

    /**
     * Like the offline state, the listener is lost if it is set before a holder exists, because no
     * copy is kept here.
     */
    public void setActionListener(SnippetActionListener actionListener) {
        if (contentHolder != null) {
            contentHolder.setActionListener(actionListener);
        }
    }

    /**
     * Forwards the debug id flag to the current holder, and does nothing while there is none.
     */
    public void setDebugShowIds(boolean isEnabled) {
        if (contentHolder != null) {
            contentHolder.setShowId(isEnabled);
        }
    }

    /**
     * Leaves out nine types: users, organizations, avalanche reports, baskets and the five winter
     * track types. render checks it only in its general category branch, so waypoints, segments
     * and offline maps do not depend on it.
     */
    public final boolean showsCategoryIcon(OoiSnippet ooiSnippet) {
        return ooiSnippet.getType() != OoiType.USER &&
                ooiSnippet.getType() != OoiType.ORGANIZATION &&
                ooiSnippet.getType() != OoiType.AVALANCHE_REPORT &&
                ooiSnippet.getType() != OoiType.BASKET &&
                ooiSnippet.getType() != OoiType.SKI_RUN &&
                ooiSnippet.getType() != OoiType.CROSS_COUNTRY_SKI_RUN &&
                ooiSnippet.getType() != OoiType.SLEDGING_TRACK &&
                ooiSnippet.getType() != OoiType.SNOW_SHOEING_TRACK &&
                ooiSnippet.getType() != OoiType.WINTER_HIKING_TRACK;
    }

    /**
     * Only CHALLENGE snippets hide the source name; render then clears the text and hides the
     * favicon.
     */
    public final boolean showsSourceName(OoiSnippet ooiSnippet) {
        return ooiSnippet.getType() != OoiType.CHALLENGE;
    }
}
