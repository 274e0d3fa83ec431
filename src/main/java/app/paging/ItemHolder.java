package app.paging;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.StringRes;

import com.zendelix.sdk.GlideRequests;

import app.ui.binding.LayoutHolder;

/**
 * Holds the inflated layout of an item shown by a {@link SelectionAdapter}.
 *
 * @param <T> the type of the items in the adapter
 */
public abstract class ItemHolder<T> {

    private final Context context;

    private final GlideRequests glideRequests;

    private final LayoutHolder binding;

    /**
     * Creates a new instance of the object with the given data.
     *
     * @param layoutRes the layout resource id
     * @param context the context
     * @param glideRequests Glide requests
     * @param parent the parent view
     */
    public ItemHolder(@LayoutRes int layoutRes, Context context, GlideRequests glideRequests, ViewGroup parent) {
        this.context = context;
        this.glideRequests = glideRequests;
        // Inflated once with the given parent and reused for every item this holder binds.
        this.binding = LayoutHolder.inflate(layoutRes, LayoutInflater.from(context), parent);
    }

    protected Context getContext() {
        return context;
    }

    protected GlideRequests getGlideRequests() {
        return glideRequests;
    }

    protected LayoutHolder getBinding() {
        return binding;
    }

    /**
     * Resolved against the context given at construction.
     */
    protected String getString(@StringRes int stringRes) {
        return getContext().getString(stringRes);
    }

    /**
     * SelectionAdapter calls bindItem and then bindDetails on every bind, with selected taken from
     * its selection list.
     */
    public abstract void bindItem(T data, boolean selected);

    public abstract void bindDetails(T data);

}
