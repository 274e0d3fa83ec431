/*
 * Binds task snippets: an open/no-open indicator, the last-modified date, the author's name and
 * the teaser. Each shown line adds a row to the count the base layout pass uses. Ratings are
 * switched off for tasks, so the teaser never loses a line to a rating.
 */
package app.snippet.view;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.TaskSnippet;

import de.alpstein.alpregio.HistorischesWeserbergland.R;

public class TaskViewHolder extends BaseSnippetViewHolder {

    public final TextView openTasksText;
    public final TextView lastModifiedDateText;
    public final TextView lastModifiedText;
    public final TextView teaserText;
    public final TextView createdByNameText;
    public final TextView createdByText;

    public TaskViewHolder(ConstraintLayout container) {
        super(container);

        openTasksText = container.findViewById(R.id.text_open_tasks);
        lastModifiedDateText = container.findViewById(R.id.text_last_modified_date);
        lastModifiedText = container.findViewById(R.id.text_last_modified);
        teaserText = container.findViewById(R.id.text_teaser);
        createdByNameText = container.findViewById(R.id.text_created_by_name);
        createdByText = container.findViewById(R.id.text_created_by);
    }

    /**
     * With this false, `layoutRows` never subtracts a teaser line, and `bindRating` would always
     * hide the rating view.
     */
    @Override
    public boolean hasCommunityRating(OoiSnippet snippet) {
        return false;
    }

    @Override
    public void setMaxTeaserLines(int maxLines) {
        teaserText.setMaxLines(maxLines);
    }

    @Override
    public void handle(final TaskSnippet snippet) {
        super.handle(snippet);

        // Red circle and "open tasks" text when the task is open, green circle and "no open tasks"
        // otherwise; this line always counts as one row.
        openTasksText.setCompoundDrawablesWithIntrinsicBounds(snippet.isOpen() ? R.drawable.ic_circle_red : R.drawable.ic_circle_green, 0, 0, 0);
        openTasksText.setText(context.getString(snippet.isOpen() ? com.zendelix.navigation.R.string.openTasks : com.zendelix.navigation.R.string.no_open_tasks));
        rowCount++;

        // Meta and timestamp are both null-checked, so a task without them hides the date and its
        // label instead of failing.
        String lastModifiedTimestamp = (snippet.getMeta() != null && snippet.getMeta().getTimestamp() != null)
            ? snippet.getMeta().getTimestamp().getLastModifiedAt()
            : null;
        if (lastModifiedTimestamp != null) {
            lastModifiedDateText.setVisibility(View.VISIBLE);
            lastModifiedText.setVisibility(View.VISIBLE);

            lastModifiedDateText.setText(dateFormatter.parse(lastModifiedTimestamp).format(131092));

            rowCount++;
        } else {
            lastModifiedDateText.setVisibility(View.GONE);
            lastModifiedText.setVisibility(View.GONE);
        }

        // The author name and its "created by" label are shown and counted only when meta, author
        // and name are all present.
        String createdByName = (snippet.getMeta() != null && snippet.getMeta().getAuthor() != null) ? snippet.getMeta().getAuthor().getName() : null;
        if (createdByName != null) {
            createdByNameText.setVisibility(View.VISIBLE);
            createdByText.setVisibility(View.VISIBLE);

            createdByNameText.setText(createdByName);

            rowCount++;
        } else {
            createdByNameText.setVisibility(View.GONE);
            createdByText.setVisibility(View.GONE);
        }

        // The teaser is bound after the other lines, so its line count is added last.
        bindTeaser(teaserText, snippet.getTeaserText());
    }

}
