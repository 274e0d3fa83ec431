/*
 * Runs a filter query as paged content. Before each load the query gets a quantity format matching
 * the user's unit system and, unless the count is -1, that count; the filter API's pager then goes
 * straight to the listener. withoutPaging turns the query a pager actually ran back into a new
 * source with no count or start index. The query travels through a Parcel as its query string.
 */
package app.content;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.OAX;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.GetQuery;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.filter.FilterQuery;
import com.zendelix.sdk.api.filter.FilterQueryX;
import com.zendelix.sdk.objects.Identifiable;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.paging.Pager;

import formatting.TextFormatter;
import units.UnitSystem;

public class FilterQuerySource extends OoiDataSource {

  public final FilterQueryX filterQuery;

  public FilterQuerySource(FilterQueryX filterQuery) {
    this.filterQuery = filterQuery;
  }

  @Override
  public DataSourceType getType() {
    return DataSourceType.FILTER;
  }

  @Override
  public void loadOoiPage(OAX oax, int pageSize, int count, CachingOptions cachingOptions, ResultListener<Pager<OoiDetailed>> listener) {
    // The query is rebuilt from the stored one on every call, so the unit system is read anew on
    // each load.
    FilterQueryX query = applyUnitsAndCount(oax.getContext(), filterQuery, count);
    listener.onResult(oax.filterX().findOois(query, cachingOptions).pager(pageSize));
  }

  @Override
  public void loadOoiSnippetPage(OAX oax, int pageSize, int count, CachingOptions cachingOptions, ResultListener<Pager<OoiSnippet>> listener) {
    FilterQueryX query = applyUnitsAndCount(oax.getContext(), filterQuery, count);
    listener.onResult(oax.filterX().findOoiSnippets(query, cachingOptions).pager(pageSize));
  }

  @Override
  public <T extends Identifiable> OoiDataSource withoutPaging(Pager<T> pager) {
    // A pager that reports no used query falls through to the superclass.
    GetQuery query = pager.getUsedQuery();
    if (query != null) {
      // Count and start index are stripped so that only the remaining parameters of the query the
      // pager ran are filled into a builder taken from this source's query.
      GetQuery queryWithoutPaging = query.newBuilder()
        .remove(FilterQuery.ParameterName.COUNT.getRawValue())
        .remove(FilterQuery.ParameterName.START_INDEX.getRawValue())
        .build();
      FilterQueryX newFilter = filterQuery.newBuilder().fillFrom(queryWithoutPaging).build();
      return new FilterQuerySource(newFilter);
    }
    return super.withoutPaging(pager);
  }

  public FilterQueryX getFilterQuery() {
    return filterQuery;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    super.writeToParcel(out, flags);
    out.writeString(filterQuery.asQueryString());
  }

  public final FilterQueryX applyUnitsAndCount(Context context, FilterQueryX filterQuery, int count) {
    UnitSystem unitSystem = TextFormatter.getInstance(context).getUnitSystem();
    // Only IMPERIAL maps to the imperial quantity format; every other unit system gets METRIC.
    FilterQueryX unitQuery = filterQuery.newBuilder()
      .quantityFormat(unitSystem == UnitSystem.IMPERIAL ? FilterQuery.QuantityFormat.IMPERIAL : FilterQuery.QuantityFormat.METRIC)
      .build();

    return count != -1 ? unitQuery.newBuilder().count(count).build() : unitQuery;
  }

  public static final Parcelable.Creator<FilterQuerySource> CREATOR = new Parcelable.Creator<FilterQuerySource>() {
    @Override
    public FilterQuerySource createFromParcel(Parcel in) {
      in.readInt();
      return new FilterQuerySource(in);
    }

    @Override
    public FilterQuerySource[] newArray(int size) {
      return new FilterQuerySource[size];
    }
  };

  public FilterQuerySource(Parcel in) {
    super(in);
    // Rebuilt on a fresh builder from the query string that writeToParcel wrote. This happens
    // after super(in) and after the int the creator skips.
    filterQuery = FilterQueryX.builder().fillFrom(in.readString()).build();
  }
}
