/*
 * Serves a fixed, in-memory list of images as an OOI data source, so paging never touches the
 * network. Both page loaders build a Pager over a slice of the list and hand a copy of it straight
 * to the listener. The Pager's two lambdas answer id lookups through filterByIds and page requests
 * through createPageRequest, both from that same slice. The list is parcelled inside a Bundle
 * after the superclass state, and the parcel constructor reads it back in that order.
 */
package app.content;

import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.IdListResponse;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.paging.Pager;
import com.zendelix.sdk.utils.BundleUtils;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ImageListContent
        extends OoiDataSource
{
    /**
     * Set once in a constructor and never reassigned; every pager is sliced from it.
     */
    public final List<Image> images;

    public static final Parcelable.Creator<ImageListContent> CREATOR = new Parcelable.Creator<ImageListContent>()
    {
        public ImageListContent createFromParcel(Parcel source)
        {
            // skip the leading int before the content data
            source.readInt();

            return new ImageListContent(source);
        }

        public ImageListContent[] newArray(int size) { return new ImageListContent[size]; }
    };

    public ImageListContent(@NonNull List<Image> images)
    {
        this.images = CollectionUtils.safeCopy(images);
    }

    public @NonNull DataSourceType getType() {return DataSourceType.IMAGES;}

    @NonNull
    @Override
    public IntentFilter[] getBroadcastFilters()
    {
        // No filters, since the list is fixed at construction and no broadcast can change it.
        return new IntentFilter[0];
    }

    @Override
    public void loadOoiPage(@NonNull OAX oaxClient, int page, int pageSize, @Nullable CachingOptions cachingOptions, @NonNull ResultListener<Pager<OoiDetailed>> listener)
    {
        // The listener is called synchronously before this returns; the page number becomes the
        // pager's offset, and the client and caching options go unused.
        listener.onResult(Pager.copy(createPager(page, pageSize)));
    }

    @Override
    public void loadOoiSnippetPage(@NonNull OAX oaxClient, int page, int pageSize, @Nullable CachingOptions cachingOptions, @NonNull ResultListener<Pager<OoiSnippet>> listener)
    {
        listener.onResult(Pager.copy(createPager(page, pageSize)));
    }

    /**
     * The slice always starts at the first image; pageSize only bounds its length. For example, 30
     * images with pageSize 10 give the first 10, pageSize 50 gives all 30, and pageSize 0 gives an
     * empty list.
     */
    public final Pager<Image> createPager(int offset, int pageSize)
    {
        final List<Image> mutableList;

        // a page size of -1 takes the whole list
        if (pageSize != -1) {
            mutableList = images.subList(0, Math.min(pageSize, images.size()));
        } else {
            mutableList = this.images;
        }

        final List<Image> unmodifiableList = CollectionUtils.safeCopy(mutableList);

        // Both lambdas capture the slice, not images, so lookups and page requests only see the
        // items this pager was built with.
        return new Pager<>(offset, pageSize, unmodifiableList.size(), unmodifiableList.size(),
                ids -> filterByIds(unmodifiableList, ids),
                (end, start) -> createPageRequest(unmodifiableList, end, start));
    }

    /**
     * Keeps the images whose id is in ids, in the order of self rather than of ids. The set makes
     * each lookup constant time and makes duplicate ids harmless. For example, self [A, B, C] with
     * ids [C, A, C] yields [A, C], and ids not in self are ignored.
     */
    public static BaseRequest filterByIds(List<Image> self, List<String> ids)
    {
        List<Image> result = new ArrayList<>();

        final Set<String> keyValues = new HashSet<>(ids);

        for (Image image : self) {
            if (keyValues.contains(image.getId())) {
                result.add(image);
            }
        }

        return RequestFactory.createResultRequest(result);
    }

    /**
     * end comes before start, matching the pager lambda. end is clamped to the list size but start
     * is not, so start must lie within 0..size. For example, 5 images with start 2 and end 10 give
     * the ids of images 2, 3 and 4.
     */
    public static BaseRequest createPageRequest(List<Image> self, int end, int start)
    {
        List<Image> page = self.subList(start, Math.min(end, self.size()));
        List<String> ids = CollectionUtils.asIdList(page);

        return RequestFactory.createResultRequest(IdListResponse.Simple.create(ids));
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // Superclass state goes first; the parcel constructor must read in the same order, or its
        // bundle read would start at the wrong position.
        super.writeToParcel(out, flags);

        Bundle bundle = new Bundle();
        BundleUtils.put(bundle, "images", images);

        out.writeBundle(bundle);
    }

    public ImageListContent(Parcel source)
    {
        super(source);

        // Image's class loader lets the bundle unmarshal the Image parcelables it holds.
        Bundle bundle = source.readBundle(Image.class.getClassLoader());

        // A missing bundle yields an empty list rather than null, so images is never null.
        images = bundle != null ?
                CollectionUtils.safeCopy(BundleUtils.getImages(bundle, "images")) :
                new ArrayList<>();
    }
}
