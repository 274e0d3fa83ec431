package com.zendelix.sdk.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Represents a paywall button.
 */
@JsonDeserialize(builder = CarouselButton.Builder.class)
public class CarouselButton {

  private final String mButtonText;

  /**
   * A primitive field, so a button without the key reads as not highlighted rather than null.
   */
  private final boolean mIsHighlighted;

  private final CarouselSubscription mSubscription;

  /**
   * Returns the button text.
   */
  public String getButtonText() {
    return mButtonText;
  }

  /**
   * Returns {@code true} if the button's appearance should be highlighted (prominent).
   */
  @JsonProperty("isHighlighted")
  public boolean isHighlighted() {
    return mIsHighlighted;
  }

  /**
   * Returns the associated subscription.
   */
  public CarouselSubscription getSubscription() {
    return mSubscription;
  }

  public Builder newBuilder() {
    return new Builder(this);
  }

  private CarouselButton(Builder builder) {
    mButtonText = Builder.peekButtonText(builder);
    mIsHighlighted = Builder.peekHighlighted(builder);
    mSubscription = Builder.peekSubscription(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Unlike Carousel, build is public, but the setters stay private. Values come from Jackson or
   * from the copy constructor.
   */
  public static final class Builder {
    private String mButtonText;
    private boolean mIsHighlighted;
    private CarouselSubscription mSubscription;

    public Builder() {}

    /**
     * The subscription is shared by reference with the source button, not copied.
     */
    public Builder(CarouselButton carouselPayWallButton) {
      mButtonText = CarouselButton.peekButtonText(carouselPayWallButton);
      mIsHighlighted = CarouselButton.peekHighlighted(carouselPayWallButton);
      mSubscription = CarouselButton.peekSubscription(carouselPayWallButton);
    }

    @JsonProperty("buttonText")
    private Builder buttonText(String buttonText) {
      mButtonText = buttonText;
      return this;
    }

    /**
     * The key keeps the "is" prefix. The getter carries the same annotation so that serialising
     * writes "isHighlighted" too. Without it, Jackson would write "highlighted", which this setter
     * would not read back.
     */
    @JsonProperty("isHighlighted")
    private Builder isHighlighted(boolean isHighlighted) {
      mIsHighlighted = isHighlighted;
      return this;
    }

    @JsonProperty("subscription")
    private Builder subscription(CarouselSubscription subscription) {
      mSubscription = subscription;
      return this;
    }

    public CarouselButton build() {
      return new CarouselButton(this);
    }

    /**
     * Needed to get to the private fields.
     */
    public static String peekButtonText(Builder builder) {
      return builder.mButtonText;
    }

    /**
     * Needed to get to the private fields.
     */
    public static boolean peekHighlighted(Builder builder) {
      return builder.mIsHighlighted;
    }

    /**
     * Needed to get to the private fields.
     */
    public static CarouselSubscription peekSubscription(Builder builder) {
      return builder.mSubscription;
    }
  }

  /**
   * Needed to get to the private fields.
   */
  public static String peekButtonText(CarouselButton carouselPayWallButton) {
    return carouselPayWallButton.mButtonText;
  }

  /**
   * Needed to get to the private fields.
   */
  public static boolean peekHighlighted(CarouselButton carouselPayWallButton) {
    return carouselPayWallButton.mIsHighlighted;
  }

  /**
   * Needed to get to the private fields.
   */
  public static CarouselSubscription peekSubscription(CarouselButton carouselPayWallButton) {
    return carouselPayWallButton.mSubscription;
  }
}
