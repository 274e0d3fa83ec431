/*
 * Reports true for queries whose type is MY_MAP or PURCHASES, false otherwise.
 */
package app.extensions

import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.query.RepositoryQuery

internal fun RepositoryQuery.supportsDifferentOoiTypes(): Boolean {
    return type == Repository.Type.MY_MAP || type == Repository.Type.PURCHASES
}
