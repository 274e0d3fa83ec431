/*
 * Shows an image snippet in a list row. The superclass binding runs first. Then the row shows the
 * snippet's last-modified timestamp as a numeric date with year, and adds the date line to
 * rowCount. If the shared binding left the title empty, a generic image title is filled in. The
 * date view can be absent from the layout, so each use is null-checked.
 */
package app.snippet.view;

import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet;

import de.alpstein.alpregio.HistorischesWeserbergland.R;

/**
 * A {@link BaseSnippetViewHolder} for {@link ImageSnippet}s.
 */
public class ImageViewHolder extends BaseSnippetViewHolder {

    public final TextView createdAtText;

    public ImageViewHolder(ConstraintLayout itemView) {
        super(itemView);

        createdAtText = (TextView) itemView.findViewById(R.id.text_created_at);
    }

    @Override
    public void handle(ImageSnippet overview) {
        super.handle(overview);

        // lastModifiedAt stays null when meta or its timestamp is null, which sends control to the
        // branch that hides the date view.
        String lastModifiedAt = null;

        if (overview.getMeta() != null && overview.getMeta().getTimestamp() != null) {
            lastModifiedAt = overview.getMeta().getTimestamp().getLastModifiedAt();
        }

        if (lastModifiedAt != null && createdAtText != null) {
            createdAtText.setVisibility(View.VISIBLE);

            String timestampText = dateFormatter.parse(lastModifiedAt).format(DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
            createdAtText.setText(timestampText);
            // The date adds to rowCount only when it is actually shown.
            rowCount += 1;
        } else if (createdAtText != null) {
            createdAtText.setVisibility(View.GONE);
        }

        // This check runs after super.handle, so the fallback title applies only when the shared
        // binding produced no text.
        if (titleView.getText() == null || titleView.getText().length() == 0) {
            titleView.setText(com.zendelix.navigation.R.string.image);
        }
    }

}
