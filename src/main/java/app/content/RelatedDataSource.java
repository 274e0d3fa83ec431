/*
 * Adapts a RelatedQuery to QueryIdsDataSource. loadIds sends the query and caching options to the
 * related-contents API of the OAX client and returns the resulting id-list request, while the base
 * class keeps the query and handles its parcelling. The CREATOR reads off the leading type int
 * before the Parcel constructor runs, so super(in) starts at the base class fields.
 */
package app.content;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.IdListResponse;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.contents.related.RelatedQuery;

/**
 * Lists the OOIs related to one OOI, as the related query finds them.
 */
public class RelatedDataSource extends QueryIdsDataSource<RelatedQuery> {

  public RelatedDataSource(RelatedQuery query) {
    super(query);
  }

  public RelatedDataSource(Parcel in) {
    super(in);
  }

  @Override
  public DataSourceType getType() {
    return DataSourceType.RELATED_QUERY;
  }

  @Override
  protected BaseRequest<IdListResponse> loadIds(OAX oax, RelatedQuery query, CachingOptions cachingOptions) {
    return oax.contents().getRelated().findIds(query, cachingOptions);
  }

  public static final Parcelable.Creator<RelatedDataSource> CREATOR = new Parcelable.Creator<RelatedDataSource>() {
    @Override
    public RelatedDataSource createFromParcel(Parcel in) {
      // Skip type
      in.readInt();
      return new RelatedDataSource(in);
    }

    @Override
    public RelatedDataSource[] newArray(int size) {
      return new RelatedDataSource[size];
    }
  };
}
