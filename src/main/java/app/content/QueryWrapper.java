package app.content;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.GetQuery;
import com.zendelix.sdk.utils.parcelable.QueryParcelableWrapper;

/**
 * Carries any query of the data sources through a Parcel, as its class and query string.
 */
public class QueryWrapper<T extends GetQuery> extends QueryParcelableWrapper<T> {

  public static final Parcelable.Creator<QueryWrapper<?>> CREATOR = new Parcelable.Creator<QueryWrapper<?>>() {
    @Override
    public QueryWrapper<?> createFromParcel(Parcel in) {
      return new QueryWrapper<>(in);
    }

    @Override
    public QueryWrapper<?>[] newArray(int size) {
      return new QueryWrapper<?>[size];
    }
  };

  public QueryWrapper(T value) {
    super(value);
  }

  private QueryWrapper(Parcel in) {
    super(in);
  }

  /** Reads a query that {@code new QueryWrapper<>(query).writeToParcel(...)} wrote. */
  @SuppressWarnings("unchecked")
  public static <T extends GetQuery> T read(Parcel in) {
    return (T) new QueryWrapper<>(in).value();
  }
}
