/*
 * Pages through the avalanche reports an avalanche report query finds. loadIds gives the request
 * that finds their ids, and QueryIdsDataSource loads and pages the reports of those ids. The
 * creator restores the source, query included, from a parcel.
 */
package app.content;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.IdListResponse;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.avalanchereport.AvalancheReportQuery;

/**
 * Lists the avalanche reports an avalanche report query finds.
 */
public class AvalancheDataSource extends QueryIdsDataSource<AvalancheReportQuery> {

  public AvalancheDataSource(AvalancheReportQuery query) {
    super(query);
  }

  public AvalancheDataSource(Parcel in) {
    super(in);
  }

  @Override
  public DataSourceType getType() {
    // This value leads the parcel and is what the creator skips; it also keeps isEditable false.
    return DataSourceType.AVALANCHE_REPORT_QUERY;
  }

  @Override
  protected BaseRequest<IdListResponse> loadIds(OAX oax, AvalancheReportQuery query, CachingOptions cachingOptions) {
    // Only ids are fetched here; the reports themselves are loaded afterwards by id.
    return oax.avalancheReport().loadAvalancheReportIds(query, cachingOptions);
  }

  public static final Parcelable.Creator<AvalancheDataSource> CREATOR = new Parcelable.Creator<AvalancheDataSource>() {
    @Override
    public AvalancheDataSource createFromParcel(Parcel in) {
      // Skip type
      in.readInt();
      // Reads the base fields and then the query, in the order writeToParcel wrote them.
      return new AvalancheDataSource(in);
    }

    @Override
    public AvalancheDataSource[] newArray(int size) {
      return new AvalancheDataSource[size];
    }
  };
}
