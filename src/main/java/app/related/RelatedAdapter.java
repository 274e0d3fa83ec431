/*
 * Shows a list of detailed OoIs, one ContributionItemView row each, with one view type per OoiType
 * and items ordered by a last-modified comparator. bindItem sets up each row's debug-ID flag,
 * answer-button flag and content, and wires its click callbacks. Those callbacks go through the
 * handle* methods to the single ItemClickListener given to setItemListener. The handle* methods
 * call that listener without checking it, so it has to be set before rows can be clicked.
 */
package app.related;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAGlide;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.objects.ooi.Author;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.showcase.framework.BaseFragment;

import app.comment.view.ContributionItemView;
import app.quadelia.BindableViewHolder;
import app.quadelia.SelectableAdapter;

import formatting.TextFormatter;

public class RelatedAdapter extends SelectableAdapter<OoiDetailed> {

    /**
     * Fixed at construction and applied to every row on each bind.
     */
    public final boolean showAnswerButtons;
    /**
     * Created once from the owning fragment and passed to every row's bind for image loading.
     */
    public final GlideRequests glideRequests;
    public ItemClickListener itemListener;

    public RelatedAdapter(BaseFragment fragment, boolean showAnswerButtons) {
        super(fragment, null);
        this.showAnswerButtons = showAnswerButtons;
        glideRequests = OAGlide.with(fragment);

        setItemComparator(new LastModifiedComparator<>());
    }

    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // The view type is the OoiType ordinal returned by getItemKey, so each view is built
        // for its item's type.
        OoiType ooiType = OoiType.values()[viewType];
        return new ItemViewHolder(new ContributionItemView(parent.getContext(), ooiType));
    }

    @Override
    public void bindItem(OoiDetailed item, RecyclerView.ViewHolder viewHolder) {
        // Only ItemViewHolder instances are configured; any other holder is left as it is.
        if (viewHolder instanceof ItemViewHolder) {
            ItemViewHolder holder = (ItemViewHolder) viewHolder;
            // Item IDs are shown in the row while the adapter is in selection mode.
            holder.setDebugShowIds(isSelectionMode());
            holder.setShowAnswerButtons(showAnswerButtons);
            holder.bind(getOaxSdk(), glideRequests, getOoiHelper(), item);
            // Each lambda captures the item being bound, so a click reports the current item.
            // Rebinding a recycled view replaces these listeners, so it never reports the item it
            // showed before.
            holder.setAuthorClickListener((author) -> handleAuthorClick(item, author));
            holder.setImageClickListener((position) -> handleImageClick(item, position));
            holder.setEditClickListener((view) -> handleEditClick(item, view));
            holder.setAnswerClickListener((view) -> handleAnswerClick(item, view));
            holder.setShowAnswersClickListener((view) -> handleShowAnswersClick(item, view));
        }
    }

    @Override
    public int getItemKey(OoiDetailed item) {
        // Paired with createItemViewHolder: an item whose OoiType has ordinal 2 gets view type 2,
        // which maps back to OoiType.values()[2] there.
        return item.getType().ordinal();
    }

    public final void handleAuthorClick(OoiDetailed comment, Author author) {
        itemListener.onAuthorClick(comment, author);
    }

    public final void handleImageClick(OoiDetailed comment, int imagePosition) {
        itemListener.onImageClick(comment, imagePosition);
    }

    /**
     * The clicked view is not passed on; the listener gets only the item.
     */
    public final void handleEditClick(OoiDetailed comment, View view) {
        itemListener.onEditClick(comment);
    }

    public final void handleAnswerClick(OoiDetailed comment, View view) {
        itemListener.onAnswerClick(comment);
    }

    public final void handleShowAnswersClick(OoiDetailed comment, View view) {
        itemListener.onShowAnswersClick(comment);
    }

    public void setItemListener(ItemClickListener itemListener) {
        this.itemListener = itemListener;
    }

    public interface ItemClickListener {

        void onImageClick(OoiDetailed relatedOoi, int imagePosition);

        void onAuthorClick(OoiDetailed relatedOoi, Author author);

        void onShowAnswersClick(OoiDetailed relatedOoi);

        void onEditClick(OoiDetailed relatedOoi);

        void onAnswerClick(OoiDetailed relatedOoi);
    }

    /**
     * Holder that hands every setter and bind call on to its ContributionItemView.
     */
    public static class ItemViewHolder
            extends RecyclerView.ViewHolder
            implements BindableViewHolder {

        /**
         * Hides RecyclerView.ViewHolder.itemView with the concrete type, so callers can reach the
         * row's methods without a cast.
         */
        public final ContributionItemView itemView;

        public ItemViewHolder(ContributionItemView itemView) {
            super(itemView);
            this.itemView = itemView;
        }

        public void setDebugShowIds(boolean showIds) {
            itemView.setDebugShowIds(showIds);
        }

        public void setAnswerClickListener(View.OnClickListener answerClickListener) {
            itemView.setOnAnswerClickListener(answerClickListener);
        }

        public void setAuthorClickListener(ContributionItemView.AuthorClickListener authorClickListener) {
            itemView.setOnAuthorClickListener(authorClickListener);
        }

        public void setEditClickListener(View.OnClickListener editClickListener) {
            itemView.setOnEditClickListener(editClickListener);
        }

        public void setImageClickListener(ContributionItemView.ImageClickListener imageClickListener) {
            itemView.setOnImageClickListener(imageClickListener);
        }

        public void setShowAnswersClickListener(View.OnClickListener showAnswersClickListener) {
            itemView.setOnShowAnswersClickListener(showAnswersClickListener);
        }

        public void setShowAnswerButtons(boolean showAnswerButtons) {
            // Turning answer buttons on or off is the row's "can answer" flag.
            itemView.setCanAnswer(showAnswerButtons);
        }

        @Override
        public void bind(OAX oaxSdk, GlideRequests glideRequests, TextFormatter textFormatter, OoiDetailed item) {
            itemView.bind(oaxSdk, glideRequests, textFormatter, item);
        }
    }
}
