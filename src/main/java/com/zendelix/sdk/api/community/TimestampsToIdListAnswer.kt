/*
 * Maps the combined timestamp list straight into an IdListAnswer, passing the list itself, its
 * size and 0, with null for the other two arguments.
 */
package com.zendelix.sdk.api.community

import com.zendelix.sdk.api.IdListAnswer
import com.zendelix.sdk.objects.IdObject

/**
 * Transforms the [List] of [IdObjects][IdObject] to a [IdListAnswer].
 */
internal object TimestampsToIdListAnswer : (List<IdObject>) -> IdListAnswer {
    override fun invoke(list: List<IdObject>): IdListAnswer {
        return IdListAnswer(
            list,
            null,
            list.size,
            0,
            null
        )
    }
}
