package com.zendelix.sdk.objects;

/** An object that can tell whether it holds the values it needs. */
public interface Validatable {
    boolean isValid();
}
