package com.zendelix.sdk.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * The footer of a carousel: the subscription terms and a list of links, see
 * {@link CarouselFooterLink}.
 */
@JsonDeserialize(builder = CarouselFooter.Builder.class)
public class CarouselFooter {

  private final String mSubscriptionTermsTitle;

  private final String mSubscriptionTermsText;

  private final List<CarouselFooterLink> mFooterLinks;

  /**
   * Returns the title of the subscription terms.
   */
  public String getSubscriptionTermsTitle() {
    return mSubscriptionTermsTitle;
  }

  /**
   * Returns the text of the subscription terms.
   */
  public String getSubscriptionTermsText() {
    return mSubscriptionTermsText;
  }

  /**
   * Returns the footer links; empty when the footer has none.
   */
  public List<CarouselFooterLink> getFooterLinks() {
    return mFooterLinks;
  }

  public Builder newBuilder() {
    return new Builder(this);
  }

  private CarouselFooter(Builder builder) {
    mSubscriptionTermsTitle = builder.mSubscriptionTermsTitle;
    mSubscriptionTermsText = builder.mSubscriptionTermsText;
    // A missing list reads as an empty one, so callers can iterate the links directly.
    mFooterLinks = CollectionUtils.safeCopy(builder.mFooterLinks);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Setters are private and build is public, as in {@link CarouselButton}. Values come from
   * Jackson or from the copy constructor.
   */
  public static final class Builder {
    private String mSubscriptionTermsTitle;
    private String mSubscriptionTermsText;
    private List<CarouselFooterLink> mFooterLinks;

    public Builder() {}

    public Builder(CarouselFooter carouselFooter) {
      mSubscriptionTermsTitle = carouselFooter.mSubscriptionTermsTitle;
      mSubscriptionTermsText = carouselFooter.mSubscriptionTermsText;
      mFooterLinks = CollectionUtils.safeCopy(carouselFooter.mFooterLinks);
    }

    @JsonProperty("subscriptionTermsTitle")
    private Builder subscriptionTermsTitle(String subscriptionTermsTitle) {
      mSubscriptionTermsTitle = subscriptionTermsTitle;
      return this;
    }

    @JsonProperty("subscriptionTermsText")
    private Builder subscriptionTermsText(String subscriptionTermsText) {
      mSubscriptionTermsText = subscriptionTermsText;
      return this;
    }

    @JsonProperty("footerLinks")
    private Builder footerLinks(List<CarouselFooterLink> footerLinks) {
      mFooterLinks = footerLinks;
      return this;
    }

    public CarouselFooter build() {
      return new CarouselFooter(this);
    }
  }
}
