package app.views;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import display.DensityUtils;

/**
 * Card shown over the map when a search found nothing: a message and an optional action below
 * it (for example "show all languages"). Both are set by the caller; reset() empties the card.
 */
public class NoResultsView extends CardView {

    private final TextView text;

    private final TextView action;

    public NoResultsView(Context context) {
        super(context);
        int padding = DensityUtils.dpToPx(context, 16);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.setPadding(padding, padding, padding, padding);

        text = new TextView(context);
        text.setGravity(Gravity.CENTER);
        content.addView(text);

        action = new TextView(context);
        action.setGravity(Gravity.CENTER);
        action.setPadding(0, padding, 0, 0);
        action.setVisibility(View.GONE);
        content.addView(action);

        addView(content);
    }

    public TextView getText() {
        return text;
    }

    public TextView getAction() {
        return action;
    }

    /** Empties the message and hides the action. */
    public void reset() {
        text.setText(null);
        action.setText(null);
        action.setOnClickListener(null);
        action.setVisibility(View.GONE);
    }

    /** True while the card has no message to show. */
    public boolean isShowingEmpty() {
        return TextUtils.isEmpty(text.getText());
    }
}
