package app.comment.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.snippet.TextViewHelper;

import com.zendelix.sdk.objects.ooi.verbose.Task;

import de.alpstein.alpregio.HistorischesWeserbergland.R;

import formatting.TextFormatter;

/**
 * Binds the task specific content of a contribution list item: its text and its due date.
 */
public class TaskContentHolder extends DetailedContentHolder {

    @NonNull
    public final TextView textView;
    @NonNull
    public final TextView dueAtView;

    public TaskContentHolder(@NonNull ViewGroup viewGroup) {
        super(viewGroup);

        textView = viewGroup.findViewById(R.id.text);
        dueAtView = viewGroup.findViewById(R.id.text_done_at);
    }

    // region DetailedContentHolder
    @Override
    public void handle(@NonNull Task task) {
        super.handle(task);

        // Prefers the long text and falls back to the teaser text.
        String text;
        if (task.getTexts() != null && task.getTexts().getLong() != null) {
            text = task.getTexts().getLong();
        } else {
            text = task.getTeaserText();
        }
        textView.setVisibility(View.VISIBLE);
        TextViewHelper.setHtmlTextOrHide(textView, text);

        // 131092 = FORMAT_SHOW_DATE | FORMAT_SHOW_YEAR | FORMAT_NUMERIC_DATE
        if (task.getDueAt() != null) {
            dueAtView.setVisibility(View.VISIBLE);
            String dueAt = dateFormatter.from(task.getDueAt()).format(131092);
            dueAtView.setText(TextFormatter.fromString(dueAtView.getContext(),
                    R.string.task_due_on).withValue(dueAt).format());
        } else {
            dueAtView.setVisibility(View.GONE);
        }
    }
    // endregion DetailedContentHolder
}
