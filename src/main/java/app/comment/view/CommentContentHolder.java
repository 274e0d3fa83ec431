/*
 * Shows the comment part of a contribution list item. The constructor looks up the rating, text
 * and experienced-at views in the given group. handle is reached from the base class's bind
 * through the item's apply call. It runs the base handling, then shows the long text or the
 * teaser, then a rating only for a positive assessment, then a done-on date only when an
 * experienced-at time exists.
 */
package app.comment.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.snippet.TextViewHelper;

import com.zendelix.sdk.objects.ooi.verbose.Comment;
import com.zendelix.showcase.framework.views.RatingView;

import de.alpstein.alpregio.HistorischesWeserbergland.R;

import formatting.TextFormatter;

/**
 * Binds the comment specific content of a contribution list item.
 */
public class CommentContentHolder extends DetailedContentHolder {

    @NonNull
    public final RatingView ratingView;
    @NonNull
    public final TextView textView;
    @NonNull
    public final TextView doneAtView;

    public CommentContentHolder(@NonNull ViewGroup viewGroup) {
        super(viewGroup);

        ratingView = viewGroup.findViewById(R.id.rating_view);
        textView = viewGroup.findViewById(R.id.text);
        doneAtView = viewGroup.findViewById(R.id.text_done_at);
    }

    // region DetailedContentHolder
    @Override
    public void handle(@NonNull Comment comment) {
        super.handle(comment);

        String text;
        // The long text wins whenever it is non-null. The teaser is used only when there is no
        // texts object or its long text is null.
        if (comment.getTexts() != null && comment.getTexts().getLong() != null) {
            text = comment.getTexts().getLong();
        } else {
            text = comment.getTeaserText();
        }

        // Set visible on every bind so a view reused from an earlier item does not start out
        // hidden before the helper receives this item's text.
        textView.setVisibility(View.VISIBLE);
        TextViewHelper.setHtmlTextOrHide(textView, text);

        // An assessment of zero or below counts as no rating and hides the bar; an assessment of
        // 4, for example, is shown as 4.0f.
        if (comment.getAssessment() > 0) {
            ratingView.setVisibility(View.VISIBLE);
            ratingView.setRating((float) comment.getAssessment());
        } else {
            ratingView.setVisibility(View.GONE);
        }

        if (comment.getExperiencedAt() != null) {
            doneAtView.setVisibility(View.VISIBLE);
            // dateFormatter comes from the base class, whose bind assigns it before it dispatches
            // to this handle method.
            String doneAt = dateFormatter.from(comment.getExperiencedAt()).format(131092);
            doneAtView.setText(TextFormatter.fromString(doneAtView.getContext(),
                    R.string.done_on).withValue(doneAt).format());
        } else {
            doneAtView.setVisibility(View.GONE);
        }
    }
    // endregion DetailedContentHolder
}
