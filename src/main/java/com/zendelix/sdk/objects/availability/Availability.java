package com.zendelix.sdk.objects.availability;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.Validatable;

/**
 * Represents the availability info of a file.
 */
@JsonDeserialize(builder = Availability.Builder.class)
public class Availability implements Validatable {
  private final String mDate;
  /**
   * Boxed so that a missing count stays distinct from zero. isValid depends on that difference.
   */
  private final Integer mNumTotal;
  private final String mTextTotal;
  private final String mUrl;

  /**
   * Returns the file's date.
   */
  public String getDate() {
    return mDate;
  }

  /**
   * Returns the file's total number of elements, or 0 if not set.
   */
  public int getNumTotal() {
    // Maps null to 0, so a missing count and a real 0 look the same here. Use isValid or
    // peekNumTotal to tell them apart.
    return mNumTotal != null ? mNumTotal : 0;
  }

  /**
   * Returns the file's total amount as a human readable string.
   */
  public String getTextTotal() {
    return mTextTotal;
  }

  /**
   * Returns the URL pointing to the file.
   */
  public String getUrl() {
    return mUrl;
  }

  @Override
  public boolean isValid() {
    // All four values must be present. A numTotal of 0 counts as present; only null fails.
    return mDate != null && mNumTotal != null && mTextTotal != null && mUrl != null;
  }

  public Builder newBuilder() {
    return new Builder(this);
  }

  private Availability(Builder builder) {
    mDate = Builder.peekDate(builder);
    mNumTotal = Builder.peekNumTotal(builder);
    mTextTotal = Builder.peekTextTotal(builder);
    mUrl = Builder.peekUrl(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Unlike the carousel builders, the setters here are public, so callers can build partial
   * objects. Check isValid on the result.
   */
  public static class Builder {
    private String mDate;
    private Integer mNumTotal;
    private String mTextTotal;
    private String mUrl;

    public Builder() {
    }

    /**
     * Creates a new {@link Builder} with the values of the given {@link Availability}.
     *
     * @param availability the {@link Availability} object to copy the values from
     */
    public Builder(Availability availability) {
      // All four fields are immutable types, so the copy is independent of the source object.
      mDate = Availability.peekDate(availability);
      mNumTotal = Availability.peekNumTotal(availability);
      mTextTotal = Availability.peekTextTotal(availability);
      mUrl = Availability.peekUrl(availability);
    }

    /**
     * Sets the file's date.
     *
     * @param date the file's date
     * @return This {@link Builder} object to allow for chaining of calls to builder methods
     */
    @JsonProperty("date")
    public Builder date(final String date) {
      mDate = date;
      return this;
    }

    /**
     * Sets the file's total number of elements
     *
     * @param numTotal the file's total number of elements
     * @return This {@link Builder} object to allow for chaining of calls to builder methods
     */
    @JsonProperty("numTotal")
    public Builder numTotal(final Integer numTotal) {
      // Accepts null. Passing null clears an earlier count and makes the built object invalid.
      mNumTotal = numTotal;
      return this;
    }

    /**
     * Sets the file's total amount as a human readable string.
     *
     * @param textTotal the file's total amount as a human readable string
     * @return This {@link Builder} object to allow for chaining of calls to builder methods
     */
    @JsonProperty("textTotal")
    public Builder textTotal(final String textTotal) {
      mTextTotal = textTotal;
      return this;
    }

    /**
     * Sets the URL pointing to the file.
     *
     * @param url the URL pointing to the file.
     * @return This {@link Builder} object to allow for chaining of calls to builder methods
     */
    @JsonProperty("url")
    public Builder url(final String url) {
      mUrl = url;
      return this;
    }

    /**
     * Builds a new {@link Availability} object with the current {@link Builder} values.
     *
     * @return a new {@link Availability} object
     */
    public Availability build() {
      // No checks run here. An incomplete builder still yields an object, and that object's
      // isValid returns false.
      return new Availability(this);
    }

    /**
     * Accessor needed to read the private fields in the
     * {@link Availability} private constructor.
     *
     * @param builder the {@link Builder} to get the values from
     * @return the {@link #mDate} value from the {@link Builder}
     */
    public static String peekDate(Builder builder) {
      return builder.mDate;
    }

    /**
     * Accessor needed to read the private fields in the
     * {@link Availability} private constructor.
     *
     * @param builder the {@link Builder} to get the values from
     * @return the {@link #mNumTotal} value from the {@link Builder}
     */
    public static Integer peekNumTotal(Builder builder) {
      return builder.mNumTotal;
    }

    /**
     * Accessor needed to read the private fields in the
     * {@link Availability} private constructor.
     *
     * @param builder the {@link Builder} to get the values from
     * @return the {@link #mTextTotal} value from the {@link Builder}
     */
    public static String peekTextTotal(Builder builder) {
      return builder.mTextTotal;
    }

    /**
     * Accessor needed to read the private fields in the
     * {@link Availability} private constructor.
     *
     * @param builder the {@link Builder} to get the values from
     * @return the {@link #mUrl} value from the {@link Builder}
     */
    public static String peekUrl(Builder builder) {
      return builder.mUrl;
    }
  }

  /**
   * Returns the internal {@link #mDate} value (needed by the {@link Builder} copy
   * constructor).
   *
   * @param availability the {@link Availability} object to get the value from
   * @return the {@link #mDate} value
   */
  public static String peekDate(Availability availability) {
    return availability.mDate;
  }

  /**
   * Returns the internal {@link #mNumTotal} value (needed by the {@link Builder} copy
   * constructor).
   *
   * @param availability the {@link Availability} object to get the value from
   * @return the {@link #mNumTotal} value
   */
  public static Integer peekNumTotal(Availability availability) {
    return availability.mNumTotal;
  }

  /**
   * Returns the internal {@link #mTextTotal} value (needed by the {@link Builder} copy
   * constructor).
   *
   * @param availability the {@link Availability} object to get the value from
   * @return the {@link #mTextTotal} value
   */
  public static String peekTextTotal(Availability availability) {
    return availability.mTextTotal;
  }

  /**
   * Returns the internal {@link #mUrl} value (needed by the {@link Builder} copy
   * constructor).
   *
   * @param availability the {@link Availability} object to get the value from
   * @return the {@link #mUrl} value
   */
  public static String peekUrl(Availability availability) {
    return availability.mUrl;
  }
}
