/*
 * Snippet of type BASKET holding a list of IdObject items, a background color string and a
 * nullable starred flag. Jackson reads it through Builder. The snippet's getItems never returns
 * null, and NON_EMPTY drops an empty list on write. The generic BasketBaseBuilder carries the
 * setters, so subclass builders chain with their own type.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import java.util.Collections;
import java.util.List;

@JsonDeserialize(builder = BasketSnippet.Builder.class)
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class BasketSnippet extends OoiSnippetBase {
    private final List<IdObject> mItems;
    private final String mBackgroundColor;
    /**
     * A boxed Boolean, so null means the value was not given, which is kept distinct from false.
     */
    private final Boolean mStarredByLoggedInUser;

    protected BasketSnippet(BasketBaseBuilder<?, ?> builder) {
        super(builder);
        mItems = builder.mItems;
        mBackgroundColor = builder.mBackgroundColor;
        mStarredByLoggedInUser = builder.mStarredByLoggedInUser;
    }

    @JsonProperty("items")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<IdObject> getItems() { return mItems != null ? mItems : Collections.emptyList(); }

    @JsonProperty("backgroundColor")
    public String getBackgroundColor() { return mBackgroundColor; }

    @JsonProperty("starredByLoggedInUser")
    public Boolean getStarredByLoggedInUser() { return mStarredByLoggedInUser; }

    @Override
    public OoiType getType() { return OoiType.BASKET; }

    @Override
    public void apply(OoiSnippetAction action) { action.handle(this); }

    @Override
    public BasketBaseBuilder<?, ?> newBuilder() { return new Builder(this); }

    public abstract static class BasketBaseBuilder<B extends BasketBaseBuilder<B, T>, T extends BasketSnippet> extends OoiBaseBuilder<B, T> {
        List<IdObject> mItems;
        String mBackgroundColor;
        Boolean mStarredByLoggedInUser;

        protected BasketBaseBuilder() { }

        /**
         * Copies the items list by reference, so the builder and the source snippet share one
         * list.
         */
        protected BasketBaseBuilder(BasketSnippet object) {
            super(object);
            mItems = object.mItems;
            mBackgroundColor = object.mBackgroundColor;
            mStarredByLoggedInUser = object.mStarredByLoggedInUser;
        }

        @JsonProperty("items")
        public B items(List<IdObject> items) { mItems = items; return self(); }

        @JsonProperty("backgroundColor")
        public B backgroundColor(String backgroundColor) { mBackgroundColor = backgroundColor; return self(); }

        /**
         * Accepts null, which resets the flag to the not-given state.
         */
        @JsonProperty("starredByLoggedInUser")
        public B starredByLoggedInUser(Boolean starredByLoggedInUser) { mStarredByLoggedInUser = starredByLoggedInUser; return self(); }
        /**
         * Builder-side read of the items as set, returning null when none were given, unlike the
         * snippet getter, which substitutes an empty list.
         */
        public List<IdObject> getItems() { return mItems; }
    }

    public static final class Builder extends BasketBaseBuilder<Builder, BasketSnippet> {
        public Builder() { }

        public Builder(BasketSnippet object) { super(object); }

        @Override
        public Builder self() { return this; }

        @Override
        public BasketSnippet build() { return new BasketSnippet(this); }
    }
}
