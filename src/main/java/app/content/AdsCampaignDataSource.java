/*
 * Pages through the OOIs an ads campaign query finds. QueryIdsDataSource runs the id request from
 * loadIds and then loads the objects of those ids. This class only supplies the type tag, that id
 * request and the parcel creator.
 */
package app.content;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.IdListResponse;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.adscampaign.AdsCampaignQuery;

/**
 * Lists the OOIs an ads campaign query finds.
 */
public class AdsCampaignDataSource extends QueryIdsDataSource<AdsCampaignQuery> {

  public AdsCampaignDataSource(AdsCampaignQuery query) {
    super(query);
  }

  public AdsCampaignDataSource(Parcel in) {
    super(in);
  }

  @Override
  public DataSourceType getType() {
    // Written first into every parcel; for this type isEditable stays false.
    return DataSourceType.ADS_CAMPAIGN_QUERY;
  }

  @Override
  protected BaseRequest<IdListResponse> loadIds(OAX oax, AdsCampaignQuery query, CachingOptions cachingOptions) {
    return oax.adsCampaign().findAdIds(query, cachingOptions);
  }

  public static final Parcelable.Creator<AdsCampaignDataSource> CREATOR = new Parcelable.Creator<AdsCampaignDataSource>() {
    @Override
    public AdsCampaignDataSource createFromParcel(Parcel in) {
      // Skip type
      in.readInt();
      // The parcel constructor starts reading at the base fields, so the type int must already
      // have been read off.
      return new AdsCampaignDataSource(in);
    }

    @Override
    public AdsCampaignDataSource[] newArray(int size) {
      return new AdsCampaignDataSource[size];
    }
  };
}
