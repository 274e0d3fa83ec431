/*
 * Base for the type-specific content of a contribution entry. The constructor looks up an image
 * strip in the given group (three image views and a count label) and wires each image to report a
 * fixed index 0, 1 or 2. bind stores the date formatter and image loader, fills the strip from the
 * item's images, and then calls item.apply(this) so the handle overload for the item's concrete
 * type runs. Every overload here does nothing, so subclasses override only the types they display.
 * getSharedElements reports the visible images that carry a transition name.
 */
package app.comment.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;

import app.gallery.ImageHelper;
import app.quadelia.BindableViewHolder;

import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAImage;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.objects.ooi.verbose.AccessibilityReport;
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport;
import com.zendelix.sdk.objects.ooi.verbose.Basket;
import com.zendelix.sdk.objects.ooi.verbose.Challenge;
import com.zendelix.sdk.objects.ooi.verbose.Comment;
import com.zendelix.sdk.objects.ooi.verbose.Condition;
import com.zendelix.sdk.objects.ooi.verbose.CrossCountrySkiRun;
import com.zendelix.sdk.objects.ooi.verbose.CustomPage;
import com.zendelix.sdk.objects.ooi.verbose.Document;
import com.zendelix.sdk.objects.ooi.verbose.Event;
import com.zendelix.sdk.objects.ooi.verbose.Facility;
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy;
import com.zendelix.sdk.objects.ooi.verbose.Guide;
import com.zendelix.sdk.objects.ooi.verbose.Hut;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.objects.ooi.verbose.KnowledgePage;
import com.zendelix.sdk.objects.ooi.verbose.LandingPage;
import com.zendelix.sdk.objects.ooi.verbose.Literature;
import com.zendelix.sdk.objects.ooi.verbose.Lodging;
import com.zendelix.sdk.objects.ooi.verbose.MountainLift;
import com.zendelix.sdk.objects.ooi.verbose.Offer;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedAction;
import com.zendelix.sdk.objects.ooi.verbose.Organization;
import com.zendelix.sdk.objects.ooi.verbose.Poi;
import com.zendelix.sdk.objects.ooi.verbose.Region;
import com.zendelix.sdk.objects.ooi.verbose.SkiResort;
import com.zendelix.sdk.objects.ooi.verbose.SkiRun;
import com.zendelix.sdk.objects.ooi.verbose.SledgingTrack;
import com.zendelix.sdk.objects.ooi.verbose.SnowShoeingTrack;
import com.zendelix.sdk.objects.ooi.verbose.SocialGroup;
import com.zendelix.sdk.objects.ooi.verbose.Story;
import com.zendelix.sdk.objects.ooi.verbose.Task;
import com.zendelix.sdk.objects.ooi.verbose.TeamActivity;
import com.zendelix.sdk.objects.ooi.verbose.Tour;
import com.zendelix.sdk.objects.ooi.verbose.Track;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.sdk.objects.ooi.verbose.Webcam;
import com.zendelix.sdk.objects.ooi.verbose.WinterHikingTrack;

import de.alpstein.alpregio.HistorischesWeserbergland.R;

import formatting.DateFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import text.LocaleHolder;
import formatting.TextFormatter;

import comments.SharedElementTransitions;

/**
 * Base holder for the type specific content of a contribution list item; shows up to three images.
 */
public abstract class DetailedContentHolder implements BindableViewHolder, OoiDetailedAction, SharedElementTransitions.SharedElementProvider {

    // region implementation
    @Nullable
    public GlideRequests glideRequests;
    /**
     * Assigned at the start of each bind, before the handle methods run, so subclasses can use it
     * inside handle.
     */
    @Nullable
    public DateFormatter dateFormatter;

    /**
     * Both listeners are set by the owning item view after each bind; a null listener ignores the
     * event.
     */
    @Nullable
    public ContributionItemView.AuthorClickListener authorClickListener;
    @Nullable
    public ContributionItemView.ImageClickListener imageClickListener;

    /**
     * Any of these views may be absent from the inflated layout. bind fills the strip only when
     * all five are found.
     */
    @Nullable
    public final ViewGroup imagesLayout;
    @Nullable
    public final ImageView imageOne;
    @Nullable
    public final ImageView imageTwo;
    @Nullable
    public final ImageView imageThree;
    @Nullable
    public final TextView imageCountView;
    // endregion implementation

    public DetailedContentHolder(@NonNull ViewGroup viewGroup) {
        // Missing ids simply give null fields, and the null checks below then skip wiring the
        // missing images.
        imagesLayout = viewGroup.findViewById(R.id.layout_images);
        imageOne = viewGroup.findViewById(R.id.image_one);
        imageTwo = viewGroup.findViewById(R.id.image_two);
        imageThree = viewGroup.findViewById(R.id.image_three);
        imageCountView = viewGroup.findViewById(R.id.text_image_count);

        // Each image is bound to one index. bind fills image view N from element N of the item's
        // images, so the index reported matches the list position.
        if (imageOne != null) {
            imageOne.setOnClickListener(this::onImageOneClick);
        }
        if (imageTwo != null) {
            imageTwo.setOnClickListener(this::onImageTwoClick);
        }
        if (imageThree != null) {
            imageThree.setOnClickListener(this::onImageThreeClick);
        }
    }

    /**
     * The args are ignored. Hidden images are skipped even if a name from an earlier bind remains,
     * and the order is always one, two, three.
     */
    @Override
    public List<Pair<View, String>> getSharedElements(Object... args) {
        String imageOneTransitionName = null;
        String imageTwoTransitionName = null;
        String imageThreeTransitionName = null;
        List<Pair<View, String>> viewTransitionPairs = new ArrayList<>();

        // Both the visibility check and the name check must pass before the first image is added.
        if (imageOne != null && imageOne.getVisibility() == View.VISIBLE) {
            imageOneTransitionName = ViewCompat.getTransitionName(imageOne);
        }
        if (imageOneTransitionName != null) {
            viewTransitionPairs.add(new Pair<>(imageOne, imageOneTransitionName));
        }

        // The same two checks decide whether the second image is added.
        if (imageTwo != null && imageTwo.getVisibility() == View.VISIBLE) {
            imageTwoTransitionName = ViewCompat.getTransitionName(imageTwo);
        }
        if (imageTwoTransitionName != null) {
            viewTransitionPairs.add(new Pair<>(imageTwo, imageTwoTransitionName));
        }

        // The same two checks decide whether the third image is added.
        if (imageThree != null && imageThree.getVisibility() == View.VISIBLE) {
            imageThreeTransitionName = ViewCompat.getTransitionName(imageThree);
        }
        if (imageThreeTransitionName != null) {
            viewTransitionPairs.add(new Pair<>(imageThree, imageThreeTransitionName));
        }
        return viewTransitionPairs;
    }

    // region Page
    @Override
    public void bind(@NonNull OAX oa,
                     @NonNull GlideRequests glideRequests,
                     @NonNull TextFormatter textFormatter,
                     @NonNull OoiDetailed item) {
        // Taken from the formatter passed to each bind rather than kept from the constructor.
        this.dateFormatter = textFormatter.getDateFormatter();
        this.glideRequests = glideRequests;

        // If any of the five views is missing, the strip is left untouched and only the handler
        // dispatch below runs.
        if (imagesLayout != null
                && imageOne != null
                && imageTwo != null
                && imageThree != null
                && imageCountView != null) {
            // An empty image list hides the whole strip, so the per-image visibilities are not
            // touched.
            if (item.getImages().isEmpty()) {
                imagesLayout.setVisibility(View.GONE);
            } else {
                imagesLayout.setVisibility(View.VISIBLE);

                // first image
                imageOne.setVisibility(View.VISIBLE);
                Image imageOneData = item.getImages().get(0);
                // The name comes from the image data with a null first argument, not from the item
                // id as the author image's does.
                String imageOneTransitionName = SharedElementTransitions.createTransitionName(null, imageOneData);
                // The name is set before loading so getSharedElements can report this view for
                // the shared element transition.
                ViewCompat.setTransitionName(imageOne, imageOneTransitionName);
                // Loads a medium square version, with the same snippet icon as placeholder and on
                // error.
                this.glideRequests.load(OAImage.builder(imageOneData.getId()).mediumSquare().build())
                        .placeholder(R.drawable.ic_image_snippet_fg_48dp)
                        .error(R.drawable.ic_image_snippet_fg_48dp)
                        .into(imageOne);

                // second image
                if (item.getImages().size() > 1) {
                    imageTwo.setVisibility(View.VISIBLE);
                    // The same steps as for the first image, applied to the element at index 1.
                    Image imageTwoData = item.getImages().get(1);
                    String imageTwoTransitionName = SharedElementTransitions.createTransitionName(null, imageTwoData);
                    ViewCompat.setTransitionName(imageTwo, imageTwoTransitionName);
                    this.glideRequests.load(OAImage.builder(imageTwoData.getId()).mediumSquare().build())
                            .placeholder(R.drawable.ic_image_snippet_fg_48dp)
                            .error(R.drawable.ic_image_snippet_fg_48dp)
                            .into(imageTwo);
                } else {
                    // GONE for single-image items, so a reused view does not keep a stale second
                    // image.
                    imageTwo.setVisibility(View.GONE);
                }

                // third image
                if (item.getImages().size() > 2) {
                    imageThree.setVisibility(View.VISIBLE);
                    // The same steps as for the first image, applied to the element at index 2.
                    Image imageThreeData = item.getImages().get(2);
                    String imageThreeTransitionName = SharedElementTransitions.createTransitionName(null, imageThreeData);
                    ViewCompat.setTransitionName(imageThree, imageThreeTransitionName);
                    this.glideRequests.load(OAImage.builder(imageThreeData.getId()).mediumSquare().build())
                            .placeholder(R.drawable.ic_image_snippet_fg_48dp)
                            .error(R.drawable.ic_image_snippet_fg_48dp)
                            .into(imageThree);
                } else {
                    // GONE when there are fewer than three images, clearing any earlier bind's
                    // third image.
                    imageThree.setVisibility(View.GONE);
                }

                // The count covers every image beyond the first two and is formatted for the
                // default locale into count_plus; for example, 5 images give 3.
                if (item.getImages().size() > 3) {
                    imageCountView.setVisibility(View.VISIBLE);
                    imageCountView.setText(TextFormatter.fromString(imageCountView.getContext(),
                            R.string.count_plus).withValue(LocaleHolder.getInstance().formatNumber(Locale.getDefault(),
                            item.getImages().size() - 2)).format());
                } else {
                    // With one to three images every image is shown, so the label is removed.
                    imageCountView.setVisibility(View.GONE);
                }
            }
        }

        // Finally call the object handler
        item.apply(this);
    }

    /**
     * Index 0 matches the first element of the item's images.
     */
    public final void onImageOneClick(View view) {
        if (imageClickListener != null) {
            imageClickListener.onImageClick(0);
        }
    }

    /**
     * Index 1 matches the second element.
     */
    public final void onImageTwoClick(View view) {
        if (imageClickListener != null) {
            imageClickListener.onImageClick(1);
        }
    }

    /**
     * Index 2 matches the third element.
     */
    public final void onImageThreeClick(View view) {
        if (imageClickListener != null) {
            imageClickListener.onImageClick(2);
        }
    }
    // endregion Page

    // region public
    public void setAuthorClickListener(@Nullable ContributionItemView.AuthorClickListener authorClickListener) {
        // Replaced on each bind by the owning item view with its forwarding method.
        this.authorClickListener = authorClickListener;
    }

    public void setImageClickListener(@Nullable ContributionItemView.ImageClickListener imageClickListener) {
        // Replaced on each bind by the owning item view with its forwarding method.
        this.imageClickListener = imageClickListener;
    }
    // endregion public

    // region OoiDetailedAction
    @Override
    public void handle(@NonNull AccessibilityReport accessibilityReport) {
        // no content
    }

    @Override
    public void handle(@NonNull AvalancheReport avalancheReport) {
        // no content
    }

    @Override
    public void handle(@NonNull Basket basket) {
        // no content
    }

    @Override
    public void handle(@NonNull Challenge challenge) {
        // no content
    }

    /**
     * CommentContentHolder overrides this overload and calls it through super before filling its
     * own views.
     */
    @Override
    public void handle(@NonNull Comment comment) {
        // no content
    }

    @Override
    public void handle(@NonNull Condition condition) {
        // no content
    }

    @Override
    public void handle(@NonNull CrossCountrySkiRun crossCountrySkiRun) {
        // no content
    }

    @Override
    public void handle(@NonNull CustomPage customPage) {
        // no content
    }

    @Override
    public void handle(@NonNull Document document) {
        // no content
    }

    @Override
    public void handle(@NonNull Event event) {
        // no content
    }

    @Override
    public void handle(@NonNull Facility facility) {
        // no content
    }

    @Override
    public void handle(@NonNull Gastronomy gastronomicalMeal) {
        // no content
    }

    @Override
    public void handle(@NonNull Guide guide) {
        // no content
    }

    @Override
    public void handle(@NonNull Hut hut) {
        // no content
    }

    @Override
    public void handle(@NonNull Image image) {
        // no content
    }

    @Override
    public void handle(@NonNull KnowledgePage knowledgePage) {
        // no content
    }

    @Override
    public void handle(@NonNull LandingPage landingPage) {
        // no content
    }

    @Override
    public void handle(@NonNull Literature literature) {
        // no content
    }

    @Override
    public void handle(@NonNull Lodging lodging) {
        // no content
    }

    @Override
    public void handle(@NonNull MountainLift mountainLift) {
        // no content
    }

    @Override
    public void handle(@NonNull Offer offer) {
        // no content
    }

    @Override
    public void handle(@NonNull Organization organization) {
        // no content
    }

    @Override
    public void handle(@NonNull Poi poi) {
        // no content
    }

    @Override
    public void handle(@NonNull Region region) {
        // no content
    }

    @Override
    public void handle(@NonNull SkiResort skiResort) {
        // no content
    }

    @Override
    public void handle(@NonNull SkiRun skiRun) {
        // no content
    }

    @Override
    public void handle(@NonNull SledgingTrack sledgingTrack) {
        // no content
    }

    @Override
    public void handle(@NonNull SnowShoeingTrack snowShoeingTrack) {
        // no content
    }

    @Override
    public void handle(@NonNull SocialGroup socialGroup) {
        // no content
    }

    @Override
    public void handle(@NonNull Story story) {
        // no content
    }

    @Override
    public void handle(@NonNull Task task) {
        // no content
    }

    @Override
    public void handle(@NonNull TeamActivity teamActivity) {
        // no content
    }

    @Override
    public void handle(@NonNull Tour tour) {
        // no content
    }

    @Override
    public void handle(@NonNull Track track) {
        // no content
    }

    @Override
    public void handle(@NonNull User user) {
        // no content
    }

    @Override
    public void handle(@NonNull Webcam webcam) {
        // no content
    }

    /**
     * Types without an override keep this empty behaviour, so their entry shows only the image
     * strip.
     */
    @Override
    public void handle(@NonNull WinterHikingTrack winterHikingTrack) {
        // no content
    }
    // endregion OoiDetailedAction
}
