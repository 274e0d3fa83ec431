/*
 * Base for sources whose query yields an id list first. A subclass supplies the id request in
 * loadIds. Both load methods run that request asynchronously, cut the ids to the limit and pass a
 * pager over the objects of those ids to the listener. The query is fixed at construction and
 * travels in the parcel after the base fields.
 */
package app.content;

import android.os.Parcel;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.GetQuery;
import com.zendelix.sdk.api.IdListResponse;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.paging.Pager;

import java.util.List;

/**
 * A source whose query finds the ids first; the OOIs of those ids are then paged through.
 */
public abstract class QueryIdsDataSource<Q extends GetQuery> extends OoiDataSource {

  public final Q query;

  protected QueryIdsDataSource(Q query) {
    this.query = query;
  }

  protected QueryIdsDataSource(Parcel in) {
    super(in);
    // Reads the base fields first and then the query, the same order writeToParcel writes them.
    this.query = QueryWrapper.read(in);
  }

  /** The request for the ids the query finds. */
  protected abstract BaseRequest<IdListResponse> loadIds(OAX oax, Q query, CachingOptions cachingOptions);

  public Q getQuery() {
    return query;
  }

  @Override
  public void loadOoiPage(OAX oax, int pageSize, int limit, CachingOptions cachingOptions, ResultListener<Pager<OoiDetailed>> listener) {
    // The listener is called only from the id request's callback, after the ids have arrived; the
    // objects themselves load page by page through the pager.
    loadIds(oax, query, cachingOptions).async(response -> listener.onResult(
      oax.contents().loadOois(ids(response, limit), cachingOptions).pager(pageSize)));
  }

  @Override
  public void loadOoiSnippetPage(OAX oax, int pageSize, int limit, CachingOptions cachingOptions, ResultListener<Pager<OoiSnippet>> listener) {
    loadIds(oax, query, cachingOptions).async(response -> listener.onResult(
      oax.contents().loadOoiSnippets(ids(response, limit), cachingOptions).pager(pageSize)));
  }

  private static List<String> ids(IdListResponse response, int limit) {
    // A null response counts as no ids. With 50 ids and limit 20, only the first 20 are loaded;
    // with limit -1, all 50 are.
    return IdListDataSource.limited(response != null ? response.getIds() : null, limit);
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    super.writeToParcel(out, flags);
    // The query follows the base fields; the constructor reads it back with QueryWrapper.read.
    new QueryWrapper<>(query).writeToParcel(out, flags);
  }
}
