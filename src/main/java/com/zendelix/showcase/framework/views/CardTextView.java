/*
 * A card holding a single-line TextView with an optional image at its start, which can be shown or
 * hidden instantly, by scaling, or by sliding down by its own height. The shown flag holds the
 * target state: setShownAnimated updates it first, and prepareAnimator, the clickable override and
 * state saving all read it. Clickability is tied to shown, so a hidden or hiding card never takes
 * taps. Text and image id are saved with instance state, but they are restored only while
 * textFromXml is still true, that is, while no setter has replaced what the constructor set.
 */
package com.zendelix.showcase.framework.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Px;
import androidx.annotation.StringRes;
import androidx.cardview.widget.CardView;

import de.alpstein.alpregio.HistorischesWeserbergland.R;

import androidx.core.content.res.ResourcesCompat;

import app.settings.StyleableAttrIds;

public class CardTextView extends CardView {

    public TextView textView;

    /**
     * The target visibility, not the current look. During an animated hide it is already false
     * while the card is still visible.
     */
    public boolean shown = false;

    /**
     * Each animating flag is set while its animation runs and cleared by its listener on end or
     * cancel; it stops a second animation of the same kind from starting.
     */
    public boolean hideAnimating = false;

    public boolean showAnimating = false;

    /**
     * True after construction and cleared by setText and setImageResource. onRestoreInstanceState
     * applies saved text and image only while it is true.
     */
    public boolean textFromXml = false;

    public int imageResId;

    public CardTextView(Context context) {
        super(context);

        initView(context, null);
    }

    public CardTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        View.inflate(getContext(), R.layout.view_card_text_view, this);

        textView = findViewById(R.id.card_text_view_text);
        textView.setSingleLine();

        // The initial shown state follows the visibility inflated from XML, and clickability
        // follows shown.
        shown = (getVisibility() == VISIBLE);
        setClickable(shown);

        TypedValue outValue = new TypedValue();
        getContext().getTheme().resolveAttribute(com.huawei.wearengine.R.attr.selectableItemBackground, outValue, true);
        setForeground(ResourcesCompat.getDrawable(getContext().getResources(), outValue.resourceId, getContext().getTheme()));

        if (attrs != null) {
            // Indices follow StyleableAttrIds.cardTextViewAttrs: 0 image, 1 drawable padding, 2
            // text, 3 text color, 4 max width. A zero value means unset, so the TextView's own
            // default stays.
            TypedArray ta = context.obtainStyledAttributes(attrs, StyleableAttrIds.cardTextViewAttrs);

            CharSequence text = ta.getText(2);

            if (text != null) {
                textView.setText(text);
            }

            int maxWidth = ta.getDimensionPixelSize(4, 0);

            if (maxWidth != 0) {
                textView.setMaxWidth(maxWidth);
            }

            int textColor = ta.getColor(3, 0);

            if (textColor != 0) {
                textView.setTextColor(textColor);
            }

            int imageRes = ta.getResourceId(0, 0);
            // setImageResource clears textFromXml; the assignment at the end of this method sets
            // it back to true.
            setImageResource(imageRes);

            int padding = ta.getDimensionPixelSize(1, 0);

            if (padding != 0) {
                textView.setCompoundDrawablePadding(padding);
            }

            ta.recycle();
        }

        textFromXml = true;
    }

    @NonNull
    public final ViewPropertyAnimator prepareAnimator(int anim) {
        // cancel stops any running animation and fires its listener, so the animating flags reset
        // before new start values are applied.
        ViewPropertyAnimator animator = animate();
        animator.cancel();

        // 1: scale animation, 2: translate in from the bottom
        switch (anim) {
        case 1:
            setTranslationY(0f);

            // shown already holds the new target: a show starts at scale 0 and grows to 1, while a
            // hide starts at 1 and shrinks to 0.
            setScaleY(shown ? 0f : 1f);
            setScaleX(shown ? 0f : 1f);

            animator.scaleY(shown ? 1f : 0f);
            animator.scaleX(shown ? 1f : 0f);

            break;
        case 2:
            setScaleX(1f);
            setScaleY(1f);

            // The distance is the measured height plus vertical padding, e.g. 120 + 8 + 8 = 136
            // px. A show slides up from 136 to 0, and a hide slides down from 0 to 136.
            int translation = getMeasuredHeight() + getPaddingTop() + getPaddingBottom();

            setTranslationY(shown ? translation : 0);
            animator.translationY(shown ? 0 : translation);

            break;
        }

        return animator;
    }

    public CharSequence getText() {
        return textView.getText();
    }

    public TextView getTextView() {
        return textView;
    }

    /**
     * Sets the visibility with the given animation type.
     *
     * @param animType 0 for no animation, 1 for a scale animation, 2 for a translate animation
     * @param visible  `true` for visible, `false` for invisible.
     */
    public void setShownAnimated(int animType, boolean visible) {
        // setClickable ANDs the request with the old shown, so this turns clicks off at once when
        // hiding but cannot turn them on yet when showing.
        setClickable(visible);

        // Asking for the current state returns here and leaves any running animation alone.
        if (shown == visible) {
            return;
        }

        shown = visible;

        if (animType == 0) {
            // Used here only to cancel. Type 0 matches no case, so no start values change. The
            // listener of an earlier animated show or hide is dropped: the view's animator keeps
            // it, and it would hide or show the card again when a later animation of it ends.
            prepareAnimator(animType).setListener(null);
            hideAnimating = false;
            showAnimating = false;
            setScaleY(1f);
            setScaleX(1f);
            setTranslationY(0);

            if (shown) {
                setScaleY(1f);
                setScaleX(1f);
                setTranslationY(0);

                setVisibility(View.VISIBLE);
            }
            else {
                setScaleY(0f);
                setScaleX(0f);
                // The instantly hidden card keeps both scale 0 and the downward offset;
                // prepareAnimator later resets whichever of the two its type does not animate.
                setTranslationY(getMeasuredHeight() + getPaddingTop() + getPaddingBottom());

                setVisibility(View.INVISIBLE);
            }
        }
        else {
            if (shown) {
                if (!showAnimating) {
                    showAnimating = true;
                    prepareAnimator(animType).setListener(new AnimatorListenerAdapter() {
                        @Override // public
                        public void onAnimationCancel(Animator animation) {
                            super.onAnimationCancel(animation);
                            showAnimating = false;
                        }

                        @Override // public
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            showAnimating = false;
                        }
                    }).start();
                }

                // Made visible at once so the show can be seen. This runs after prepareAnimator
                // has cancelled any running hide, so the card ends up visible.
                setVisibility(View.VISIBLE);
            }
            else {
                if (!hideAnimating) {
                    hideAnimating = true;

                    prepareAnimator(animType).setListener(new AnimatorListenerAdapter() {
                        @Override // public
                        public void onAnimationCancel(Animator animation) {
                            super.onAnimationCancel(animation);
                            hideAnimating = false;
                        }

                        @Override // public
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            hideAnimating = false;
                            // The card stays VISIBLE while the hide plays and becomes INVISIBLE
                            // only when it ends.
                            setVisibility(View.INVISIBLE);
                        }
                    }).start();
                }
            }
        }

        // Now that shown is updated, this enables clicks after a show, which the first call could
        // not.
        setClickable(shown);
    }

    @Override // public
    public void onRestoreInstanceState(Parcelable state) {
        // Any other state type, such as one saved by the superclass alone, goes straight to super.
        if (!(state instanceof CardTextSavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        CardTextSavedState savedState = (CardTextSavedState) state;

        // Saved text and image are applied only if no setter has replaced the constructor's
        // content since construction.
        if (textFromXml) {
            textView.setText(savedState.text);
            setImageResource(savedState.imageResId);
        }

        super.onRestoreInstanceState(savedState.getSuperState());
    }

    @Override // public
    public Parcelable onSaveInstanceState() {
        Parcelable parcelable = super.onSaveInstanceState();

        CardTextSavedState savedState = new CardTextSavedState(parcelable);
        // Stored as a String, so styling spans on the text are not kept.
        savedState.text = textView.getText().toString();
        savedState.imageResId = imageResId;

        return savedState;
    }

    @Override // public
    public void setClickable(boolean clickable) {
        // The card is clickable only when clickability is requested and shown is true; any call
        // while hidden leaves it unclickable.
        super.setClickable(clickable && shown);
    }

    /**
     * Sets the padding between the text and its compound drawable.
     *
     * @param padding The padding (in pixels).
     */
    public void setCompoundDrawablePadding(@Px int padding) {
        textView.setCompoundDrawablePadding(padding);
    }

    /**
     * Sets the padding around the text inside the card.
     *
     * @param left   The left padding (in pixels).
     * @param top    The top padding (in pixels).
     * @param right  The right padding (in pixels).
     * @param bottom The bottom padding (in pixels).
     */
    public void setTextPadding(@Px int left, @Px int top, @Px int right, @Px int bottom) {
        textView.setPadding(left, top, right, bottom);
    }

    public void setImageResource(@DrawableRes int resId) {
        textFromXml = false;

        this.imageResId = resId;

        // A zero id is recorded for saving, but the current compound drawables stay in place.
        if (resId != 0) {
            // The image goes on the right in right-to-left layouts and on the left otherwise,
            // which keeps it at the start of the text.
            if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, resId, 0);
            }
            else {
                textView.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
            }
        }
    }


    public void setText(@StringRes int resId) {
        textFromXml = false;
        textView.setText(resId);
    }

    public void setTextColor(@ColorInt int color) {
        textView.setTextColor(color);
    }

    public void setTextMaxWidth(int maxPixels) {
        textView.setMaxWidth(maxPixels);
    }

    public void setTypeface(Typeface typeface) {
        if (typeface == null) {
            return;
        }

        textView.setTypeface(typeface);
    }

    public void setText(CharSequence text) {
        // Marks the text as set in code, so a later state restore will not overwrite it. The view
        // is also selected, which a single-line TextView needs for marquee scrolling when its
        // ellipsize is set to marquee.
        textFromXml = false;
        textView.setText(text);
        textView.setSelected(true);
    }

    public static class CardTextSavedState extends BaseSavedState {

        public String text;

        public int imageResId;

        public CardTextSavedState(Parcelable parcelable) {
            super(parcelable);
        }

        public CardTextSavedState(Parcel in) {
            super(in);

            text = in.readString();
            imageResId = in.readInt();
        }

        @Override // public
        public void writeToParcel(Parcel out, int flags) {
            // Fields are written after the super state in the same order the Parcel constructor
            // reads them; changing one order without the other breaks restoring.
            super.writeToParcel(out, flags);

            out.writeString(text);
            out.writeInt(imageResId);
        }

        /**
         * Parcelable requires this creator to rebuild the saved state from a Parcel.
         */
        public static final Creator<CardTextSavedState> CREATOR
                = new Creator<CardTextSavedState>() {

            @Override // public
            public CardTextSavedState createFromParcel(Parcel in) {
                return new CardTextSavedState(in);
            }

            @Override // public
            public CardTextSavedState[] newArray(int size) {
                return new CardTextSavedState[size];
            }
        };
    }
}
