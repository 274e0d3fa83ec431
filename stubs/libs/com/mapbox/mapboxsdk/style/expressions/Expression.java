// Stand-in for the map renderer, whose native library has no JVM build: a style expression kept as
// an operator and its arguments, written out in the style-JSON array form.
package com.mapbox.mapboxsdk.style.expressions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Expression {
    private final String operator;
    private final Object[] arguments;

    public Expression(String operator, Object... arguments) {
        this.operator = operator;
        this.arguments = arguments;
    }

    public String getOperator() { return operator; }

    public Object[] getArguments() { return arguments; }

    public static Expression get(String key) {
        return new Expression("get", literal(key));
    }

    public static Expression has(String key) {
        return new Expression("has", literal(key));
    }

    /** Pairs of condition and output, then the fallback output. */
    public static Expression switchCase(Expression... input) {
        return new Expression("case", (Object[]) input);
    }

    /** The input, pairs of label and output, then the fallback output. */
    public static Expression match(Expression... input) {
        return new Expression("match", (Object[]) input);
    }

    public static Expression in(Expression needle, Expression haystack) {
        return new Expression("in", needle, haystack);
    }

    public static Expression eq(Expression left, Expression right) {
        return new Expression("==", left, right);
    }

    public static Expression literal(String value) {
        return new ExpressionLiteral(value);
    }

    public static Expression literal(Number value) {
        return new ExpressionLiteral(value);
    }

    public static Expression literal(Object[] array) {
        return new Expression("literal", new ExpressionLiteral(array));
    }

    /** The JSON-array form of the expression ("literal" values stay plain). */
    public Object[] toArray() {
        List<Object> list = new ArrayList<>();
        list.add(operator);
        for (Object argument : arguments) {
            list.add(argument instanceof Expression ? ((Expression) argument).toValue() : argument);
        }
        return list.toArray();
    }

    Object toValue() {
        return toArray();
    }

    @Override
    public String toString() {
        return Arrays.deepToString(toArray());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Expression && Arrays.deepEquals(toArray(), ((Expression) o).toArray());
    }

    @Override
    public int hashCode() {
        return Arrays.deepHashCode(toArray());
    }

    public static class ExpressionLiteral extends Expression {
        private final Object literal;

        public ExpressionLiteral(Object literal) {
            super("literal");
            this.literal = literal;
        }

        public Object getLiteral() { return literal; }

        @Override
        Object toValue() { return literal; }

        @Override
        public Object[] toArray() { return new Object[]{"literal", literal}; }
    }
}
