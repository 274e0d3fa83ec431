package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

/** Mixin for OoiSnippet on the app's mappers: a snippet of a type the app does not know is read as an OtherSnippet. */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true,
        defaultImpl = OtherSnippet.class)
public abstract class OoiSnippetMixin {
}
