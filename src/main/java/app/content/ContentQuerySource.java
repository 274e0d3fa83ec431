/*
 * Serves the results of a ContentQuery as paged content. Each load optionally sets the query's
 * count to the limit and runs it through the community API. The resulting pager goes to the
 * listener directly, with no prior fetch. The query is parceled inside a ContentQueryWrapper.
 */
package app.content;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.OAX;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.community.query.content.ContentQuery;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.paging.Pager;
import com.zendelix.sdk.utils.parcelable.query.ContentQueryWrapper;

/**
 * The content source for a specific ContentQuery
 */
public class ContentQuerySource extends OoiDataSource {

  public final ContentQuery contentQuery;

  public ContentQuerySource(ContentQuery contentQuery) {
    this.contentQuery = contentQuery;
  }

  @Override
  public DataSourceType getType() {
    return DataSourceType.CONTENT_QUERY;
  }

  @Override
  public void loadOoiPage(OAX oax, int pageSize, int limit, CachingOptions cachingOptions, ResultListener<Pager<OoiDetailed>> listener) {
    listener.onResult(oax.community().loadOois(limitQuery(contentQuery, limit), cachingOptions).pager(pageSize));
  }

  @Override
  public void loadOoiSnippetPage(OAX oax, int pageSize, int limit, CachingOptions cachingOptions, ResultListener<Pager<OoiSnippet>> listener) {
    listener.onResult(oax.community().loadOoiSnippets(limitQuery(contentQuery, limit), cachingOptions).pager(pageSize));
  }

  /**
   * With limit -1 the query is returned as is. Otherwise a new query is built from it with count
   * set to the limit, so limit 20 yields the same query with count 20. The parameter shadows the
   * field of the same name.
   */
  public final ContentQuery limitQuery(ContentQuery contentQuery, int limit) {
    return limit != -1 ?
      ((ContentQuery.Builder<?, ?>) contentQuery.newBuilder()).count(limit).build() :
      contentQuery;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    super.writeToParcel(out, flags);
    out.writeParcelable(new ContentQueryWrapper(contentQuery), flags);
  }

  public static final Parcelable.Creator<ContentQuerySource> CREATOR = new Parcelable.Creator<ContentQuerySource>() {
    @Override
    public ContentQuerySource createFromParcel(Parcel in) {
      in.readInt();
      return new ContentQuerySource(in);
    }

    @Override
    public ContentQuerySource[] newArray(int size) {
      return new ContentQuerySource[size];
    }
  };

  public ContentQuerySource(Parcel in) {
    super(in);
    // The wrapper is read with its own class loader and unwrapped with value(). This read must
    // follow super(in) to match the write order.
    this.contentQuery = ((ContentQueryWrapper) in.readParcelable(ContentQueryWrapper.class.getClassLoader())).value();
  }
}
