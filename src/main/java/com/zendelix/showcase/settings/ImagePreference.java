/*
 * A settings preference whose row shows a title, a summary, an optional clickable icon and an
 * optional logo. Each bind updates all four views from the fields. The logo comes from a remote
 * image URL if one is set, otherwise from a drawable resource, otherwise it is hidden. Clicks on
 * the icon are passed to an optional listener.
 */
package com.zendelix.showcase.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.zendelix.sdk.OAGlide;
import com.zendelix.sdk.OAImage;

import imageloading.TransitionFactory;

public class ImagePreference extends Preference implements View.OnClickListener {

    public View.OnClickListener clickListener;
    /**
     * Zero, the default, means no icon is shown.
     */
    public int iconResId;
    /**
     * When non-null, this is used instead of logoResId.
     */
    public String imageUrl;
    public int logoResId = 0;

    public void setClickListener(View.OnClickListener clickListener)
    {
        this.clickListener = clickListener;
    }

    public void setIconResId(int iconResId)
    {
        this.iconResId = iconResId;
    }

    public void setImageUrl(String url)
    {
        this.imageUrl = url;
    }

    public void setLogoResId(int logoResId)
    {
        this.logoResId = logoResId;
    }

    public ImagePreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ImagePreference(Context context)
    {
        super(context);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder)
    {
        super.onBindViewHolder(holder);
        // None of these four views is null-checked before use, so the bound layout must contain
        // all of them.
        TextView title = (TextView) holder.itemView.findViewById(com.huawei.wearengine.R.id.title);
        ImageView logo = (ImageView) holder.itemView.findViewById(de.alpstein.alpregio.HistorischesWeserbergland.R.id.preference_logo);
        ImageView image = (ImageView) holder.itemView.findViewById(de.alpstein.alpregio.HistorischesWeserbergland.R.id.image_icon);
        TextView summary = (TextView) holder.itemView.findViewById(de.alpstein.alpregio.HistorischesWeserbergland.R.id.summary);
        title.setText(getTitle());
        summary.setText(getSummary());

        // The icon is clickable only while it is shown.
        if (iconResId != 0) {
            image.setVisibility(View.VISIBLE);
            image.setImageResource(iconResId);
            image.setOnClickListener(this);
        }
        else {
            // Holders are reused across binds, so the image and click listener are cleared to keep
            // an earlier bind's icon from staying on screen or staying clickable.
            image.setVisibility(View.GONE);
            image.setImageBitmap(null);
            image.setOnClickListener(null);
        }

        // Logo order of choice: a URL first, then logoResId, otherwise hidden.
        if (imageUrl != null) {
            logo.setVisibility(View.VISIBLE);
            // Loads a small square version of the image with alpha kept, at low priority, and
            // decodes it as ARGB_8888 so transparency survives.
            OAGlide.with(getContext()).load(OAImage.builder(imageUrl).alpha(true).smallSquare().build())
                    .priority(Priority.LOW)
                    .format(DecodeFormat.PREFER_ARGB_8888)
                    .transition(TransitionFactory.defaultTransition())
                    .into(logo);
        }
        else if (logoResId != 0) {
            logo.setVisibility(View.VISIBLE);
            logo.setImageResource(logoResId);
        }
        else {
            logo.setVisibility(View.GONE);
            // Clears any bitmap left by an earlier bind of this holder.
            logo.setImageBitmap(null);
        }
    }

    @Override
    public void onClick(View v)
    {
        if (clickListener != null) {
            // The listener receives the clicked icon view.
            clickListener.onClick(v);
        }
    }
}
