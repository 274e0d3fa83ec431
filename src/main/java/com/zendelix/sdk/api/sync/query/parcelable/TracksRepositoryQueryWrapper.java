/*
 * Wraps a TracksRepositoryQuery so it can cross an Android Parcel, writing and reading only the
 * shared base query data through the base class helpers; the CREATOR rebuilds a wrapper by handing
 * the parcel to the base constructor.
 */
package com.zendelix.sdk.api.sync.query.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.sync.query.TracksRepositoryQuery;

class TracksRepositoryQueryWrapper extends BaseRepositoryQueryWrapper<TracksRepositoryQuery> {

  public TracksRepositoryQueryWrapper(TracksRepositoryQuery query) {
    super(query);
  }

  @Override
  public TracksRepositoryQuery readParcel(Parcel source) {
    TracksRepositoryQuery.Builder builder = TracksRepositoryQuery.builder();

    // Parcel reads are positional, so any field added in writeParcel must be read here in the same
    // order.
    fillWithBaseData(source, builder);

    return builder.build();
  }

  @Override
  public void writeParcel(TracksRepositoryQuery query, Parcel parcel, int flags) {
    writeBaseData(query, parcel, flags);
  }

  /**
   * Android looks up this field by the name CREATOR to unparcel wrappers.
   */
  public static final Parcelable.Creator<TracksRepositoryQueryWrapper> CREATOR = new Parcelable.Creator<TracksRepositoryQueryWrapper>() {
    @Override
    public TracksRepositoryQueryWrapper createFromParcel(Parcel in) {
      return new TracksRepositoryQueryWrapper(in);
    }

    @Override
    public TracksRepositoryQueryWrapper[] newArray(int size) {
      return new TracksRepositoryQueryWrapper[size];
    }
  };

  private TracksRepositoryQueryWrapper(Parcel in) {
    super(in);
  }
}
