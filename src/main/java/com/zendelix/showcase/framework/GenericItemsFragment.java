/*
 * Shows a vertical list of titled entries, each with an optional image, where tapping an entry
 * opens another fragment or a dialog. Entries travel as parcelable GenericItem objects.
 * newInstance packs them into the fragment arguments, and onCreateView unpacks them into an
 * ItemAdapter. A tap passes the entry to showItem, which creates the entry's class by reflection
 * and hands the instance to the host or to the fragment manager. The two create methods differ
 * only in which class they accept; both build the same kind of entry.
 */
package com.zendelix.showcase.framework;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.binding.LayoutHolder;
import app.dialog.BaseDialogFragment2;
import app.paging.TreeItemAdapter;

import com.zendelix.sdk.OAGlide;
import com.zendelix.sdk.utils.CollectionUtils;

import de.alpstein.alpregio.HistorischesWeserbergland.R;

import java.util.ArrayList;
import java.util.List;

public class GenericItemsFragment extends ToolbarFragment {

    /**
     * Immutable description of one list entry: display text, optional image, the class to
     * instantiate with its arguments, and whether the back stack is cleared first. A null image
     * hides the picture, and a null class makes showItem do nothing.
     */
    public static class GenericItem implements Parcelable {
        private final String title;
        private final String imageUrl;
        private final Bundle arguments;
        private final Class<? extends Fragment> fragmentClass;
        private final boolean clearBackStack;

        public static final Creator<GenericItem> CREATOR = new Creator<GenericItem>() {
            @Override
            public GenericItem createFromParcel(Parcel source) {
                return new GenericItem(source);
            }

            @Override
            public GenericItem[] newArray(int size) {
                return new GenericItem[size];
            }
        };

        public GenericItem(String title, String imageUrl, Class<? extends Fragment> fragmentClass, Bundle arguments, boolean clearBackStack) {
            this.title = title;
            this.imageUrl = imageUrl;
            this.fragmentClass = fragmentClass;
            this.arguments = arguments;
            this.clearBackStack = clearBackStack;
        }

        /**
         * Reads the fields in exactly the order writeToParcel writes them (title, image, class,
         * bundle, flag); changing one order without the other misreads every later field.
         */
        public GenericItem(Parcel in) {
            this.title = in.readString();
            this.imageUrl = in.readString();
            this.fragmentClass = (Class<? extends Fragment>) in.readSerializable();
            // The bundle is read with this class's loader so that parcelable values stored inside
            // it can be resolved when unparcelled.
            this.arguments = in.readBundle(getClass().getClassLoader());
            this.clearBackStack = in.readByte() != 0;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.title);
            dest.writeString(this.imageUrl);
            dest.writeSerializable(this.fragmentClass);
            dest.writeBundle(this.arguments);
            // The boolean is stored as one byte, 1 for true and 0 for false, matching the != 0
            // test when read back.
            dest.writeByte(this.clearBackStack ? (byte) 1 : (byte) 0);
        }
    }

    /**
     * Builds a {@link GenericItem} with a {@link Fragment} class for a layout.
     *
     * @param title           the title shown in the list.
     * @param imageUrl        the image for the list.
     * @param fragmentClass   the fragment class to display.
     * @param arguments       the {@link Fragment fragment's} arguments.
     * @param clearBackStack  the clear back stack flag. If {@code true} the
     *                        back stack is cleared before showing.
     *
     * @return                the {@link GenericItem}.
     */
    public static GenericItem createFragmentItem(String title, String imageUrl, Class<? extends ToolbarFragment> fragmentClass, Bundle arguments, boolean clearBackStack) {
        return new GenericItem(title, imageUrl, fragmentClass, arguments, clearBackStack);
    }

    /**
     * Builds a {@link GenericItem} with a {@link BaseDialogFragment2} class for a layout.
     *
     * @param title           the title shown in the list.
     * @param imageUrl        the image for the list.
     * @param fragmentClass   the fragment class to display.
     * @param arguments       the {@link Fragment fragment's} arguments.
     * @param clearBackStack  the clear back stack flag. If {@code true} the
     *                        back stack is cleared before showing.
     *
     * @return                the {@link GenericItem}.
     */
    public static GenericItem createDialogItem(String title, String imageUrl, Class<? extends BaseDialogFragment2> fragmentClass, Bundle arguments, boolean clearBackStack) {
        return new GenericItem(title, imageUrl, fragmentClass, arguments, clearBackStack);
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {

        private final ImageView imageView;
        private final TextView textView;

        public ItemViewHolder(View itemView) {
            super(itemView);

            imageView = itemView.findViewById(com.huawei.wearengine.R.id.image);
            textView = itemView.findViewById(com.huawei.wearengine.R.id.text);
        }
    }

    /**
     * Inner class, so onBindViewHolder and openItem call requireContext and requireActivity on the
     * enclosing fragment, which throw once that fragment is detached.
     */
    public class ItemAdapter extends RecyclerView.Adapter<ItemViewHolder> {

        private final List<GenericItem> items;

        public ItemAdapter(List<GenericItem> items) {
            this.items = CollectionUtils.safeCopy(items);
        }

        void openItem(GenericItem item, final View v) {
            // The clicked view is not used, and the result of showItem is discarded, so tapping an
            // entry that cannot be shown has no visible effect.
            showItem(requireActivity(), getDelegate(), item);
        }

        @Override
        public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {

            final GenericItem item = items.get(position);

            holder.textView.setText(item.title);

            // Visibility is set in both branches because holders are recycled: a holder last bound
            // to an entry without an image would otherwise keep its image hidden, and the reverse.
            if (item.imageUrl != null) {
                holder.imageView.setVisibility(View.VISIBLE);

                OAGlide.with(requireContext())
                        .load(item.imageUrl)
                        .into(holder.imageView);
            }
            else {
                holder.imageView.setVisibility(View.GONE);
            }

            // The listener is replaced on every bind so that it captures the entry now at this
            // position, not the one the recycled holder showed before.
            holder.itemView.setOnClickListener((View v) -> openItem(item, v));
        }

        @NonNull
        @Override
        public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_generic_items_module, parent, false));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * Returns true only when an instance was created and handed over: ToolbarFragment subclasses
     * go to the host's showFragment, and BaseDialogFragment2 subclasses are shown as dialogs. It
     * returns false for a null class, for any other fragment type, or when reflective creation
     * fails, which is only printed. For example, an entry from createDialogItem with
     * clearBackStack true first empties the back stack, then shows the dialog.
     */
    public static boolean showItem(FragmentActivity activity, BaseFragment.BaseFragmentHost host, GenericItem item) {

        if (item.fragmentClass != null) {
            try {
                // newInstance needs an accessible no-argument constructor; without one, one of the
                // caught exceptions is thrown.
                Fragment fragment = item.fragmentClass.newInstance();
                // A null bundle leaves the fragment without arguments rather than with an empty
                // bundle.
                if (item.arguments != null) {
                    fragment.setArguments(item.arguments);
                }
                if (fragment instanceof ToolbarFragment) {

                    if (item.clearBackStack) {
                        host.clearBackStack();
                    }

                    host.showFragment(((ToolbarFragment) fragment), null);

                    return true;
                }
                else if (fragment instanceof BaseDialogFragment2) {
                    // Dialogs bypass the host and are shown through the activity's support
                    // fragment manager, tagged with the dialog's class name.
                    if (item.clearBackStack) {
                        host.clearBackStack();
                    }

                    ((BaseDialogFragment2) fragment).show(activity.getSupportFragmentManager(), fragment.getClass().getName());

                    return true;
                }
                else {
                    return false;
                }
            } catch (java.lang.InstantiationException | IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * items must be non-null; an empty list stores a zero-length array and produces an empty list
     * on screen.
     */
    public static GenericItemsFragment newInstance(String moduleTitle, List<GenericItem> items) {

        Bundle args = new Bundle();
        args.putString("module_title", moduleTitle);
        args.putParcelableArray("items", items.toArray(new GenericItem[items.size()]));

        GenericItemsFragment fragment = new GenericItemsFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        LayoutHolder holder = LayoutHolder.inflate(R.layout.fragment_generic_items_module, inflater, container);

        setupToolbar((Toolbar) holder.findView(R.id.toolbar), false);

        final List<GenericItem> items = new ArrayList<>();

        // Missing arguments or a missing items key give an empty list; each element is cast back
        // to GenericItem, since the bundle returns plain Parcelables.
        Parcelable[] parcelables = getArguments() != null ? getArguments().getParcelableArray("items") : null;
        if (parcelables != null) {
            for (Parcelable p : parcelables) {
                items.add((GenericItem) p);
            }
        }

        ItemAdapter itemAdapter = new ItemAdapter(items);

        RecyclerView recyclerView = (RecyclerView) holder.findView(com.zendelix.skyline.R.id.recycler_view);
        recyclerView.addItemDecoration(new TreeItemAdapter(requireContext(), DisplayOptions.newBuilder().setVerified(true).setDrawablePadding(1).build()));
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(itemAdapter);

        View result = holder.getView();
        markInsetsHandled(result);
        return result;
    }
}
