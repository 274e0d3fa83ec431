package holders;

import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OrganizationSnippet;

import de.alpstein.alpregio.HistorischesWeserbergland.R;

import app.snippet.view.BaseSnippetViewHolder;
import app.social.follow.FollowStateBinder;

/**
 * Organization row: the region, the follower count and the teaser. The verified badge on the
 * title comes from the base holder.
 */
public class OrganizationViewHolder extends BaseSnippetViewHolder {

    public final TextView regionText;
    public final TextView followersText;
    public final TextView teaserText;

    public OrganizationViewHolder(ConstraintLayout container) {
        super(container);

        regionText = container.findViewById(R.id.text_region);
        followersText = container.findViewById(R.id.text_stats_followers);
        teaserText = container.findViewById(R.id.text_teaser);
    }

    /**
     * Organizations never show a community rating.
     */
    @Override
    public boolean hasCommunityRating(OoiSnippet snippet) {
        return false;
    }

    @Override
    public void setMaxTeaserLines(int maxLines) {
        if (teaserText != null) {
            teaserText.setMaxLines(maxLines);
        }
    }

    @Override
    public void handle(OrganizationSnippet snippet) {
        super.handle(snippet);

        bindCategory(null, null, regionText, snippet);

        // Hidden when the organization has no followers.
        FollowStateBinder.INSTANCE.updateFollowCounts(context, snippet, null, null, followersText, null, null, null, true);

        bindTeaser(teaserText, snippet.getTeaserText());
    }
}
