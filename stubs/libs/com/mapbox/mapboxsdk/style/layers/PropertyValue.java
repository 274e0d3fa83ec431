// Stand-in for the map renderer, whose native library has no JVM build: one named layer property.
package com.mapbox.mapboxsdk.style.layers;

import com.mapbox.mapboxsdk.style.expressions.Expression;

public class PropertyValue<T> {
    public final String name;
    public final T value;

    public PropertyValue(String name, T value) {
        this.name = name;
        this.value = value;
    }

    public T getValue() { return value; }

    public boolean isExpression() { return value instanceof Expression; }

    public Expression getExpression() { return isExpression() ? (Expression) value : null; }

    @Override
    public String toString() { return name + ": " + value; }
}
