/*
 * Holds the detailed form of a condition: ConditionSnippet's fields plus texts, images, a list of
 * IdObject references and an activity string. Builder collects values from code, or from JSON
 * through its @JsonProperty setters. build() then hands the builder to the protected constructor,
 * which copies each reference. newBuilder() works the other way, seeding a builder from an
 * existing condition so one value can be changed and a new object built.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.ConditionSnippet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@JsonDeserialize(builder = Condition.Builder.class)
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class Condition extends ConditionSnippet implements OoiDetailed {
    private final Texts mTexts;
    private final List<Image> mImages;
    private final List<IdObject> mOois;
    private final String mActivity;

    protected Condition(Builder builder) {
        super(builder);
        mTexts = builder.mTexts;
        mImages = builder.mImages;
        mOois = builder.mOois;
        mActivity = builder.mActivity;
    }

    @JsonProperty("texts")
    public Texts getTexts() { return mTexts; }

    @JsonProperty("images")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<Image> getImages() { return mImages != null ? mImages : Collections.emptyList(); }

    /**
     * Both null and an empty list come back as an empty list, and the annotation then omits the
     * oois property from written JSON.
     */
    @JsonProperty("oois")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<IdObject> getOois() { return mOois != null ? mOois : Collections.emptyList(); }

    @JsonProperty("activity")
    public String getActivity() { return mActivity; }

    /**
     * Calls the action's handle overload for Condition, so one action type can treat each detailed
     * kind separately.
     */
    @Override
    public void apply(OoiDetailedAction action) { action.handle(this); }

    @Override
    public Builder newBuilder() { return new Builder(this); }

    public static Builder builder() { return new Builder(); }

    /**
     * Extending ConditionBaseBuilder with itself as the type argument lets the base setters return
     * this Builder.
     */
    public static final class Builder extends ConditionBaseBuilder<Builder, Condition> implements OoiDetailedBuilder<Builder, Condition> {
        Texts mTexts;
        List<Image> mImages;
        List<IdObject> mOois;
        String mActivity;

        public Builder() { }

        /**
         * super(object) copies the snippet fields. The lists are taken by reference, not copied.
         */
        public Builder(Condition object) {
            super(object);
            mTexts = object.mTexts;
            mImages = object.mImages;
            mOois = object.mOois;
            mActivity = object.mActivity;
        }

        @Override
        public Builder self() { return this; }

        @Override
        public Condition build() { return new Condition(this); }

        @JsonProperty("texts")
        public Builder texts(Texts texts) { mTexts = texts; return this; }

        @JsonProperty("images")
        public Builder images(List<Image> images) { mImages = images; return this; }

        @JsonProperty("oois")
        public Builder oois(List<IdObject> oois) { mOois = oois; return this; }

        @JsonProperty("activity")
        public Builder activity(String activity) { mActivity = activity; return this; }

        @Override
        public Builder addImage(Image image, boolean replaceExisting) {
            // Example: for [A, B] and an image C equal to neither, the copy becomes [A, B, C]. For
            // A2 equal to A, it becomes [A2, B] only when replaceExisting is true.
            List<Image> images = mImages != null ? new ArrayList<>(mImages) : new ArrayList<>();
            int index = images.indexOf(image);
            if (index >= 0 && replaceExisting) images.set(index, image);
            else if (index < 0) images.add(image);
            mImages = images;
            return this;
        }

        @Override
        public Builder removeImage(Image image) {
            if (mImages == null) return this;
            List<Image> images = new ArrayList<>(mImages);
            // ArrayList.remove with an object removes only the first equal entry, so a list [A, A]
            // becomes [A].
            images.remove(image);
            mImages = images;
            return this;
        }
    }
}
