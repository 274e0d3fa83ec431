package promo;

import android.content.Context;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.alpstein.alpregio.HistorischesWeserbergland.R;
import display.DensityUtils;

/**
 * List row that advertises the pro upgrade between snippets. A tap on the row or its button is
 * passed to the {@link PromoListener}.
 */
public class PromoView extends LinearLayout {

    /**
     * Receives the taps on a promo row.
     */
    public interface PromoListener {
        /**
         * The promo shown in a snippet list was tapped.
         */
        void trackSnippetList();
    }

    @Nullable
    private PromoListener listener;

    public PromoView(@NonNull Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        final int padding = DensityUtils.dpToPixels(context, 16.0f);

        TextView title = new TextView(context);
        title.setText(R.string.promo_title);
        title.setTextSize(18.0f);
        title.setGravity(Gravity.CENTER);
        addView(title, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        TextView message = new TextView(context);
        message.setText(R.string.promo_message);
        message.setGravity(Gravity.CENTER);
        message.setPadding(0, padding / 2, 0, padding / 2);
        addView(message, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        Button button = new Button(context);
        button.setText(R.string.pro_benefits);
        button.setOnClickListener(v -> onPromoClicked());
        addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        setOnClickListener(v -> onPromoClicked());
        setPadded(false);
    }

    public void setListener(@Nullable PromoListener listener) {
        this.listener = listener;
    }

    /**
     * Padded rows keep a 16dp margin on every side, unpadded ones only above and below the
     * content.
     */
    public void setPadded(boolean padded) {
        final int padding = DensityUtils.dpToPixels(getContext(), 16.0f);
        setPadding(padded ? padding : 0, padding, padded ? padding : 0, padding);
    }

    private void onPromoClicked() {
        if (listener != null) {
            listener.trackSnippetList();
        }
    }
}
