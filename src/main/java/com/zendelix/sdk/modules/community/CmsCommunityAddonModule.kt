package com.zendelix.sdk.modules.community

import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.IdListAnswer
import com.zendelix.sdk.objects.community.authentication.Session
import com.zendelix.sdk.objects.community.synchronization.SyncAnswer
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.objects.ooi.verbose.Task
import com.zendelix.sdk.objects.ooi.verbose.User

/**
 * Community related requests for a CMS.
 */
interface CmsCommunityAddonModule : BaseModule {

    /**
     * Assigns a new logon organization to the current session (and user).
     *
     * @param logonOrganizationId The id of the target organization
     */
    fun setLogonOrganization(
        logonOrganizationId: String
    ): BaseRequest<Session>

    /**
     * Load all facilities.
     *
     * @param ids the list of facilities' ids
     *
     * @see Facility.id
     */
    fun loadFacilities(
        ids: List<String>
    ): BaseRequest<List<Facility>>

    /**
     * Load all available facilities ids.
     *
     * @see Facility.id
     */
    fun loadFacilityIds(): BaseRequest<IdListAnswer>

    /**
     * Delete a facility with the given [id].
     *
     * @param id The id of the facility to delete
     *
     * @see Facility
     */
    fun deleteFacility(
        id: String
    ): BaseRequest<Unit>

    /**
     * Updates a facility.
     *
     * @param id   The facility id
     * @param json The values to update
     *
     * @see Facility
     */
    fun updateFacility(
        id: String,
        json: ObjectNode
    ): BaseRequest<SyncAnswer<Facility>>

    /**
     * Create a facility.
     *
     * @param json The values to set
     *
     * @see Facility
     */
    fun createFacility(
        json: ObjectNode
    ): BaseRequest<SyncAnswer<Facility>>

    /**
     * Load all tasks.
     *
     * @param ids the list of task ids
     *
     * @see Task.id
     */
    fun loadTasks(
        ids: List<String>
    ): BaseRequest<List<Task>>

    /**
     * Load all available task ids.
     *
     * @see Task.id
     */
    fun loadTaskIds(): BaseRequest<IdListAnswer>

    /**
     * Delete a task with the given [id].
     *
     * @param id The id of the task to delete
     *
     * @see Task
     */
    fun deleteTask(
        id: String
    ): BaseRequest<Unit>

    /**
     * Update a task.
     *
     * @param id   The task id
     * @param json The values to update
     *
     * @see Task
     */
    fun updateTask(
        id: String,
        json: ObjectNode
    ): BaseRequest<SyncAnswer<Task>>

    /**
     * Create a task.
     *
     * @param json The values to set
     *
     * @see Task
     */
    fun createTask(
        json: ObjectNode
    ): BaseRequest<SyncAnswer<Task>>

    /**
     * Get possible assignees.
     */
    fun fetchResponsibles(): BaseRequest<List<User>>
}
