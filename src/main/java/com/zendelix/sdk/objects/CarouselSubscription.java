package com.zendelix.sdk.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * The carousel subscription model.
 */
@JsonDeserialize(builder = CarouselSubscription.Builder.class)
public class CarouselSubscription implements Validatable {

  private final String mTitle;

  private final String mId;

  private final String mPaymentText;

  /**
   * Returns the subscription title.
   */
  public String getTitle() {
    return mTitle;
  }

  /**
   * Returns the subscription id.
   */
  public String getId() {
    return mId;
  }

  /**
   * Returns the optional payment text.
   */
  public String getPaymentText() {
    return mPaymentText;
  }

  @Override
  public boolean isValid() {
    // Only the id is required. A subscription with no title or payment text still counts as valid.
    return mId != null;
  }


  public Builder newBuilder() {
    return new Builder(this);
  }

  private CarouselSubscription(Builder builder) {
    mTitle = Builder.peekTitle(builder);
    mId = Builder.peekId(builder);
    mPaymentText = Builder.peekPaymentText(builder);
  }

  /**
   * This is an instance method, yet it returns an empty builder. It ignores this object's values,
   * unlike newBuilder, which copies them.
   */
  public Builder builder() {
    return new Builder();
  }

  /**
   * Setters are private and build is public. Values are set only by Jackson under the annotated
   * names or by the copy constructor.
   */
  public static final class Builder {
    private String mTitle;
    private String mId;
    private String mPaymentText;

    public Builder() {}

    /**
     * All three fields are strings, which are immutable. The copy shares nothing that can change.
     */
    public Builder(CarouselSubscription carouselSubscription) {
      mTitle = CarouselSubscription.peekTitle(carouselSubscription);
      mId = CarouselSubscription.peekId(carouselSubscription);
      mPaymentText = CarouselSubscription.peekPaymentText(carouselSubscription);
    }

    @JsonProperty("title")
    private Builder title(String title) {
      mTitle = title;
      return this;
    }

    @JsonProperty("id")
    private Builder id(String id) {
      mId = id;
      return this;
    }

    @JsonProperty("paymentText")
    private Builder paymentText(String paymentText) {
      mPaymentText = paymentText;
      return this;
    }

    public CarouselSubscription build() {
      return new CarouselSubscription(this);
    }


    /**
     * Needed to get to the private fields.
     */
    public static String peekTitle(Builder builder) {
      return builder.mTitle;
    }

    /**
     * Needed to get to the private fields.
     */
    public static String peekId(Builder builder) {
      return builder.mId;
    }

    /**
     * Needed to get to the private fields.
     */
    public static String peekPaymentText(Builder builder) {
      return builder.mPaymentText;
    }
  }

  /**
   * Needed to get to the private fields.
   */
  public static String peekTitle(CarouselSubscription carouselSubscription) {
    return carouselSubscription.mTitle;
  }

  /**
   * Needed to get to the private fields.
   */
  public static String peekId(CarouselSubscription carouselSubscription) {
    return carouselSubscription.mId;
  }

  /**
   * Needed to get to the private fields.
   */
  public static String peekPaymentText(CarouselSubscription carouselSubscription) {
    return carouselSubscription.mPaymentText;
  }
}
