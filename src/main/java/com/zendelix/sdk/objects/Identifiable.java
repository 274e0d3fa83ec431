package com.zendelix.sdk.objects;

/** An object that carries an id. */
public interface Identifiable {
    String getId();
}
