/*
 * Hands a snippet filter screen live data for content types, category trees, search settings and
 * filter settings, keeping one cached instance of each. A FilterSource, picked in setFilterSource,
 * wraps either a repository query or a filter query and decides which SDK requests load the
 * settings. Each getter returns its cached live data only while its keys still match the current
 * filter source and arguments. Otherwise it stops the old instance, then creates, starts and
 * caches a new one. onCleared stops whatever was started, so the filter source should be set
 * before the settings getters are called.
 */
package app.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.content.FilterQuerySource
import app.content.OoiDataSource
import app.content.QuerySource
import app.extensions.supportsDifferentOoiTypes
import app.livedata.BroadcastLiveData
import app.livedata.CategoryTreeLiveData
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.RequestFactory
import com.zendelix.sdk.api.filter.FilterQuery
import com.zendelix.sdk.api.filter.FilterQueryX
import com.zendelix.sdk.api.filter.FilterType
import com.zendelix.sdk.api.sync.Repository.Type.*
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.filter.FilterSetting
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.project.ContentType
import com.zendelix.sdk.objects.search.SearchSetting
import com.zendelix.sdk.objects.search.SearchType
import com.zendelix.sdk.transform

/**
 * [ViewModel] for snippet filter ui
 */
internal class SnippetFilterViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Each stays null until its getter first runs and is kept so later calls can reuse it or stop
     * it before replacing it.
     */
    private var contentTypes: ContentTypesLiveData? = null
    private var categoryTree: CategoryTreeLiveData? = null
    private var searchSettings: SearchSettingsLiveData? = null
    private var typeFilterSettings: FilteredSettingsLiveData? = null
    private var categoryFilterSettings: FilteredSettingsLiveData? = null

    /**
     * The current filter source
     */
    var filterSource: FilterSource = FilterSource.FilterSourceFactory.createFilterSource(null)
        /**
         * Only setFilterSource writes this; until then it wraps an empty filter query.
         */
        private set

    override fun onCleared() {
        super.onCleared()

        // Safe calls skip live data that was never requested.
        contentTypes?.stop()
        categoryTree?.stop()
        searchSettings?.stop()
        typeFilterSettings?.stop()
        categoryFilterSettings?.stop()
    }

    /**
     * Live data for category filter settings of filter type and category
     */
    fun getCategoryFilterSettings(
        filterType: FilterType,
        category: String,
        quantityFormat: FilterQuery.QuantityFormat
    ): LiveData<List<FilterSetting>> =
        categoryFilterSettings
            ?.takeIf { it.filterSource == filterSource && it.filterType == filterType && it.category == category }
            ?: run {
                // The replaced instance is stopped before the new one is cached, so it keeps no
                // listeners.
                categoryFilterSettings?.stop()
                FilteredSettingsLiveData(getApplication(), filterSource, filterType, category, quantityFormat).also {
                    it.start()
                    categoryFilterSettings = it
                }
            }

    /**
     * Live data for content types
     */
    fun loadContentTypes(): LiveData<List<ContentType>> =
        contentTypes
            ?: ContentTypesLiveData(getApplication()).also {
                // Content types do not depend on the filter source, so the first instance is
                // reused for the view model's whole life.
                it.start()
                contentTypes = it
            }

    /**
     * Initialize the view model with the given data source
     *
     * @param ooiDataSource the data source
     */
    fun setFilterSource(ooiDataSource: OoiDataSource?) {
        // A new FilterSource is made on every call, and no equals override is shown, so each
        // settings getter rebuilds its live data on its next call even for the same data source.
        this.filterSource = FilterSource.FilterSourceFactory.createFilterSource(ooiDataSource)
    }

    /**
     * Live data for search settings
     */
    fun getSearchSettings(): LiveData<List<SearchSetting>> =
        searchSettings
            ?.takeIf { it.filterSource == filterSource }
            ?: run {
                searchSettings?.stop()
                SearchSettingsLiveData(getApplication(), filterSource).also {
                    it.start()
                    searchSettings = it
                }
            }

    /**
     * Live data for filter settings of filter type
     */
    fun getTypeFilterSettings(
        filterType: FilterType,
        quantityFormat: FilterQuery.QuantityFormat
    ): LiveData<List<FilterSetting>> =
        typeFilterSettings
            ?.takeIf { it.filterSource == filterSource && it.filterType == filterType }
            ?: run {
                // A null category makes a RepositoryQueryFilter load the repository's own filter
                // settings instead of an empty list.
                typeFilterSettings?.stop()
                FilteredSettingsLiveData(getApplication(), filterSource, filterType, null, quantityFormat).also {
                    it.start()
                    typeFilterSettings = it
                }
            }

    /**
     * Live data for [CategoryTree] used in the [OoiType]
     */
    fun getCategoryTree(ooiType: OoiType): LiveData<CategoryTree> =
        CategoryTreeLiveData.TreeSource.fromOoiType(ooiType)
            .let { treeSource ->
                categoryTree?.takeIf { it.dataSource == treeSource }
                    ?: run {
                        categoryTree?.stop()
                        CategoryTreeLiveData(getApplication(), treeSource, true).also {
                            it.start()
                            categoryTree = it
                        }
                    }
            }

    /**
     * Helper class to get the data of the current ooi data source
     */
    abstract class FilterSource(val dataSource: OoiDataSource) {
        /**
         * Both subclasses rebuild this from builder on each read, so changes made through setType
         * or resetBuilder show up at once.
         */
        abstract val filterQuery: FilterQueryX
        abstract var builder: FilterQueryX.Builder
        abstract val isFilterSupported: Boolean
        abstract val ooiType: OoiType?

        abstract fun loadSearchSettings(oa: OAX): BaseRequest<List<SearchSetting>>

        abstract fun loadFilterSettings(
            oa: OAX,
            filterType: FilterType,
            category: String?,
            quantityFormat: FilterQuery.QuantityFormat
        ): BaseRequest<List<FilterSetting>>

        abstract fun setType(type: OoiType?)
        abstract fun createOoiDataSource(): OoiDataSource

        /**
         * Builds a new data source from the current filter state, then carries over mode, page
         * shuffling and forced initial refresh from the wrapped source.
         */
        fun copyDataSource(): OoiDataSource {
            val result: OoiDataSource = createOoiDataSource()
            result.mode = dataSource.mode
            result.isShufflePageData = dataSource.isShufflePageData
            result.isForceRefreshOnInitialLoad = dataSource.isForceRefreshOnInitialLoad
            return result
        }

        /**
         * Keeps only the types, bounding box and regions of the current query and drops every
         * other criterion. The cast gives back the FilterQueryX.Builder type that builder needs.
         */
        fun resetBuilder() {
            val s = filterQuery
            builder = FilterQueryX.builder()
                .types(s.types)
                .boundingBox(s.boundingBox)
                .regions(s.regions) as FilterQueryX.Builder
        }

        /**
         * Helper class to create the correct [FilterSource]
         */
        companion object FilterSourceFactory {
            fun createFilterSource(ooiDataSource: OoiDataSource?): FilterSource {
                // A null source or any other type falls back to an empty filter query, so callers
                // always get a usable FilterSource.
                return when (ooiDataSource?.type) {
                    OoiDataSource.DataSourceType.REPOSITORY_QUERY -> {
                        RepositoryQueryFilter(ooiDataSource as QuerySource)
                    }
                    OoiDataSource.DataSourceType.FILTER -> {
                        FilterOoiDataSourceFilter(ooiDataSource as FilterQuerySource)
                    }
                    else -> {
                        FilterOoiDataSourceFilter(FilterQuerySource(FilterQueryX.builder().build()))
                    }
                }
            }
        }
    }

    /**
     * Helper class if the current data source is a query source
     */
    class RepositoryQueryFilter(dataSource: QuerySource) : FilterSource(dataSource) {
        /**
         * Starts from the repository query's own filter query, so its existing criteria are kept.
         */
        override var builder: FilterQueryX.Builder = dataSource.repositoryQuery.mFilterQuery.newBuilder()

        override val filterQuery: FilterQueryX
            get() = builder.build()
        override val isFilterSupported: Boolean
            get() = repositoryQueryDataSource.repositoryQuery.supportsDifferentOoiTypes()
        /**
         * For MY_MAP and PURCHASES the type comes from the filter: types holding exactly one entry
         * give OoiType.from of its rawValue, while two entries or none give null. Every other
         * listed repository type maps to a fixed ooi type.
         */
        override val ooiType: OoiType?
            get() = when (repositoryQueryDataSource.repositoryQuery.type) {
                MY_MAP, PURCHASES -> {
                    filterQuery.types?.singleOrNull()?.let { OoiType.from(it.rawValue) }
                }
                BASKETS, FOREIGN_BASKETS, STARRED_BASKETS -> OoiType.BASKET
                BUDDY_BEACON, USER_PROFILE -> OoiType.USER
                CHALLENGES -> OoiType.CHALLENGE
                COMMENTS -> OoiType.COMMENT
                FOREIGN_CONDITIONS, CONDITIONS -> OoiType.CONDITION
                FOREIGN_FACILITIES, FACILITIES -> OoiType.FACILITY
                IMAGES -> OoiType.IMAGE
                FOREIGN_POIS, POIS -> OoiType.POI
                FOREIGN_GASTRONOMIES, GASTRONOMIES -> OoiType.GASTRONOMY
                FOREIGN_TASKS, TASKS -> OoiType.TASK
                FOREIGN_TOURS, TOURS -> OoiType.TOUR
                FOREIGN_TRACKS, TRACKS -> OoiType.TRACK
                else -> null
            }

        /**
         * Loads the repository query's filter settings and wraps them all in one search setting
         * through SearchSettingMapper.
         */
        override fun loadSearchSettings(oa: OAX): BaseRequest<List<SearchSetting>> =
            RepositoryManager.instance(oa.context)
                .loadFilterSettings(repositoryQueryDataSource.repositoryQuery)
                .transform(SearchSettingMapper)

        override fun loadFilterSettings(
            oa: OAX,
            filterType: FilterType,
            category: String?,
            quantityFormat: FilterQuery.QuantityFormat
        ): BaseRequest<List<FilterSetting>> =
            when (category) {
                // filterType and quantityFormat are ignored here. Without a category the
                // repository's settings are loaded; any category gives an immediate empty list.
                null -> RepositoryManager.instance(oa.context)
                    .loadFilterSettings(repositoryQueryDataSource.repositoryQuery)
                else -> RequestFactory.createResultRequest(emptyList<FilterSetting>())
            }

        override fun setType(type: OoiType?) {
            when (repositoryQueryDataSource.repositoryQuery.type) {
                // Only MY_MAP and PURCHASES take a type; for every other repository type the call
                // changes nothing.
                MY_MAP, PURCHASES -> builder.type(type?.let { SearchType.from(it) })
                else -> Unit
            }
        }

        override fun createOoiDataSource(): OoiDataSource {
            // Copies the repository query and swaps in the current filter query built from
            // builder.
            val repositoryQuery = repositoryQueryDataSource.repositoryQuery.newBuilder()
                .filterQuery(filterQuery)
                .build()

            return QuerySource(repositoryQuery)
        }

        /**
         * The constructor only accepts a QuerySource, so this cast matches the stored source.
         */
        private val repositoryQueryDataSource: QuerySource
            get() = dataSource as QuerySource

        /**
         * Maps the [FilterSetting]s to [SearchSetting]s
         */
        object SearchSettingMapper : (List<FilterSetting>) -> List<SearchSetting> {
            /**
             * Always returns a single ALL setting that holds every filter setting, for example
             * three filter settings give one search setting containing all three.
             */
            override fun invoke(filterSettings: List<FilterSetting>): List<SearchSetting> {
                return listOf(
                    SearchSetting.builder()
                        .type(SearchSetting.Type.ALL)
                        .filterSettings(filterSettings)
                        .build()
                )
            }
        }
    }

    /**
     * Helper class if the current data source is a filter set
     */
    class FilterOoiDataSourceFilter(dataSource: FilterQuerySource) : FilterSource(dataSource) {
        /**
         * Seeded from the wrapped filter query, so its existing criteria are kept.
         */
        override var builder: FilterQueryX.Builder = dataSource.filterQuery.newBuilder()

        override val filterQuery: FilterQueryX
            get() = builder.build()
        override val isFilterSupported: Boolean
            get() = true
        override val ooiType: OoiType?
            get() = if (filterQuery.types != null && filterQuery.types!!.size == 1) {
                filterQuery.types?.singleOrNull()?.let { OoiType.from(it.rawValue) }
            } else {
                null
            }

        /**
         * Search settings come from the SDK search API and do not depend on this filter's query.
         */
        override fun loadSearchSettings(oa: OAX): BaseRequest<List<SearchSetting>> = oa.search().loadSearchSettings()

        override fun loadFilterSettings(
            oa: OAX,
            filterType: FilterType,
            category: String?,
            quantityFormat: FilterQuery.QuantityFormat
        ): BaseRequest<List<FilterSetting>> = oa.filterX().loadFilterSettings(filterType, category, quantityFormat)

        /**
         * A null type is passed on as a null search type.
         */
        override fun setType(type: OoiType?) {
            builder.type(type?.let { SearchType.from(it) })
        }

        /**
         * Wraps the current query built from builder in a new filter query source.
         */
        override fun createOoiDataSource(): OoiDataSource = FilterQuerySource(filterQuery)
    }

    /**
     * Content types as live data
     */
    private class ContentTypesLiveData(application: Application) : BroadcastLiveData<List<ContentType>>(application) {

        override fun load() {
            // The value is posted from the async callback, so observers get an update only once
            // the request completes.
            oax.project().contentTypes().async { contentTypes -> value = contentTypes }
        }
    }

    /**
     * Search settings as live data
     */
    private class SearchSettingsLiveData(
        application: Application,
        val filterSource: FilterSource
    ) : BroadcastLiveData<List<SearchSetting>>(application, null) {

        /**
         * filterSource is kept public so the view model can compare it before reusing this
         * instance.
         */
        override fun load() {
            filterSource.loadSearchSettings(oax).async { searchSettings -> value = searchSettings }
        }
    }

    /**
     * Filter settings for the filter type as live data
     */
    private class FilteredSettingsLiveData(
        application: Application,
        val filterSource: FilterSource,
        val filterType: FilterType,
        val category: String?,
        private val quantityFormat: FilterQuery.QuantityFormat
    ) : BroadcastLiveData<List<FilterSetting>>(application, null) {

        /**
         * filterType and category are public so getTypeFilterSettings and
         * getCategoryFilterSettings can match against them before reuse.
         */
        override fun load() {
            filterSource.loadFilterSettings(oax, filterType, category, quantityFormat)
                .async { filterSettings -> value = filterSettings }
        }
    }
}
