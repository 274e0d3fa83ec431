/*
 * Lists the items of one basket, named by basketId, as paged content. Both load methods first
 * fetch the basket snippet asynchronously. They then turn its item ids, capped by the limit, into
 * a pager of detailed objects or of snippets, store the snippet in the pager's context data and
 * hand the pager to the listener. The broadcast filters cover baskets and the item content types,
 * so changes to either can be observed. The id also travels through a Parcel, after the
 * superclass's own fields.
 */
package app.content;

import android.content.IntentFilter;
import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.OAX;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.sync.BasketsRepository;
import com.zendelix.sdk.api.sync.Repository;
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.paging.Pager;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

public class BasketOoiSource extends OoiDataSource {

  /**
   * Backend id of the basket whose items are listed; it is the only state this class adds and the
   * only value it parcels.
   */
  public final String basketId;

  public BasketOoiSource(String basketId) {
    this.basketId = basketId;
  }

  @Override
  public IntentFilter[] getBroadcastFilters() {
    // Each repository type gets a matching update and delete filter, each built with "*" in place
    // of a single id, plus one filter for recently viewed basket updates; a type left out here is
    // not among the filters this source reports.
    return new IntentFilter[]{
      BasketsRepository.createRecentlyViewBasketUpdateIntentFilter(),
      Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.BASKETS, "*"),
      Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.BASKETS, "*"),
      Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_BASKETS, "*"),
      Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_BASKETS, "*"),
      Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.TOURS, "*"),
      Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.TOURS, "*"),
      Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_TOURS, "*"),
      Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_TOURS, "*"),
      Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.TRACKS, "*"),
      Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.TRACKS, "*"),
      Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_TRACKS, "*"),
      Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_TRACKS, "*"),
      Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.POIS, "*"),
      Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.POIS, "*"),
      Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_POIS, "*"),
      Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_POIS, "*"),
      Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.CONDITIONS, "*"),
      Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.CONDITIONS, "*"),
      Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_CONDITIONS, "*"),
      Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_CONDITIONS, "*"),
      Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FACILITIES, "*"),
      Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FACILITIES, "*"),
      Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.FOREIGN_FACILITIES, "*"),
      Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.FOREIGN_FACILITIES, "*")
    };
  }

  @Override
  public DataSourceType getType() {
    return DataSourceType.BASKET;
  }

  @Override
  public void loadOoiPage(OAX oax, int pageSize, int limit, CachingOptions cachingOptions, final ResultListener<Pager<OoiDetailed>> listener) {
    // The pager is built only once the snippet arrives. The callee takes limit before pageSize,
    // the reverse of this method's parameters, and both are ints, so swapping them would still
    // compile.
    oax.contents().loadBasketSnippet(basketId, cachingOptions)
      .async(ooi -> loadBasketOoiPage(oax, limit, cachingOptions, pageSize, listener, ooi));
  }

  @Override
  public void loadOoiSnippetPage(OAX oax, int pageSize, int limit, CachingOptions cachingOptions, ResultListener<Pager<OoiSnippet>> listener) {
    oax.contents().loadBasketSnippet(basketId, cachingOptions)
      .async(ooi -> loadBasketSnippetPage(oax, limit, cachingOptions, pageSize, listener, ooi));
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    super.writeToParcel(out, flags);
    out.writeString(basketId);
  }

  public final void loadBasketOoiPage(OAX oax, int limit, CachingOptions cachingOptions, int pageSize, final ResultListener listener, BasketSnippet basketSnippet) {
    final Pager<OoiDetailed> pager = oax.contents()
      .loadOois(getBasketItemIds(basketSnippet, limit), cachingOptions)
      .pager(pageSize);
    // The "ooi_id" key holds the whole BasketSnippet, not an id string, so whoever reads that key
    // gets the snippet.
    pager.getContextData().put("ooi_id", basketSnippet);
    listener.onResult(pager);
  }

  public final void loadBasketSnippetPage(OAX oax, int limit, CachingOptions cachingOptions, int pageSize, final ResultListener listener, BasketSnippet basketSnippet) {
    final Pager<OoiSnippet> pager = oax.contents()
      .loadOoiSnippets(getBasketItemIds(basketSnippet, limit), cachingOptions)
      .pager(pageSize);
    pager.getContextData().put("ooi_id", basketSnippet);
    listener.onResult(pager);
  }

  public String getBasketId() {
    return basketId;
  }

  /**
   * Returns the basket's item ids in list order. A null snippet yields an empty list. A limit of
   * -1 returns every id; any other limit must be zero or more and caps the count. With 5 items,
   * limit 3 gives the first 3 and limit 10 gives all 5. The capped result is a subList view of the
   * id list.
   */
  public final List<String> getBasketItemIds(final BasketSnippet basketSnippet, int limit) {
    final List<String> basketItemIds;

    if (basketSnippet != null) {
      basketItemIds = CollectionUtils.asIdList(basketSnippet.getItems());
    } else {
      basketItemIds = new ArrayList<>();
    }

    return limit == -1 ? basketItemIds : basketItemIds.subList(0, Math.min(limit, basketItemIds.size()));
  }

  public static final Parcelable.Creator<BasketOoiSource> CREATOR = new Parcelable.Creator<BasketOoiSource>() {
    @Override
    public BasketOoiSource createFromParcel(Parcel in) {
      // One int is read and dropped before the constructor runs, so the parcel must hold that int
      // ahead of the superclass fields; skipping it would shift every later read.
      in.readInt();
      return new BasketOoiSource(in);
    }

    @Override
    public BasketOoiSource[] newArray(int size) {
      return new BasketOoiSource[size];
    }
  };

  /**
   * Reads in the order writeToParcel writes: superclass fields first, then basketId.
   */
  public BasketOoiSource(Parcel in) {
    super(in);
    this.basketId = in.readString();
  }
}
