/*
 * A settings preference whose row contains a button. On binding, the button shows the preference
 * title and sends its clicks to the preference. The preference passes each click on to an optional
 * listener.
 */
package com.zendelix.showcase.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

/**
 * A special {@link Preference} that displays a {@link Button}.
 */
public class ButtonPreference extends Preference implements View.OnClickListener {

    /**
     * While this is null, clicks on the button are ignored.
     */
    public View.OnClickListener clickListener;

    public void setClickListener(View.OnClickListener clickListener)
    {
        this.clickListener = clickListener;
    }

    public ButtonPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public ButtonPreference(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public ButtonPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ButtonPreference(Context context)
    {
        super(context);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder)
    {
        super.onBindViewHolder(holder);
        // A layout without this view is tolerated; the title and click handling are then simply
        // not wired.
        Button button = (Button) holder.itemView.findViewById(de.alpstein.alpregio.HistorischesWeserbergland.R.id.preference_button);
        if (button != null) {
            button.setText(getTitle());
            // The preference itself is registered, not clickListener, so a listener set after
            // binding still takes effect: onClick reads the field when the click happens.
            button.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v)
    {
        if (clickListener != null) {
            // The listener receives the clicked button view.
            clickListener.onClick(v);
        }
    }
}
