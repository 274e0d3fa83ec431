/*
 * Holds the fixed content of an empty-list placeholder and builds its view: an image, a message,
 * an HTML hint, a button label with its menu action, an ad flag and an image background. Instances
 * are made with the nested Builder, copied back into a builder with toBuilder, and passed between
 * components as a Parcelable. createView inflates the placeholder layout and fills, hides or
 * collapses each part according to the model's fields. When the button is shown, a click resets
 * the host's navigation and then selects the configured main menu entry.
 */
package app.quadelia;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendelix.showcase.framework.AdMobBanners;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.views.AdMobView;

import de.alpstein.alpregio.HistorischesWeserbergland.R;

import app.snippet.TextViewHelper;

import app.menu.MainMenuType;

public class EmptyStateModel implements Parcelable {

    /**
     * Drawable resource id for the main image. A value of 0 means no image, and createView then
     * collapses the image view.
     */
    private final int imageRes;
    private final String text;
    private final String hint;
    private final String buttonText;
    private final boolean showAd;
    private final MainMenuType action;
    /**
     * Background drawable for the frame around the image. A value of 0 leaves the background that
     * the layout sets.
     */
    private final int backgroundRes;

    private EmptyStateModel(Builder builder) {
        imageRes = builder.imageRes;
        text = builder.text;
        hint = builder.hint;
        buttonText = builder.buttonText;
        action = builder.action;
        showAd = builder.showAd;
        backgroundRes = builder.backgroundRes;
    }

    public static final class Builder {

        /**
         * Zero is the "not set" value for both resource ids, and createView checks them against 0.
         */
        private int imageRes = 0;
        private String text;
        private String hint;
        private String buttonText;
        private MainMenuType action;
        /**
         * Ads are on unless they are turned off, so an untouched builder yields a model that
         * requests the ad.
         */
        private boolean showAd = true;
        private int backgroundRes = 0;

        public Builder() {
        }

        /**
         * Copies all seven fields. Edits made on this builder leave the source model untouched,
         * because the model's fields are final.
         */
        public Builder(EmptyStateModel emptyStateModel) {
            this.imageRes = emptyStateModel.imageRes;
            this.text = emptyStateModel.text;
            this.hint = emptyStateModel.hint;
            this.buttonText = emptyStateModel.buttonText;
            this.action = emptyStateModel.action;
            this.showAd = emptyStateModel.showAd;
            this.backgroundRes = emptyStateModel.backgroundRes;
        }

        public Builder setImageRes(int imageRes) {
            this.imageRes = imageRes;
            return this;
        }

        public Builder setText(String text) {
            this.text = text;
            return this;
        }

        public Builder setHint(String hint) {
            this.hint = hint;
            return this;
        }

        public Builder setButtonText(String buttonText) {
            this.buttonText = buttonText;
            return this;
        }

        public Builder setAction(MainMenuType action) {
            this.action = action;
            return this;
        }

        public Builder setShowAd(boolean showAd) {
            this.showAd = showAd;
            return this;
        }

        public Builder setBackgroundRes(int backgroundRes) {
            this.backgroundRes = backgroundRes;
            return this;
        }

        /**
         * No field is required. A model built with nothing set shows only the ad: its text turns
         * invisible, and the image, hint and button collapse.
         */
        public EmptyStateModel build() {
            return new EmptyStateModel(this);
        }
    }

    public static View createView(BaseFragment fragment, EmptyStateModel emptyStateModel, ViewGroup container) {
        // attachToRoot is false, so the caller adds the returned view itself, while container
        // still supplies the layout parameters.
        View view = LayoutInflater.from(fragment.getContext()).inflate(R.layout.view_ooi_snippets_fragment_empty, container, false);
        TextView text = view.findViewById(R.id.empty_view_text);
        FrameLayout imageBackground = view.findViewById(R.id.empty_view_image_background);
        ImageView image = view.findViewById(R.id.empty_view_image);
        TextView hint = view.findViewById(R.id.empty_view_text_hint);
        Button button = view.findViewById(R.id.empty_view_button);

        // The ad is only requested through the consent helper. When showAd is false, the ad view
        // is left as the layout defines it.
        if (emptyStateModel.isShowAd()) {
            AdMobView adMobView = view.findViewById(R.id.ad_view);
            AdMobBanners.showAdAfterConsent(fragment, adMobView);
        }

        if (emptyStateModel.getText() != null) {
            text.setText(emptyStateModel.getText());
        } else {
            // INVISIBLE keeps the text's space in the layout, while the image, hint and button
            // below collapse with GONE.
            text.setVisibility(View.INVISIBLE);
        }

        if (emptyStateModel.getBackgroundRes() != 0) {
            imageBackground.setBackground(androidx.core.content.ContextCompat.getDrawable(fragment.requireContext(), emptyStateModel.getBackgroundRes()));
        }

        if (emptyStateModel.getImageRes() != 0) {
            image.setImageResource(emptyStateModel.getImageRes());
        } else {
            image.setVisibility(View.GONE);
        }

        if (emptyStateModel.getHint() != null) {
            // The hint is treated as HTML. If the helper returns false, the hint view is hidden as
            // if no hint were set.
            if (!TextViewHelper.setPlainTextFromHtml(hint, emptyStateModel.getHint())) {
                hint.setVisibility(View.GONE);
            }
        } else {
            hint.setVisibility(View.GONE);
        }

        // The button needs both a label and an action. For example, a label with a null action
        // hides the button.
        if (emptyStateModel.getButtonText() != null && emptyStateModel.getAction() != null) {
            MainMenuType action = emptyStateModel.getAction();
            button.setText(emptyStateModel.getButtonText());
            button.setOnClickListener(v -> performAction(fragment, action, v));
        } else {
            button.setVisibility(View.GONE);
        }

        return view;
    }

    private static void performAction(BaseFragment fragment, MainMenuType action, View v) {
        // Navigation is reset first, so the menu selection happens on the reset state. Swapping
        // the two calls would reset after the switch.
        fragment.getDelegate().resetNavigation();
        fragment.getDelegate().selectMainMenu(action);
    }

    public MainMenuType getAction() {
        return action;
    }

    public String getButtonText() {
        return buttonText;
    }

    public int getBackgroundRes() {
        return backgroundRes;
    }

    public int getImageRes() {
        return imageRes;
    }

    public String getText() {
        return text;
    }

    public String getHint() {
        return hint;
    }

    public boolean isShowAd() {
        return showAd;
    }

    /**
     * Returns a builder prefilled with this model's values, for deriving a variant that differs in
     * a few fields.
     */
    public Builder toBuilder() {
        return new Builder(this);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds only ints, strings and a byte, and no file
        // descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is int, four strings, byte, int. The Parcel constructor must read in
        // exactly this order; otherwise fields shift, for example the hint would land in text.
        dest.writeInt(imageRes);
        dest.writeString(text);
        dest.writeString(hint);
        dest.writeString(buttonText);

        // The action is stored as its raw string value, and a null action is written as a null
        // string.
        String actionValue = action != null ? action.getRawValue() : null;
        dest.writeString(actionValue);

        // showAd travels as the byte 1 or 0.
        dest.writeByte((byte) (showAd ? 1 : 0));
        dest.writeInt(backgroundRes);
    }

    private EmptyStateModel(Parcel in) {
        imageRes = in.readInt();
        text = in.readString();
        hint = in.readString();
        buttonText = in.readString();

        String actionValue = in.readString();
        // The stored string goes back through fromRawValue, including when a null was written.
        action = MainMenuType.fromRawValue(actionValue);

        showAd = in.readByte() != 0;
        backgroundRes = in.readInt();
    }

    /**
     * Android uses this to recreate models from a parcel, and it delegates to the private Parcel
     * constructor.
     */
    public static final Creator<EmptyStateModel> CREATOR = new Creator<EmptyStateModel>() {
        @Override
        public EmptyStateModel createFromParcel(Parcel in) {
            return new EmptyStateModel(in);
        }

        @Override
        public EmptyStateModel[] newArray(int size) {
            return new EmptyStateModel[size];
        }
    };
}
