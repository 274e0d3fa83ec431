package com.zendelix.sdk.api.filter;

/**
 * A tag type selecting the builder based constructor of {@link FilterQueryX}.
 */
public final class FilterQueryConstructorTag {
}
