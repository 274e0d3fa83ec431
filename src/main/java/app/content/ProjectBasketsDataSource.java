/*
 * Pages through the project's baskets. The project baskets query yields basket ids through
 * loadIds, and QueryIdsDataSource then loads those objects page by page. This class adds only its
 * type tag and the parcel creator.
 */
package app.content;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.IdListResponse;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.project.ProjectBasketsQuery;

/**
 * Lists the baskets of the project, as the project baskets query finds them.
 */
public class ProjectBasketsDataSource extends QueryIdsDataSource<ProjectBasketsQuery> {

  public ProjectBasketsDataSource(ProjectBasketsQuery query) {
    super(query);
  }

  public ProjectBasketsDataSource(Parcel in) {
    super(in);
  }

  @Override
  public DataSourceType getType() {
    // Stored as the first int of the parcel. isEditable checks for BASKET, not this type, so these
    // lists are not editable.
    return DataSourceType.PROJECT_BASKETS_QUERY;
  }

  @Override
  protected BaseRequest<IdListResponse> loadIds(OAX oax, ProjectBasketsQuery query, CachingOptions cachingOptions) {
    // Returns the request without running it; the base class starts it asynchronously.
    return oax.project().loadBasketIds(query, cachingOptions);
  }

  public static final Parcelable.Creator<ProjectBasketsDataSource> CREATOR = new Parcelable.Creator<ProjectBasketsDataSource>() {
    @Override
    public ProjectBasketsDataSource createFromParcel(Parcel in) {
      // Skip type
      in.readInt();
      // The type int was read just above, so the constructor reads the base fields next and then
      // the query.
      return new ProjectBasketsDataSource(in);
    }

    @Override
    public ProjectBasketsDataSource[] newArray(int size) {
      return new ProjectBasketsDataSource[size];
    }
  };
}
