/*
 * Holds one read-only set of filter, ordering and paging options for SyncEngineObjectStore.query
 * and queryLocalIds. Callers start from builder() or from newBuilder() on an existing query, chain
 * setters that each replace one option, and call build(). build() passes the Builder to the
 * constructor, which copies every Builder field into a val. Options are grouped by condition, then
 * by value type (String, Double, Int, Long), and a null leaves that condition unset. Maps and sets
 * pass through build and newBuilder by reference and are never copied.
 */
package com.zendelix.sdk.api.sync.store.objects

import androidx.core.util.Pair
import com.zendelix.sdk.objects.BoundingBox

/**
 * A query over the stored sync objects. Every set filter must match; property names are paths
 * into the stored document, e.g. "json.meta.timestamp.lastModifiedAt" or "json.point[0]".
 * -1 for count and startIndex means no pagination.
 */
class SyncEngineObjectStoreQuery private constructor(builder: Builder) {
    /**
     * Property paths grouped by the type their value is read as. These four sets name paths only,
     * with no value to compare, unlike the maps that follow.
     */
    val selectedStringProperties: Set<String>? = builder.selectedStringProperties
    val selectedDoubleProperties: Set<String>? = builder.selectedDoubleProperties
    val selectedIntegerProperties: Set<String>? = builder.selectedIntegerProperties
    val selectedLongProperties: Set<String>? = builder.selectedLongProperties
    /**
     * Each entry pairs a property path with the value it must equal. The map an entry goes in
     * fixes the Kotlin type of that value: String, Double, Int or Long.
     */
    val equalStringProperties: Map<String, String>? = builder.equalStringProperties
    val equalDoubleProperties: Map<String, Double>? = builder.equalDoubleProperties
    val equalIntegerProperties: Map<String, Int>? = builder.equalIntegerProperties
    val equalLongProperties: Map<String, Long>? = builder.equalLongProperties
    /**
     * Same shape as the equal maps, with the opposite test: the stored value must differ from the
     * given one.
     */
    val notEqualStringProperties: Map<String, String>? = builder.notEqualStringProperties
    val notEqualDoubleProperties: Map<String, Double>? = builder.notEqualDoubleProperties
    val notEqualIntegerProperties: Map<String, Int>? = builder.notEqualIntegerProperties
    val notEqualLongProperties: Map<String, Long>? = builder.notEqualLongProperties
    /**
     * Path sets with no value attached: the property must be true, or must be false.
     */
    val trueBooleanProperties: Set<String>? = builder.trueBooleanProperties
    val falseBooleanProperties: Set<String>? = builder.falseBooleanProperties
    /**
     * Presence tests: nullOrMissingProperties matches where the property is null or absent, and
     * notNullOrMissingProperties asks for the reverse.
     */
    val nullOrMissingProperties: Set<String>? = builder.nullOrMissingProperties
    val notNullOrMissingProperties: Set<String>? = builder.notNullOrMissingProperties
    /**
     * Each path maps to the set of acceptable values, so mapOf("json.status" to setOf("A", "B"))
     * in anyOfStringProperties accepts A or B.
     */
    val anyOfStringProperties: Map<String, Set<String>>? = builder.anyOfStringProperties
    val anyOfDoubleProperties: Map<String, Set<Double>>? = builder.anyOfDoubleProperties
    val anyOfIntegerProperties: Map<String, Set<Int>>? = builder.anyOfIntegerProperties
    val anyOfLongProperties: Map<String, Set<Long>>? = builder.anyOfLongProperties
    /**
     * The negated form of the anyOf maps: the property value must not be in the given set.
     */
    val noneOfStringProperties: Map<String, Set<String>>? = builder.noneOfStringProperties
    val noneOfDoubleProperties: Map<String, Set<Double>>? = builder.noneOfDoubleProperties
    val noneOfIntegerProperties: Map<String, Set<Int>>? = builder.noneOfIntegerProperties
    val noneOfLongProperties: Map<String, Set<Long>>? = builder.noneOfLongProperties
    /**
     * Lower bounds per path, split by numeric type; unlike equality and membership, there is no
     * String variant.
     */
    val greaterThanDoubleProperties: Map<String, Double>? = builder.greaterThanDoubleProperties
    val greaterThanIntegerProperties: Map<String, Int>? = builder.greaterThanIntegerProperties
    val greaterThanLongProperties: Map<String, Long>? = builder.greaterThanLongProperties
    /**
     * Upper bounds with the same numeric split. A path can appear in both a greaterThan and a
     * lessThan map to form a range, such as greater than 10 and less than 20.
     */
    val lessThanDoubleProperties: Map<String, Double>? = builder.lessThanDoubleProperties
    val lessThanIntegerProperties: Map<String, Int>? = builder.lessThanIntegerProperties
    val lessThanLongProperties: Map<String, Long>? = builder.lessThanLongProperties
    /**
     * Each value is an androidx Pair whose first part is a nullable String and whose second part
     * is a nullable set of values of the map's type. Both parts may be null as declared, and this
     * class stores the pair without checking either part.
     */
    val containedInStringProperties: Map<String, Pair<String?, Set<String>?>>? = builder.containedInStringProperties
    val containedInDoubleProperties: Map<String, Pair<String?, Set<Double>?>>? = builder.containedInDoubleProperties
    val containedInIntegerProperties: Map<String, Pair<String?, Set<Int>?>>? = builder.containedInIntegerProperties
    val containedInLongProperties: Map<String, Pair<String?, Set<Long>?>>? = builder.containedInLongProperties
    /**
     * Same Pair shape as the containedIn maps, for the negated test.
     */
    val notContainedInStringProperties: Map<String, Pair<String?, Set<String>?>>? = builder.notContainedInStringProperties
    val notContainedInDoubleProperties: Map<String, Pair<String?, Set<Double>?>>? = builder.notContainedInDoubleProperties
    val notContainedInIntegerProperties: Map<String, Pair<String?, Set<Int>?>>? = builder.notContainedInIntegerProperties
    val notContainedInLongProperties: Map<String, Pair<String?, Set<Long>?>>? = builder.notContainedInLongProperties
    /**
     * Same Pair shape again, with one map per value type.
     */
    val anyContainedInStringProperties: Map<String, Pair<String?, Set<String>?>>? = builder.anyContainedInStringProperties
    val anyContainedInDoubleProperties: Map<String, Pair<String?, Set<Double>?>>? = builder.anyContainedInDoubleProperties
    val anyContainedInIntegerProperties: Map<String, Pair<String?, Set<Int>?>>? = builder.anyContainedInIntegerProperties
    val anyContainedInLongProperties: Map<String, Pair<String?, Set<Long>?>>? = builder.anyContainedInLongProperties
    /**
     * Geometry tests keyed by property path, each with one BoundingBox. This map is for
     * containment and the next one is for intersection.
     */
    val containedInBoundingBoxProperties: Map<String, BoundingBox>? = builder.containedInBoundingBoxProperties
    val intersectBoundingBoxProperties: Map<String, BoundingBox>? = builder.intersectBoundingBoxProperties
    /**
     * Maps a path to a Pair of a nullable String and a non-null String; unlike the containedIn
     * pairs, the second part can't be null.
     */
    val regexProperties: Map<String, Pair<String?, String>>? = builder.regexProperties
    /**
     * Null unless the Builder set it. The two flags after it default to false and are kept even
     * when no ordering property is set.
     */
    val orderingProperty: String? = builder.orderingProperty
    val isOrderingDescending: Boolean = builder.orderingDescending
    val isOrderingLowercase: Boolean = builder.orderingLowercase
    /**
     * The Builder starts both at -1, so setting only count, as in count(25), leaves startIndex at
     * -1.
     */
    val count: Int = builder.count
    val startIndex: Int = builder.startIndex
    /**
     * False unless the Builder set it.
     */
    val allowDeletedObjects: Boolean = builder.allowDeletedObjects

    /**
     * Returns a Builder preloaded with each value of this query, so a variant needs only the
     * setters that change. For example, q.newBuilder().startIndex(50).build() keeps every filter
     * and ordering of q and changes only startIndex. The Builder's fields are assigned directly,
     * and maps and sets are shared with this query rather than copied.
     */
    fun newBuilder(): Builder = Builder().also { b ->
        b.selectedStringProperties = selectedStringProperties
        b.selectedDoubleProperties = selectedDoubleProperties
        b.selectedIntegerProperties = selectedIntegerProperties
        b.selectedLongProperties = selectedLongProperties
        b.equalStringProperties = equalStringProperties
        b.equalDoubleProperties = equalDoubleProperties
        b.equalIntegerProperties = equalIntegerProperties
        b.equalLongProperties = equalLongProperties
        b.notEqualStringProperties = notEqualStringProperties
        b.notEqualDoubleProperties = notEqualDoubleProperties
        b.notEqualIntegerProperties = notEqualIntegerProperties
        b.notEqualLongProperties = notEqualLongProperties
        b.trueBooleanProperties = trueBooleanProperties
        b.falseBooleanProperties = falseBooleanProperties
        b.nullOrMissingProperties = nullOrMissingProperties
        b.notNullOrMissingProperties = notNullOrMissingProperties
        b.anyOfStringProperties = anyOfStringProperties
        b.anyOfDoubleProperties = anyOfDoubleProperties
        b.anyOfIntegerProperties = anyOfIntegerProperties
        b.anyOfLongProperties = anyOfLongProperties
        b.noneOfStringProperties = noneOfStringProperties
        b.noneOfDoubleProperties = noneOfDoubleProperties
        b.noneOfIntegerProperties = noneOfIntegerProperties
        b.noneOfLongProperties = noneOfLongProperties
        b.greaterThanDoubleProperties = greaterThanDoubleProperties
        b.greaterThanIntegerProperties = greaterThanIntegerProperties
        b.greaterThanLongProperties = greaterThanLongProperties
        b.lessThanDoubleProperties = lessThanDoubleProperties
        b.lessThanIntegerProperties = lessThanIntegerProperties
        b.lessThanLongProperties = lessThanLongProperties
        b.containedInStringProperties = containedInStringProperties
        b.containedInDoubleProperties = containedInDoubleProperties
        b.containedInIntegerProperties = containedInIntegerProperties
        b.containedInLongProperties = containedInLongProperties
        b.notContainedInStringProperties = notContainedInStringProperties
        b.notContainedInDoubleProperties = notContainedInDoubleProperties
        b.notContainedInIntegerProperties = notContainedInIntegerProperties
        b.notContainedInLongProperties = notContainedInLongProperties
        b.anyContainedInStringProperties = anyContainedInStringProperties
        b.anyContainedInDoubleProperties = anyContainedInDoubleProperties
        b.anyContainedInIntegerProperties = anyContainedInIntegerProperties
        b.anyContainedInLongProperties = anyContainedInLongProperties
        b.containedInBoundingBoxProperties = containedInBoundingBoxProperties
        b.intersectBoundingBoxProperties = intersectBoundingBoxProperties
        b.regexProperties = regexProperties
        b.orderingProperty = orderingProperty
        b.orderingDescending = isOrderingDescending
        b.orderingLowercase = isOrderingLowercase
        b.count = count
        b.startIndex = startIndex
        b.allowDeletedObjects = allowDeletedObjects
    }

    /**
     * The internal constructor means code outside this module gets a Builder only through
     * builder() or newBuilder().
     */
    class Builder internal constructor() {
        /**
         * The fields are internal so the query's constructor and newBuilder can read and write
         * them without going through the setters. Every filter starts as null.
         */
        internal var selectedStringProperties: Set<String>? = null
        internal var selectedDoubleProperties: Set<String>? = null
        internal var selectedIntegerProperties: Set<String>? = null
        internal var selectedLongProperties: Set<String>? = null
        internal var equalStringProperties: Map<String, String>? = null
        internal var equalDoubleProperties: Map<String, Double>? = null
        internal var equalIntegerProperties: Map<String, Int>? = null
        internal var equalLongProperties: Map<String, Long>? = null
        internal var notEqualStringProperties: Map<String, String>? = null
        internal var notEqualDoubleProperties: Map<String, Double>? = null
        internal var notEqualIntegerProperties: Map<String, Int>? = null
        internal var notEqualLongProperties: Map<String, Long>? = null
        internal var trueBooleanProperties: Set<String>? = null
        internal var falseBooleanProperties: Set<String>? = null
        internal var nullOrMissingProperties: Set<String>? = null
        internal var notNullOrMissingProperties: Set<String>? = null
        internal var anyOfStringProperties: Map<String, Set<String>>? = null
        internal var anyOfDoubleProperties: Map<String, Set<Double>>? = null
        internal var anyOfIntegerProperties: Map<String, Set<Int>>? = null
        internal var anyOfLongProperties: Map<String, Set<Long>>? = null
        internal var noneOfStringProperties: Map<String, Set<String>>? = null
        internal var noneOfDoubleProperties: Map<String, Set<Double>>? = null
        internal var noneOfIntegerProperties: Map<String, Set<Int>>? = null
        internal var noneOfLongProperties: Map<String, Set<Long>>? = null
        internal var greaterThanDoubleProperties: Map<String, Double>? = null
        internal var greaterThanIntegerProperties: Map<String, Int>? = null
        internal var greaterThanLongProperties: Map<String, Long>? = null
        internal var lessThanDoubleProperties: Map<String, Double>? = null
        internal var lessThanIntegerProperties: Map<String, Int>? = null
        internal var lessThanLongProperties: Map<String, Long>? = null
        /**
         * These types must match the query's declared Pair types exactly, because the constructor
         * assigns them without any conversion.
         */
        internal var containedInStringProperties: Map<String, Pair<String?, Set<String>?>>? = null
        internal var containedInDoubleProperties: Map<String, Pair<String?, Set<Double>?>>? = null
        internal var containedInIntegerProperties: Map<String, Pair<String?, Set<Int>?>>? = null
        internal var containedInLongProperties: Map<String, Pair<String?, Set<Long>?>>? = null
        internal var notContainedInStringProperties: Map<String, Pair<String?, Set<String>?>>? = null
        internal var notContainedInDoubleProperties: Map<String, Pair<String?, Set<Double>?>>? = null
        internal var notContainedInIntegerProperties: Map<String, Pair<String?, Set<Int>?>>? = null
        internal var notContainedInLongProperties: Map<String, Pair<String?, Set<Long>?>>? = null
        internal var anyContainedInStringProperties: Map<String, Pair<String?, Set<String>?>>? = null
        internal var anyContainedInDoubleProperties: Map<String, Pair<String?, Set<Double>?>>? = null
        internal var anyContainedInIntegerProperties: Map<String, Pair<String?, Set<Int>?>>? = null
        internal var anyContainedInLongProperties: Map<String, Pair<String?, Set<Long>?>>? = null
        internal var containedInBoundingBoxProperties: Map<String, BoundingBox>? = null
        internal var intersectBoundingBoxProperties: Map<String, BoundingBox>? = null
        internal var regexProperties: Map<String, Pair<String?, String>>? = null
        internal var orderingProperty: String? = null
        /**
         * Both ordering flags start false and are set independently of orderingProperty.
         */
        internal var orderingDescending = false
        internal var orderingLowercase = false
        /**
         * Both start at -1. No setter checks the range, so 0 or other negative values pass through
         * unchanged.
         */
        internal var count = -1
        internal var startIndex = -1
        internal var allowDeletedObjects = false

        /**
         * Each setter replaces the whole value rather than merging: calling equalStringProperties
         * twice keeps only the second map, and passing null clears it. apply returns this Builder,
         * so calls chain, as in builder().count(10).startIndex(0).build().
         */
        fun selectedStringProperties(value: Set<String>?) = apply { selectedStringProperties = value }
        fun selectedDoubleProperties(value: Set<String>?) = apply { selectedDoubleProperties = value }
        fun selectedIntegerProperties(value: Set<String>?) = apply { selectedIntegerProperties = value }
        fun selectedLongProperties(value: Set<String>?) = apply { selectedLongProperties = value }
        fun equalStringProperties(value: Map<String, String>?) = apply { equalStringProperties = value }
        fun equalDoubleProperties(value: Map<String, Double>?) = apply { equalDoubleProperties = value }
        fun equalIntegerProperties(value: Map<String, Int>?) = apply { equalIntegerProperties = value }
        fun equalLongProperties(value: Map<String, Long>?) = apply { equalLongProperties = value }
        fun notEqualStringProperties(value: Map<String, String>?) = apply { notEqualStringProperties = value }
        fun notEqualDoubleProperties(value: Map<String, Double>?) = apply { notEqualDoubleProperties = value }
        fun notEqualIntegerProperties(value: Map<String, Int>?) = apply { notEqualIntegerProperties = value }
        fun notEqualLongProperties(value: Map<String, Long>?) = apply { notEqualLongProperties = value }
        fun trueBooleanProperties(value: Set<String>?) = apply { trueBooleanProperties = value }
        fun falseBooleanProperties(value: Set<String>?) = apply { falseBooleanProperties = value }
        fun nullOrMissingProperties(value: Set<String>?) = apply { nullOrMissingProperties = value }
        fun notNullOrMissingProperties(value: Set<String>?) = apply { notNullOrMissingProperties = value }
        /**
         * Pass the full map at once, because a later call for the same condition drops every entry
         * given earlier.
         */
        fun anyOfStringProperties(value: Map<String, Set<String>>?) = apply { anyOfStringProperties = value }
        fun anyOfDoubleProperties(value: Map<String, Set<Double>>?) = apply { anyOfDoubleProperties = value }
        fun anyOfIntegerProperties(value: Map<String, Set<Int>>?) = apply { anyOfIntegerProperties = value }
        fun anyOfLongProperties(value: Map<String, Set<Long>>?) = apply { anyOfLongProperties = value }
        fun noneOfStringProperties(value: Map<String, Set<String>>?) = apply { noneOfStringProperties = value }
        fun noneOfDoubleProperties(value: Map<String, Set<Double>>?) = apply { noneOfDoubleProperties = value }
        fun noneOfIntegerProperties(value: Map<String, Set<Int>>?) = apply { noneOfIntegerProperties = value }
        fun noneOfLongProperties(value: Map<String, Set<Long>>?) = apply { noneOfLongProperties = value }
        fun greaterThanDoubleProperties(value: Map<String, Double>?) = apply { greaterThanDoubleProperties = value }
        fun greaterThanIntegerProperties(value: Map<String, Int>?) = apply { greaterThanIntegerProperties = value }
        fun greaterThanLongProperties(value: Map<String, Long>?) = apply { greaterThanLongProperties = value }
        fun lessThanDoubleProperties(value: Map<String, Double>?) = apply { lessThanDoubleProperties = value }
        fun lessThanIntegerProperties(value: Map<String, Int>?) = apply { lessThanIntegerProperties = value }
        fun lessThanLongProperties(value: Map<String, Long>?) = apply { lessThanLongProperties = value }
        /**
         * Pairs are stored as given, so a Pair with both parts null is accepted.
         */
        fun containedInStringProperties(value: Map<String, Pair<String?, Set<String>?>>?) = apply { containedInStringProperties = value }
        fun containedInDoubleProperties(value: Map<String, Pair<String?, Set<Double>?>>?) = apply { containedInDoubleProperties = value }
        fun containedInIntegerProperties(value: Map<String, Pair<String?, Set<Int>?>>?) = apply { containedInIntegerProperties = value }
        fun containedInLongProperties(value: Map<String, Pair<String?, Set<Long>?>>?) = apply { containedInLongProperties = value }
        fun notContainedInStringProperties(value: Map<String, Pair<String?, Set<String>?>>?) = apply { notContainedInStringProperties = value }
        fun notContainedInDoubleProperties(value: Map<String, Pair<String?, Set<Double>?>>?) = apply { notContainedInDoubleProperties = value }
        fun notContainedInIntegerProperties(value: Map<String, Pair<String?, Set<Int>?>>?) = apply { notContainedInIntegerProperties = value }
        fun notContainedInLongProperties(value: Map<String, Pair<String?, Set<Long>?>>?) = apply { notContainedInLongProperties = value }
        fun anyContainedInStringProperties(value: Map<String, Pair<String?, Set<String>?>>?) = apply { anyContainedInStringProperties = value }
        fun anyContainedInDoubleProperties(value: Map<String, Pair<String?, Set<Double>?>>?) = apply { anyContainedInDoubleProperties = value }
        fun anyContainedInIntegerProperties(value: Map<String, Pair<String?, Set<Int>?>>?) = apply { anyContainedInIntegerProperties = value }
        fun anyContainedInLongProperties(value: Map<String, Pair<String?, Set<Long>?>>?) = apply { anyContainedInLongProperties = value }
        fun containedInBoundingBoxProperties(value: Map<String, BoundingBox>?) = apply { containedInBoundingBoxProperties = value }
        fun intersectBoundingBoxProperties(value: Map<String, BoundingBox>?) = apply { intersectBoundingBoxProperties = value }
        fun regexProperties(value: Map<String, Pair<String?, String>>?) = apply { regexProperties = value }
        /**
         * null clears the ordering property, and the two flags below keep whatever values they
         * hold.
         */
        fun orderingProperty(value: String?) = apply { orderingProperty = value }
        fun orderingDescending(value: Boolean) = apply { orderingDescending = value }
        fun orderingLowercase(value: Boolean) = apply { orderingLowercase = value }
        /**
         * Any Int is accepted; the only special value in this class is the -1 default.
         */
        fun count(value: Int) = apply { count = value }
        fun startIndex(value: Int) = apply { startIndex = value }
        fun allowDeletedObjects(value: Boolean) = apply { allowDeletedObjects = value }
        /**
         * The constructor reads each Builder field once, so later setter calls on this Builder
         * don't change the fields of a query already built. Two queries built from one Builder
         * share the same collections.
         */
        fun build() = SyncEngineObjectStoreQuery(this)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
