package com.zendelix.sdk.api.community.query.content

import com.zendelix.sdk.api.GetQuery
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.paging.IdBlockQuery

/**
 * A query for the content of one user or organization (`<ownerType>/<id>/content`), optionally of one
 * content type. Owner and type are kept as parameters, so the query survives being written out as a
 * query string and read back.
 */
abstract class ContentQuery protected constructor(builder: Builder<*, *>) : GetQuery(builder), IdBlockQuery<ContentQuery> {

    enum class ParameterName(val rawValue: String) {
        OWNER_ID("ownerId"),
        OWNER_TYPE("ownerType"),
        TYPE("type"),
        COUNT("count"),
        START_INDEX("startIndex"),
    }

    /** The id of the owner. */
    val id: String = builder.get(ParameterName.OWNER_ID.rawValue)
        ?: throw IllegalArgumentException("id must not be null")

    /** The type of the owner: user or organization. */
    val ownerType: OoiType = builder.get(ParameterName.OWNER_TYPE.rawValue)?.let { OoiType.from(it) }
        ?: throw IllegalArgumentException("ownerType must not be null")

    override val count: Int?
        get() = getIntValue(ParameterName.COUNT.rawValue)

    val startIndex: Int?
        get() = getIntValue(ParameterName.START_INDEX.rawValue)

    abstract override fun newBlockQuery(count: Int, startIndex: Int): ContentQuery

    /** Builds a content query; [type] is the content type it asks for, null for all. */
    abstract class Builder<B : Builder<B, Q>, Q : ContentQuery> : GetQueryBuilder<B, Q> {

        constructor(type: OoiType?) : super() {
            type?.let { set(ParameterName.TYPE.rawValue, it.mRawValue) }
        }

        constructor(query: ContentQuery) : super(query)

        fun id(id: String?): B = set(ParameterName.OWNER_ID.rawValue, id)

        fun ownerType(ownerType: OoiType?): B = set(ParameterName.OWNER_TYPE.rawValue, ownerType?.mRawValue)

        /** The content of the user with [userId]. */
        fun userId(userId: String?): B = id(userId).ownerType(OoiType.USER)

        /** The content of the organization with [organizationId]. */
        fun organizationId(organizationId: String?): B = id(organizationId).ownerType(OoiType.ORGANIZATION)

        fun count(count: Int): B = set(ParameterName.COUNT.rawValue, count)

        fun startIndex(startIndex: Int): B = set(ParameterName.START_INDEX.rawValue, startIndex)
    }
}
