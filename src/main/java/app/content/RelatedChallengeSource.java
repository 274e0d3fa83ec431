/*
 * Lists challenges related to one source challenge. Each load asks the community challenge API for
 * related challenges by backend id, then builds a Pager over the returned list. It uses an id
 * provider over all result ids and a data provider that answers each page request by picking the
 * matching objects out of that same list. Pages are therefore served from the list in memory.
 * Update and delete broadcasts for challenges are the filters reported, and only the backend id is
 * parceled.
 */
package app.content;

import android.content.IntentFilter;
import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.sync.Repository;
import com.zendelix.sdk.api.sync.SyncUtils;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.paging.Pager;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Delivers a list of related challenges
 */
public class RelatedChallengeSource extends OoiDataSource {

  public final String sourceId;

  public RelatedChallengeSource(OoiSnippet sourceChallenge) {
    // The challenge is reduced to its backend id at construction; the snippet itself is not kept.
    this.sourceId = SyncUtils.getBackendId(sourceChallenge);
  }

  @Override
  public IntentFilter[] getBroadcastFilters() {
    return new IntentFilter[]{
      Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.CHALLENGES, "*"),
      Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.CHALLENGES, "*")
    };
  }

  @Override
  public DataSourceType getType() {
    return DataSourceType.RELATED_CHALLENGES;
  }

  @Override
  public void loadOoiPage(OAX oax, int pageSize, int limit, CachingOptions cachingOptions, ResultListener<Pager<OoiDetailed>> listener) {
    oax.community().challenges().findRelatedChallenges(sourceId)
      .async(result -> deliverDetailedPager(pageSize, limit, listener, result));
  }

  @Override
  public void loadOoiSnippetPage(OAX oax, int pageSize, int limit, CachingOptions cachingOptions, ResultListener<Pager<OoiSnippet>> listener) {
    oax.community().challenges().findRelatedChallenges(sourceId)
      .async(result -> deliverSnippetPager(pageSize, limit, listener, result));
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    super.writeToParcel(out, flags);
    out.writeString(sourceId);
  }

  /**
   * Expects a result list of OoiDetailed items; limit is boxed for the Pager constructor, and
   * pageSize fills three of its arguments.
   */
  public static void deliverDetailedPager(int pageSize, int limit, ResultListener listener, final List result) {
    final Pager.IdProvider idProvider = Pager.createIdProvider(CollectionUtils.asIdList(result));
    final Pager.DataProvider dataProvider = idList -> matchDetailedOois(result, idList);

    listener.onResult(new Pager<>(pageSize, Integer.valueOf(limit), pageSize, pageSize, dataProvider, idProvider));
  }

  public static void deliverSnippetPager(int pageSize, int limit, ResultListener listener, final List result) {
    // With no result the listener receives null.
    if (result == null) {
      listener.onResult(null);
      return;
    }

    final Pager.IdProvider idProvider = Pager.createIdProvider(CollectionUtils.asIdList(result));
    final Pager.DataProvider dataProvider = idList -> matchSnippets(result, idList);

    listener.onResult(new Pager<>(pageSize, Integer.valueOf(limit), pageSize, pageSize, dataProvider, idProvider));
  }

  /**
   * For each requested id in order, scans the data for the first item with an equal id. Ids with
   * no match are skipped, and a repeated id gives a repeated item. For example, data [a,b,c] with
   * idList [c,x,a] gives [c,a]. Every item must be an OoiDetailed and every id a String, or the
   * casts throw ClassCastException.
   */
  public static BaseRequest matchDetailedOois(List data, List idList) {
    List<OoiDetailed> matched = new ArrayList<>();
    for (String id : (List<String>) idList) {
      for (Object item : data) {
        OoiDetailed ooiDetailed = (OoiDetailed) item;
        if (ooiDetailed.getId().equals(id)) {
          matched.add(ooiDetailed);
          break;
        }
      }
    }
    return RequestFactory.createResultRequest(matched);
  }

  /**
   * Same ordered linear matching as matchDetailedOois, applied to OoiSnippet items; each page
   * costs requested ids times result items in comparisons.
   */
  public static BaseRequest matchSnippets(List data, List idList) {
    List<OoiSnippet> matched = new ArrayList<>();
    for (String id : (List<String>) idList) {
      for (Object item : data) {
        OoiSnippet ooiSnippet = (OoiSnippet) item;
        if (ooiSnippet.getId().equals(id)) {
          matched.add(ooiSnippet);
          break;
        }
      }
    }
    return RequestFactory.createResultRequest(matched);
  }

  public static final Parcelable.Creator<RelatedChallengeSource> CREATOR = new Parcelable.Creator<RelatedChallengeSource>() {
    @Override
    public RelatedChallengeSource createFromParcel(Parcel in) {
      // The leading int is discarded before super(in) and sourceId are read.
      in.readInt();
      return new RelatedChallengeSource(in);
    }

    @Override
    public RelatedChallengeSource[] newArray(int size) {
      return new RelatedChallengeSource[size];
    }
  };

  public RelatedChallengeSource(Parcel in) {
    super(in);
    sourceId = in.readString();
  }
}
