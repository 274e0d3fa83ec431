/*
 * Turns the avalanche report snippet into its detailed form by adding texts, images and a history
 * list of Report entries. Its single Builder inherits the snippet's setters and adds setters for
 * these three. build() passes everything to the constructor, which forwards the builder to
 * super(builder) before reading its own fields. The image helpers write a new list into the
 * builder rather than editing the current one, except removeImage on a null list, which changes
 * nothing.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ooi.Report;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.AvalancheReportSnippet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@JsonDeserialize(builder = AvalancheReport.Builder.class)
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class AvalancheReport extends AvalancheReportSnippet implements OoiDetailed {
    private final Texts mTexts;
    private final List<Image> mImages;
    private final List<Report> mHistory;

    protected AvalancheReport(Builder builder) {
        super(builder);
        mTexts = builder.mTexts;
        mImages = builder.mImages;
        mHistory = builder.mHistory;
    }

    @JsonProperty("texts")
    public Texts getTexts() { return mTexts; }

    @JsonProperty("images")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<Image> getImages() { return mImages != null ? mImages : Collections.emptyList(); }

    /**
     * Null reads as empty, and NON_EMPTY drops "history" from the JSON in both cases.
     */
    @JsonProperty("history")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<Report> getHistory() { return mHistory != null ? mHistory : Collections.emptyList(); }

    @Override
    public void apply(OoiDetailedAction action) { action.handle(this); }

    @Override
    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    public static final class Builder extends AvalancheReportBaseBuilder<Builder, AvalancheReport> implements OoiDetailedBuilder<Builder, AvalancheReport> {
        Texts mTexts;
        List<Image> mImages;
        List<Report> mHistory;

        public Builder() { }

        /**
         * All three are taken as references, so the new builder and the source report share their
         * lists until a setter or image helper replaces one.
         */
        public Builder(AvalancheReport object) {
            super(object);
            mTexts = object.mTexts;
            mImages = object.mImages;
            mHistory = object.mHistory;
        }

        @Override
        public Builder self() { return this; }

        @Override
        public AvalancheReport build() { return new AvalancheReport(this); }

        @JsonProperty("texts")
        public Builder texts(Texts texts) { mTexts = texts; return this; }

        @JsonProperty("images")
        public Builder images(List<Image> images) { mImages = images; return this; }

        @JsonProperty("history")
        public Builder history(List<Report> history) { mHistory = history; return this; }

        /**
         * Works on a copy found by equals. If an equal image is present, it is swapped in only
         * when replaceExisting is true; if none is present, the image is appended. For example,
         * [a] plus c gives [a, c].
         */
        @Override
        public Builder addImage(Image image, boolean replaceExisting) {
            List<Image> images = mImages != null ? new ArrayList<>(mImages) : new ArrayList<>();
            int index = images.indexOf(image);
            if (index >= 0 && replaceExisting) images.set(index, image);
            else if (index < 0) images.add(image);
            mImages = images;
            return this;
        }

        @Override
        public Builder removeImage(Image image) {
            // A null list is left null. Otherwise the first equal element, if any, is removed from
            // a copy, and the copy replaces the builder's list.
            if (mImages == null) return this;
            List<Image> images = new ArrayList<>(mImages);
            images.remove(image);
            mImages = images;
            return this;
        }
    }
}
