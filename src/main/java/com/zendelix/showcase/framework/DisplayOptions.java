/*
 * Immutable display settings for text: size, verified flag, icon, gravity, alignment, drawable
 * padding, divider color, bold and underline. They are assembled with a builder and carried
 * through a Parcel. The builder holds the defaults, and the constructor resolves the -1 sentinels
 * for drawable padding and divider color. writeToParcel and the Parcel constructor use one fixed
 * field order, and that order is what lets a parceled object come back intact.
 */
package com.zendelix.showcase.framework;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.View;

import de.alpstein.alpregio.HistorischesWeserbergland.R;

public class DisplayOptions implements Parcelable {

    public static DisplayOptionsBuilder newBuilder() {
        return new DisplayOptionsBuilder();
    }

    public static class DisplayOptionsBuilder {
        /**
         * Defaults: text size 16, no icon (0), centered gravity, inherited text alignment, and
         * both flags false.
         */
        public int textSize = 16;
        public boolean verified = false;

        public int iconRes = 0;
        public int gravity = Gravity.CENTER;
        public int textAlignment = View.TEXT_ALIGNMENT_INHERIT;

        /**
         * -1 means unset, and the DisplayOptions constructor replaces it.
         */
        public int drawablePadding = -1;
        /**
         * There is no setter for this, so built options always get the fallback divider color.
         */
        public int dividerColor = -1;
        /**
         * Ends up as underlined in the built options.
         */
        public boolean compact;
        public boolean boldFlag;

        public DisplayOptionsBuilder setGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public DisplayOptionsBuilder setTextAlignment(int textAlignment) {
            this.textAlignment = textAlignment;
            return this;
        }

        public DisplayOptionsBuilder setIconRes(int iconRes) {
            this.iconRes = iconRes;
            return this;
        }

        public DisplayOptionsBuilder setDrawablePadding(int drawablePadding) {
            this.drawablePadding = drawablePadding;
            return this;
        }

        public DisplayOptionsBuilder setVerified(boolean verified) {
            this.verified = verified;
            return this;
        }

        public DisplayOptionsBuilder setCompact(boolean compact) {
            this.compact = compact;
            return this;
        }

        public DisplayOptionsBuilder setBold(boolean bold) {
            this.boldFlag = bold;
            return this;
        }

        public DisplayOptionsBuilder setTextSize(final int textSize) {
            this.textSize = textSize;
            return this;
        }

        public DisplayOptions build() {
            return new DisplayOptions(this);
        }
    }

    /**
     * Required by Parcelable; rebuilds an instance through the Parcel constructor.
     */
    public static final Parcelable.Creator<DisplayOptions> CREATOR = new Parcelable.Creator<DisplayOptions>() {
        @Override
        public DisplayOptions createFromParcel(Parcel in) {
            return new DisplayOptions(in);
        }

        @Override
        public DisplayOptions[] newArray(int size) {
            return new DisplayOptions[size];
        }
    };

    public final int textSize;
    public final boolean verified;

    public final int iconRes;
    public final int gravity;
    public final int textAlignment;

    public final int drawablePadding;

    public final int dividerColor;
    public final boolean bold;
    public final boolean underlined;

    public DisplayOptions(DisplayOptionsBuilder builder) {
        this.textSize = builder.textSize;
        this.verified = builder.verified;
        this.iconRes = builder.iconRes;
        this.gravity = builder.gravity;
        this.textAlignment = builder.textAlignment;
        // An unset padding becomes 1. An unset divider color becomes a color resource id, not a
        // resolved color value.
        this.drawablePadding = builder.drawablePadding != -1 ? builder.drawablePadding : 1;
        this.dividerColor = builder.dividerColor != -1 ? builder.dividerColor : R.color.oa_gray_divider;
        this.bold = builder.boldFlag;
        // The compact flag is stored as underlined, so setCompact(true) makes isUnderlined()
        // return true.
        this.underlined = builder.compact;
    }

    /**
     * Must read in exactly the order writeToParcel writes: four ints, a byte, then the rest. Any
     * non-zero byte becomes true.
     */
    public DisplayOptions(Parcel parcel) {
        this.textSize = parcel.readInt();
        this.verified = parcel.readByte() != 0;
        this.iconRes = parcel.readInt();
        this.gravity = parcel.readInt();
        this.textAlignment = parcel.readInt();
        this.drawablePadding = parcel.readInt();
        this.dividerColor = parcel.readInt();
        this.bold = parcel.readByte() != 0;
        this.underlined = parcel.readByte() != 0;
    }


    public int getDividerColor() {
        return dividerColor;
    }

    public int getGravity() {
        return gravity;
    }

    public int getTextAlignment() {
        return textAlignment;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getDrawablePadding() {
        return drawablePadding;
    }

    public boolean isVerified() {
        return verified;
    }

    public int getTextSize() {
        return textSize;
    }

    public boolean isUnderlined() {
        return underlined;
    }

    public boolean isBold() {
        return bold;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Booleans are written as single bytes, 1 or 0. Reordering these writes would shift every
        // later field on read.
        dest.writeInt(this.textSize);
        dest.writeByte(verified ? (byte) 1 : (byte) 0);
        dest.writeInt(this.iconRes);
        dest.writeInt(this.gravity);
        dest.writeInt(this.textAlignment);
        dest.writeInt(this.drawablePadding);
        dest.writeInt(this.dividerColor);
        dest.writeByte(this.bold ? (byte) 1 : (byte) 0);
        dest.writeByte(this.underlined ? (byte) 1 : (byte) 0);
    }
}
