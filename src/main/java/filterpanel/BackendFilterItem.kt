package filterpanel

import app.content.FilterQuerySource
import app.content.OoiDataSource
import app.content.QuerySource
import com.zendelix.sdk.objects.filter.FilterSuggestion

/**
 * A chip for a filter suggestion the backend sent with the result list. [suggestion] is the
 * suggestion as tapping the chip applies it: its active flag is the opposite of the chip's state.
 */
class BackendFilterItem(backendSuggestion: FilterSuggestion) :
    FilterItem(backendSuggestion.title ?: "", backendSuggestion.isActive) {

    val count: Int? = backendSuggestion.count

    val suggestion: FilterSuggestion? = FilterSuggestion.builder()
        .title(backendSuggestion.title)
        .count(backendSuggestion.count)
        .isActive(!backendSuggestion.isActive)
        .parameters(backendSuggestion.parameters)
        .build()

    override fun apply(dataSource: OoiDataSource): OoiDataSource? {
        val updated: OoiDataSource = when (dataSource) {
            is FilterQuerySource -> {
                val filterQuery = dataSource.filterQuery ?: return null
                FilterQuerySource(filterQuery.newBuilder().apply(suggestion).build())
            }
            is QuerySource -> {
                val filterQuery = dataSource.repositoryQuery.mFilterQuery ?: return null
                QuerySource(dataSource.repositoryQuery.newBuilder().filterQuery(filterQuery.newBuilder().apply(suggestion).build()).build())
            }
            else -> return null
        }
        updated.mode = dataSource.mode
        return updated
    }
}
