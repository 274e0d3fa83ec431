package app.content;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.OAX;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.sync.Repository;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.paging.Pager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Lists the OOIs of a fixed id list, in its order.
 */
public class IdListDataSource extends OoiDataSource {

  public final List<String> ids;
  private int totalCount = -1;

  public IdListDataSource(List<String> ids) {
    this.ids = ids != null ? new ArrayList<>(ids) : new ArrayList<>();
  }

  /** The number of items the list stands for (-1: the number of ids). */
  public void setTotalCount(int totalCount) {
    this.totalCount = totalCount;
  }

  public int getTotalCount() {
    return totalCount != -1 ? totalCount : ids.size();
  }

  @Override
  public DataSourceType getType() {
    return DataSourceType.ID_LIST;
  }

  @Override
  public void loadOoiPage(OAX oax, int pageSize, int limit, CachingOptions cachingOptions, ResultListener<Pager<OoiDetailed>> listener) {
    listener.onResult(oax.contents().loadOois(synced(oax, limited(ids, limit)), cachingOptions).pager(pageSize));
  }

  @Override
  public void loadOoiSnippetPage(OAX oax, int pageSize, int limit, CachingOptions cachingOptions, ResultListener<Pager<OoiSnippet>> listener) {
    listener.onResult(oax.contents().loadOoiSnippets(synced(oax, limited(ids, limit)), cachingOptions).pager(pageSize));
  }

  /**
   * The ids as the contents load finds them: the local id of an object of the user's (as a repository hands out its
   * objects) comes as its server id once it has synced.
   */
  static List<String> synced(OAX oax, List<String> ids) {
    boolean local = false;
    for (String id : ids) local |= id != null && Repository.Type.fromId(id) != null;
    if (!local) return ids;
    Map<String, String> backendIds = RepositoryManager.instance(oax.getContext()).mapLocalIdsToBackendIds(ids);
    List<String> result = new ArrayList<>();
    for (String id : ids) result.add(backendIds.get(id) != null ? backendIds.get(id) : id);
    return result;
  }

  /** The first limit ids, or all of them for limit -1 or a null list as empty. */
  static List<String> limited(List<String> ids, int limit) {
    if (ids == null) {
      return new ArrayList<>();
    }
    return limit == -1 ? ids : ids.subList(0, Math.min(limit, ids.size()));
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    super.writeToParcel(out, flags);
    out.writeStringList(ids);
    out.writeInt(totalCount);
  }

  public static final Parcelable.Creator<IdListDataSource> CREATOR = new Parcelable.Creator<IdListDataSource>() {
    @Override
    public IdListDataSource createFromParcel(Parcel in) {
      // Skip type
      in.readInt();
      return new IdListDataSource(in);
    }

    @Override
    public IdListDataSource[] newArray(int size) {
      return new IdListDataSource[size];
    }
  };

  public IdListDataSource(Parcel in) {
    super(in);
    this.ids = in.createStringArrayList();
    this.totalCount = in.readInt();
  }
}
