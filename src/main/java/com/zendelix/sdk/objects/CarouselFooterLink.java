package com.zendelix.sdk.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * A link in a carousel footer: the text shown and the link it opens.
 */
@JsonDeserialize(builder = CarouselFooterLink.Builder.class)
public class CarouselFooterLink {

  private final String mLinkText;

  private final String mLink;

  /**
   * Returns the text shown for the link.
   */
  public String getLinkText() {
    return mLinkText;
  }

  /**
   * Returns the link (a URL or an app link).
   */
  public String getLink() {
    return mLink;
  }

  public Builder newBuilder() {
    return new Builder(this);
  }

  private CarouselFooterLink(Builder builder) {
    mLinkText = builder.mLinkText;
    mLink = builder.mLink;
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Setters are private and build is public. Values come from Jackson or from the copy
   * constructor.
   */
  public static final class Builder {
    private String mLinkText;
    private String mLink;

    public Builder() {}

    public Builder(CarouselFooterLink carouselFooterLink) {
      mLinkText = carouselFooterLink.mLinkText;
      mLink = carouselFooterLink.mLink;
    }

    @JsonProperty("linkText")
    private Builder linkText(String linkText) {
      mLinkText = linkText;
      return this;
    }

    @JsonProperty("link")
    private Builder link(String link) {
      mLink = link;
      return this;
    }

    public CarouselFooterLink build() {
      return new CarouselFooterLink(this);
    }
  }
}
