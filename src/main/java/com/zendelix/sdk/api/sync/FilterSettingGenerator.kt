/*
 * Turns a repository query into the filter settings the UI offers: a workflow-state choice, a
 * sort-order choice and an open-task option. Each is a FilterSetting with a filter type,
 * selectable values and a UI group. createFilterSettings calls the three creators in that order
 * and drops any that return null, so the list holds one to three entries, and the sort setting is
 * always present. allowsPublishing decides from the repository type, the PLAN label and a resource
 * flag; its result gates the workflow setting and several sort options. The remaining helpers read
 * a chosen sort value back to pick a snippet timestamp, and map workflow states to and from
 * backend string codes.
 */
package com.zendelix.sdk.api.sync

import android.content.Context
import com.zendelix.sdk.R
import com.zendelix.sdk.api.filter.FilterQueryX
import com.zendelix.sdk.api.sync.query.RepositoryQuery
import com.zendelix.sdk.api.sync.query.ToursRepositoryQuery
import com.zendelix.sdk.objects.filter.Filter
import com.zendelix.sdk.objects.filter.FilterSetting
import com.zendelix.sdk.objects.filter.FilterUI
import com.zendelix.sdk.objects.filter.FilterUIGroup
import com.zendelix.sdk.objects.filter.FilterValue
import com.zendelix.sdk.objects.filter.Parameter
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.utils.UriBuilder

/**
 * Generates the (list of) FilterSettings for the given repository / filter query.
 */
object FilterSettingGenerator {

    /**
     * Each sort value is one of these field names plus SORTED_BY_SUFFIX_ASCENDING or
     * SORTED_BY_SUFFIX_DESCENDING, e.g. "title" + " desc" = "title desc".
     * extractTimestampMatchingSortedByValue compares against these exact joined strings.
     */
    const val SORTED_BY_VALUE_TITLE = "title"

    const val SORTED_BY_VALUE_CREATED_AT = "createdAt"

    const val SORTED_BY_VALUE_LAST_MODIFIED_AT = "lastModifiedAt"

    const val SORTED_BY_VALUE_FIRST_PUBLISHED_AT = "firstPublishedAt"

    const val SORTED_BY_VALUE_BBOX_CENTER = "bboxcenter"

    const val SORTED_BY_VALUE_NEARBY = "nearby"

    const val SORTED_BY_VALUE_LENGTH = "length"

    const val SORTED_BY_VALUE_ASCENT = "ascent"

    const val SORTED_BY_VALUE_RANKING = "ranking"

    const val SORTED_BY_VALUE_RATING = "rating"

    /**
     * The leading space belongs to the suffix, so the stored value has exactly one space between
     * the field and the direction.
     */
    const val SORTED_BY_SUFFIX_ASCENDING = " asc"

    const val SORTED_BY_SUFFIX_DESCENDING = " desc"

    /**
     * This is also the key under which extractTimestampMatchingSortedByValue reads the chosen sort
     * from FilterQueryX parameters, so the setting name and that lookup must stay equal.
     */
    const val FILTER_SETTING_NAME_SORTED_BY = "sortedBy"

    const val FILTER_SETTING_NAME_WORKFLOW_STATES = "states"

    const val FILTER_SETTING_NAME_IS_OPEN = "isOpen"

    /**
     * Holds the same text as FILTER_SETTING_NAME_SORTED_BY but names the UI group, not the
     * setting.
     */
    private const val UI_GROUP_NAME_SORTED_BY = "sortedBy"

    private const val UI_GROUP_NAME_WORKFLOW = "workflow"

    /**
     * Offers a single option with value "true" inside a multi-select group named "properties",
     * under a MULTI_VALUE filter.
     */
    private fun createOpenTaskFilterSetting(
        context: Context,
        query: RepositoryQuery
    ): FilterSetting? {
        // Every repository type other than TASKS gets no open-task setting, and
        // createFilterSettings drops the null.
        if (query.type != Repository.Type.TASKS) {
            return null
        }
        return FilterSetting.builder()
            .name(FILTER_SETTING_NAME_IS_OPEN)
            .filter(
                Filter.builder()
                    .type(Parameter.Type.MULTI_VALUE)
                    .build()
            )
            .ui(
                FilterUI.builder()
                    .values(
                        listOf(
                            FilterValue.builder()
                                .title(context.getString(R.string.filter_is_open_title))
                                .value("true")
                                .build()
                        )
                    )
                    .type(FilterUI.Type.SELECT)
                    .group(
                        FilterUIGroup.builder()
                            .title(context.getString(R.string.filter_is_open_group))
                            .name("properties")
                            .type(FilterUIGroup.Type.MULTI_SELECT)
                            .build()
                    )
                    .build()
            )
            .build()
    }

    /**
     * Builds the single-value sort setting, whose options grow with the repository type. Example:
     * an own-content TOURS query whose forbiddenLabels contain PLAN gets 4 base + 4 ascent/length
     * + 2 published + 4 modified/created + 4 ranking/rating = 18 options, in that order.
     */
    private fun createSortFilterSetting(
        context: Context,
        query: RepositoryQuery
    ): FilterSetting {
        // Computed here for the modified/created options; allowsPublishing repeats the same lookup
        // internally.
        val isOwnContentRepositoryType = RepositoryManager.instance(context)
            .utils()
            .isOwnContentRepositoryType(query.type)

        val allowsPublishing = allowsPublishing(context, query)

        // Add sort order filters
        val sortOrders = mutableListOf<FilterValue>()
        // These four options are added for every query. The first is titled as the default sort,
        // but isDefault is not set on it.
        sortOrders.add(
            FilterValue.builder()
                .title(context.getString(R.string.filter_sort_default))
                .value(SORTED_BY_VALUE_TITLE + SORTED_BY_SUFFIX_ASCENDING)
                .build()
        )
        sortOrders.add(
            FilterValue.builder()
                .title(context.getString(R.string.filter_sort_name))
                .value(SORTED_BY_VALUE_TITLE + SORTED_BY_SUFFIX_DESCENDING)
                .build()
        )
        sortOrders.add(
            FilterValue.builder()
                .title(context.getString(R.string.filter_sort_nearby))
                .value(SORTED_BY_VALUE_NEARBY + SORTED_BY_SUFFIX_ASCENDING)
                .build()
        )
        sortOrders.add(
            FilterValue.builder()
                .title(context.getString(R.string.filter_sort_nearby_center))
                .value(SORTED_BY_VALUE_BBOX_CENTER + SORTED_BY_SUFFIX_ASCENDING)
                .build()
        )

        // Ascent and length options are added only for tour and track types, both own and foreign.
        if (query.type == Repository.Type.TOURS ||
            query.type == Repository.Type.FOREIGN_TOURS ||
            query.type == Repository.Type.TRACKS ||
            query.type == Repository.Type.FOREIGN_TRACKS
        ) {
            sortOrders.add(
                FilterValue.builder()
                    .title(context.getString(R.string.filter_sort_ascent_desc))
                    .value(SORTED_BY_VALUE_ASCENT + SORTED_BY_SUFFIX_DESCENDING)
                    .build()
            )
            sortOrders.add(
                FilterValue.builder()
                    .title(context.getString(R.string.filter_sort_ascent_asc))
                    .value(SORTED_BY_VALUE_ASCENT + SORTED_BY_SUFFIX_ASCENDING)
                    .build()
            )
            sortOrders.add(
                FilterValue.builder()
                    .title(context.getString(R.string.filter_sort_length_desc))
                    .value(SORTED_BY_VALUE_LENGTH + SORTED_BY_SUFFIX_DESCENDING)
                    .build()
            )
            sortOrders.add(
                FilterValue.builder()
                    .title(context.getString(R.string.filter_sort_length_asc))
                    .value(SORTED_BY_VALUE_LENGTH + SORTED_BY_SUFFIX_ASCENDING)
                    .build()
            )
        }

        if (allowsPublishing) {
            sortOrders.add(
                FilterValue.builder()
                    .title(context.getString(R.string.filter_sort_published_desc))
                    .value(SORTED_BY_VALUE_FIRST_PUBLISHED_AT + SORTED_BY_SUFFIX_DESCENDING)
                    .build()
            )
            sortOrders.add(
                FilterValue.builder()
                    .title(context.getString(R.string.filter_sort_published_asc))
                    .value(SORTED_BY_VALUE_FIRST_PUBLISHED_AT + SORTED_BY_SUFFIX_ASCENDING)
                    .build()
            )
        }

        // lastModifiedAt desc is the only option in this list marked isDefault, so queries that
        // are not own-content get no flagged default from this method.
        if (isOwnContentRepositoryType) {
            sortOrders.add(
                FilterValue.builder()
                    .title(context.getString(R.string.filter_sort_modified_desc))
                    .value(SORTED_BY_VALUE_LAST_MODIFIED_AT + SORTED_BY_SUFFIX_DESCENDING)
                    .isDefault(true)
                    .build()
            )
            sortOrders.add(
                FilterValue.builder()
                    .title(context.getString(R.string.filter_sort_modified_asc))
                    .value(SORTED_BY_VALUE_LAST_MODIFIED_AT + SORTED_BY_SUFFIX_ASCENDING)
                    .build()
            )
            sortOrders.add(
                FilterValue.builder()
                    .title(context.getString(R.string.filter_sort_created_desc))
                    .value(SORTED_BY_VALUE_CREATED_AT + SORTED_BY_SUFFIX_DESCENDING)
                    .build()
            )
            sortOrders.add(
                FilterValue.builder()
                    .title(context.getString(R.string.filter_sort_created_asc))
                    .value(SORTED_BY_VALUE_CREATED_AT + SORTED_BY_SUFFIX_ASCENDING)
                    .build()
            )
        }

        // Ranking and rating require publishing, a PURCHASES query or a MY_MAP query. Even then
        // they are never offered for track, image or condition types.
        if (
            query.type != Repository.Type.TRACKS &&
            query.type != Repository.Type.FOREIGN_TRACKS &&
            query.type != Repository.Type.IMAGES &&
            query.type != Repository.Type.CONDITIONS &&
            query.type != Repository.Type.FOREIGN_CONDITIONS &&
            (
                allowsPublishing ||
                    query.type == Repository.Type.PURCHASES ||
                    query.type == Repository.Type.MY_MAP
                )
        ) {
            sortOrders.add(
                FilterValue.builder()
                    .title(context.getString(R.string.filter_sort_ranking_desc))
                    .value(SORTED_BY_VALUE_RANKING + SORTED_BY_SUFFIX_DESCENDING)
                    .build()
            )
            sortOrders.add(
                FilterValue.builder()
                    .title(context.getString(R.string.filter_sort_ranking_asc))
                    .value(SORTED_BY_VALUE_RANKING + SORTED_BY_SUFFIX_ASCENDING)
                    .build()
            )
            sortOrders.add(
                FilterValue.builder()
                    .title(context.getString(R.string.filter_sort_rating_desc))
                    .value(SORTED_BY_VALUE_RATING + SORTED_BY_SUFFIX_DESCENDING)
                    .build()
            )
            sortOrders.add(
                FilterValue.builder()
                    .title(context.getString(R.string.filter_sort_rating_asc))
                    .value(SORTED_BY_VALUE_RATING + SORTED_BY_SUFFIX_ASCENDING)
                    .build()
            )
        }

        // A SINGLE_VALUE filter with a SINGLE_SELECT group means one sort value is chosen at a
        // time, unlike the MULTI_VALUE open-task setting.
        return FilterSetting.builder()
            .name(FILTER_SETTING_NAME_SORTED_BY)
            .filter(
                Filter.builder()
                    .type(Parameter.Type.SINGLE_VALUE)
                    .build()
            )
            .ui(
                FilterUI.builder()
                    .values(sortOrders)
                    .type(FilterUI.Type.SELECT)
                    .group(
                        FilterUIGroup.builder()
                            .title(context.getString(R.string.filter_group_order))
                            .name(UI_GROUP_NAME_SORTED_BY)
                            .type(FilterUIGroup.Type.SINGLE_SELECT)
                            .build()
                    )
                    .build()
            )
            .build()
    }

    /**
     * Offers three options: an "all" option marked as default, "published", and an "unpublished"
     * compound value.
     */
    @JvmStatic
    fun createWorkflowStatesFilterSetting(
        context: Context,
        query: RepositoryQuery
    ): FilterSetting? {
        // Returns null whenever allowsPublishing is false, including every TASKS query and every
        // type that is not own content.
        if (!allowsPublishing(context, query)) {
            return null
        }

        // Every enum constant goes through the converter in declaration order, and then the
        // published code is removed. The rest is joined with commas; e.g. if NEW, PUBLISHED and
        // COMPLETED were the only constants, the result would be "0,2".
        val allStates = Meta.WorkflowState.values().map { convertWorkflowStateToBackendFilterValue(it) }
        val published = convertWorkflowStateToBackendFilterValue(Meta.WorkflowState.PUBLISHED)
        val nonPublishedStates = allStates
            .filterNot { it == published }

        return FilterSetting.builder()
            .name(FILTER_SETTING_NAME_WORKFLOW_STATES)
            .filter(
                Filter.builder()
                    .type(Parameter.Type.MULTI_VALUE)
                    .build()
            )
            .ui(
                FilterUI.builder()
                    .values(
                        mutableListOf(
                            FilterValue.builder()
                                .title(
                                    context.getString(R.string.filter_workflow_all)
                                )
                                .isDefault(true)
                                .value("")
                                .build(),
                            FilterValue.builder()
                                .title(
                                    context.getString(R.string.filter_workflow_published)
                                )
                                .value(convertWorkflowStateToBackendFilterValue(Meta.WorkflowState.PUBLISHED))
                                .build(),
                            // Compound value of all states other than PUBLISHED
                            FilterValue.builder()
                                .title(
                                    context.getString(R.string.filter_workflow_unpublished)
                                )
                                .value(UriBuilder.joinTokens(",", nonPublishedStates))
                                .build()
                        )
                    )
                    .type(FilterUI.Type.SELECT)
                    .group(
                        FilterUIGroup.builder()
                            .title(
                                context.getString(R.string.filter_group_workflow)
                            )
                            .name(UI_GROUP_NAME_WORKFLOW)
                            .type(FilterUIGroup.Type.SINGLE_SELECT)
                            .build()
                    )
                    .build()
            )
            .build()
    }

    /**
     * Returns true only for own-content types, with three exceptions: POIS also needs the
     * oars_enable_poi_publishing resource flag, TOURS needs PLAN among the query's
     * forbiddenLabels, and TASKS is always false.
     */
    private fun allowsPublishing(context: Context, query: RepositoryQuery): Boolean {
        val isOwnContentRepositoryType = RepositoryManager.instance(context)
            .utils()
            .isOwnContentRepositoryType(query.type)

        if (isOwnContentRepositoryType) {
            if (query.type == Repository.Type.POIS &&
                !context.resources.getBoolean(R.bool.oars_enable_poi_publishing)
            ) {
                return false
            }
            if (query.type == Repository.Type.TOURS) {
                // Relies on every TOURS query being a ToursRepositoryQuery; otherwise the as-cast
                // throws.
                return (query as ToursRepositoryQuery).forbiddenLabels.contains(Label.PLAN)
            }
            if (query.type == Repository.Type.TASKS) {
                return false
            }
        }

        return isOwnContentRepositoryType
    }

    /**
     * The result is ordered workflow, sort, open task. Example: a TASKS query yields only sort and
     * open task, because allowsPublishing is false for TASKS.
     */
    @JvmStatic
    fun createFilterSettings(
        context: Context,
        query: RepositoryQuery
    ): List<FilterSetting> {
        val filterSettings = listOf(
            createWorkflowStatesFilterSetting(context, query),
            createSortFilterSetting(context, query),
            createOpenTaskFilterSetting(context, query)
        )
        return filterSettings.filterNotNull()
    }

    /**
     * Picks the snippet timestamp that matches the active sort. "firstPublishedAt asc" or
     * "firstPublishedAt desc" gives firstPublishedAt, and "createdAt asc" or "createdAt desc"
     * gives createdAt. Anything else, including a null query, a missing sortedBy or "ranking
     * desc", falls back to lastModifiedAt. The result is null when the snippet has no meta or
     * timestamp.
     */
    @JvmStatic
    fun extractTimestampMatchingSortedByValue(snippet: OoiSnippet, filterQuery: FilterQueryX?): String? {
        val sortedBy = filterQuery?.parameters?.get(FILTER_SETTING_NAME_SORTED_BY)
        if (sortedBy != null) {
            // The when has no else branch, so unmatched values fall through to the lastModifiedAt
            // return below.
            when (sortedBy) {
                SORTED_BY_VALUE_FIRST_PUBLISHED_AT + SORTED_BY_SUFFIX_ASCENDING,
                SORTED_BY_VALUE_FIRST_PUBLISHED_AT + SORTED_BY_SUFFIX_DESCENDING ->
                    return snippet.meta?.timestamp?.firstPublishedAt

                SORTED_BY_VALUE_CREATED_AT + SORTED_BY_SUFFIX_DESCENDING,
                SORTED_BY_VALUE_CREATED_AT + SORTED_BY_SUFFIX_ASCENDING ->
                    return snippet.meta?.timestamp?.createdAt
            }
        }

        return snippet.meta?.timestamp?.lastModifiedAt
    }

    /**
     * Produces the codes used in the workflow filter values. A null state or any state not named
     * here becomes "0", the same code as NEW.
     */
    private fun convertWorkflowStateToBackendFilterValue(workflowState: Meta.WorkflowState?): String {
        return when (workflowState) {
            Meta.WorkflowState.NEW -> "0"
            Meta.WorkflowState.PUBLISHED -> "1"
            Meta.WorkflowState.COMPLETED -> "2"
            Meta.WorkflowState.APPROVED -> "5"
            Meta.WorkflowState.INCOMPLETE -> "6"
            Meta.WorkflowState.DELETED -> "3"
            Meta.WorkflowState.WASTE -> "4"
            Meta.WorkflowState.REJECTED -> "7"
            else -> "0"
        }
    }

    /**
     * Inverse of convertWorkflowStateToBackendFilterValue for the eight named codes. Null and
     * unknown strings map to NEW, so "9" and "0" both give NEW.
     */
    @JvmStatic
    fun convertWorkflowStateFromBackendFilterValue(workflowState: String?): Meta.WorkflowState? {
        return when (workflowState) {
            "0" -> Meta.WorkflowState.NEW
            "1" -> Meta.WorkflowState.PUBLISHED
            "2" -> Meta.WorkflowState.COMPLETED
            "3" -> Meta.WorkflowState.DELETED
            "4" -> Meta.WorkflowState.WASTE
            "5" -> Meta.WorkflowState.APPROVED
            "6" -> Meta.WorkflowState.INCOMPLETE
            "7" -> Meta.WorkflowState.REJECTED
            else -> Meta.WorkflowState.NEW
        }
    }
}
