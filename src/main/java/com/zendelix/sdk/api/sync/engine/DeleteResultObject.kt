/*
 * Pairs a deleted object's id with its optional parent id.
 */
package com.zendelix.sdk.api.sync.engine

public class DeleteResultObject(public val id: String, public val parentId: String?)
