package com.zendelix.sdk.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.api.ApiResponse;
import com.zendelix.sdk.objects.ooi.verbose.KnowledgePage;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * The carousel response model.
 */
@JsonDeserialize(builder = Carousel.Builder.class)
public class Carousel implements Validatable, ApiResponse<Carousel> {

  /**
   * The only currently known carousel type.
   */
  public enum CarouselType {
    /**
     * The type for all paywall carousels.
     */
    @JsonProperty("PAYWALL")
    PAYWALL("PAYWALL");

    /**
     * Holds the same string as the JSON name above. Keep the two in step when adding constants.
     */
    public final String mRawValue;

    CarouselType(String rawValue) {
      mRawValue = rawValue;
    }
  }

  private final CarouselType mCarouselType;

  private final String mTitle;

  private final List<KnowledgePage> mPanels;

  private final List<CarouselButton> mButtons;

  private final List<String> mOffers;

  private final CarouselFooter mFooter;

  /**
   * Returns an optional title.
   */
  public String getTitle() {
    return mTitle;
  }

  /**
   * Returns the list of {@link KnowledgePage} (=slider) items.
   */
  public List<KnowledgePage> getPanels() {
    return mPanels;
  }

  /**
   * Returns possible action buttons, see {@link CarouselButton}.
   */
  public List<CarouselButton> getButtons() {
    return mButtons;
  }

  /**
   * Returns the list of offers.
   */
  public List<String> getOffers() {
    return mOffers;
  }

  /**
   * Returns an optional footer, see {@link CarouselFooter}.
   */
  public CarouselFooter getFooter() {
    return mFooter;
  }

  /**
   * Returns {@code true} if the carousel object contains useful data.
   */
  @Override
  public boolean isValid() {
    // Only panels and buttons are required. An empty list fails the same way as null. Title,
    // footer, offers and type may all be missing on a valid carousel.
    return mPanels != null && mPanels.size() > 0 && mButtons != null && mButtons.size() > 0;
  }

  /**
   * If this object was not created successfully, this method returns the reason.
   */
  @Override
  public Throwable exceptionOrNull() {
    // Always null. A Carousel never carries a failure reason.
    return null;
  }

  /**
   * Returns a list containing this object.
   */
  @Override
  public List<Carousel> getOrNull() {
    // Satisfies ApiResponse by returning a one-element list holding this instance.
    return CollectionUtils.wrap(this);
  }

  /**
   * The builder starts from this carousel's current values, including the type that has no getter.
   */
  public Builder newBuilder() {
    return new Builder(this);
  }

  private Carousel(Builder builder) {
    mCarouselType = Builder.peekCarouselType(builder);
    mTitle = Builder.peekTitle(builder);
    // Only the three lists pass through CollectionUtils.safeCopy. Type, title and footer are taken
    // as they are.
    mPanels = CollectionUtils.safeCopy(Builder.peekPanels(builder));
    mButtons = CollectionUtils.safeCopy(Builder.peekButtons(builder));
    mOffers = CollectionUtils.safeCopy(Builder.peekOffers(builder));
    mFooter = Builder.peekFooter(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private CarouselType mCarouselType;
    private String mTitle;
    private List<KnowledgePage> mPanels;
    private List<CarouselButton> mButtons;
    private CarouselFooter mFooter;
    private List<String> mOffers;

    public Builder() {}

    /**
     * The footer is shared by reference with the source carousel. The lists go through safeCopy,
     * as in the Carousel constructor.
     */
    public Builder(Carousel carousel) {
      mCarouselType = Carousel.peekCarouselType(carousel);
      mTitle = Carousel.peekTitle(carousel);
      mPanels = CollectionUtils.safeCopy(Carousel.peekPanels(carousel));
      mButtons = CollectionUtils.safeCopy(Carousel.peekButtons(carousel));
      mFooter = Carousel.peekFooter(carousel);
      mOffers = CollectionUtils.safeCopy(Carousel.peekOffers(carousel));
    }

    /**
     * Jackson binds this setter by the annotated name, not the method name. Renaming the method is
     * harmless, but changing the string breaks parsing of the "carouselType" key.
     */
    @JsonProperty("carouselType")
    private Builder carousalType(CarouselType carouselType) {
      mCarouselType = carouselType;
      return this;
    }

    @JsonProperty("title")
    private Builder title(String title) {
      mTitle = title;
      return this;
    }

    @JsonProperty("panels")
    private Builder panels(List<KnowledgePage> panels) {
      mPanels = panels;
      return this;
    }

    @JsonProperty("buttons")
    private Builder buttons(List<CarouselButton> buttons) {
      mButtons = buttons;
      return this;
    }

    @JsonProperty("footer")
    private Builder footer(CarouselFooter footer) {
      mFooter = footer;
      return this;
    }

    @JsonProperty("offers")
    private Builder offers(List<String> offers) {
      mOffers = offers;
      return this;
    }

    private Carousel build() {
      return new Carousel(this);
    }

    /**
     * Needed to get to the private fields.
     */
    public static CarouselType peekCarouselType(Builder builder) {
      return builder.mCarouselType;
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
    public static List peekPanels(Builder builder) {
      return builder.mPanels;
    }

    /**
     * Needed to get to the private fields.
     */
    public static List peekButtons(Builder builder) {
      return builder.mButtons;
    }

    /**
     * Needed to get to the private fields.
     */
    public static CarouselFooter peekFooter(Builder builder) {
      return builder.mFooter;
    }

    /**
     * Needed to get to the private fields.
     */
    public static List peekOffers(Builder builder) {
      return builder.mOffers;
    }
  }

  /**
   * Needed to get to the private fields.
   */
  public static CarouselType peekCarouselType(Carousel carousel) {
    return carousel.mCarouselType;
  }

  /**
   * Needed to get to the private fields.
   */
  public static String peekTitle(Carousel carousel) {
    return carousel.mTitle;
  }

  /**
   * Needed to get to the private fields.
   */
  public static List peekPanels(Carousel carousel) {
    return carousel.mPanels;
  }

  /**
   * Needed to get to the private fields.
   */
  public static List peekButtons(Carousel carousel) {
    return carousel.mButtons;
  }

  /**
   * Needed to get to the private fields.
   */
  public static CarouselFooter peekFooter(Carousel carousel) {
    return carousel.mFooter;
  }

  /**
   * Needed to get to the private fields.
   */
  public static List peekOffers(Carousel carousel) {
    return carousel.mOffers;
  }
}
