/*
 * Drives a search-suggestion list. onQueryChanged builds a SuggestQuery and sends it through a
 * TypeAheadRequester, which reports back through onUpdate or onError because this class is its
 * listener. updateSuggestions merges the last server answers, recent searches, a row for the typed
 * text and an optional enter-coordinates row, sorts them by type rank and publishes them with
 * section headers. They go out through the composite created by getSuggestions. offlineMode, the
 * suggestQuery types and hideRecent are read when getSuggestions builds its source, so they need
 * to be set before that call; until then results is null and updates go nowhere.
 */
package app.viewmodel

import android.app.Application
import android.content.Context
import android.location.Location
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.navigation.R
import app.extensions.toApiLocation
import app.livedata.BroadcastLiveData
import app.livedata.CompositeLiveData
import app.livedata.SuggestionLiveData
import app.livedata.UserDataSource
import app.search.RecentSearches
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.search.SuggestQuery
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.objects.search.EnterCoordinatesSuggestion
import com.zendelix.sdk.objects.search.SearchSuggestion
import com.zendelix.sdk.objects.search.Suggestion
import com.zendelix.sdk.utils.ContinuousRequester
import com.zendelix.sdk.utils.TypeAheadRequester
import positioning.LocationProvider
import purchase.PurchaseSettings
import kotlin.math.min

class SearchSuggestionViewModel(application: Application) :
    AndroidViewModel(application),
    ContinuousRequester.Listener<List<Suggestion>> {
    /**
     * Last text passed to onQueryChanged, untrimmed; updateSuggestions builds the current-search
     * row from it.
     */
    var query: String? = null
        private set
    private val oaxSdk: OAX = OAX(application)
    private val typeAheadRequester: TypeAheadRequester
    private var results: BroadcastLiveData<SuggestionResult>? = null
    /**
     * Replaced in getSuggestions by a source built with offlineMode and the types;
     * updateSuggestions uses its value while there is no typeahead answer.
     */
    private var suggestionSource: SuggestionLiveData
    /**
     * Latest typeahead answer from onUpdate; cleared on error, on an empty query and when no
     * request is pending.
     */
    private val lastSuggestions: MutableList<Suggestion>
    /**
     * True while a typeahead request is pending; set false on update, on error, or when no request
     * is left pending.
     */
    val loading: MutableLiveData<Boolean>
    /**
     * Hides recent searches and the current-search row, and leaves the composite without a source
     * when set before getSuggestions.
     */
    var hideRecent: Boolean = false
    var offlineMode: Boolean = false
    /**
     * When true, no request is made and the list holds only the typed text.
     */
    var queryOnly: Boolean = false
    var suggestQuery: SuggestQuery? = null

    init {
        this.typeAheadRequester = TypeAheadRequester(oaxSdk.search())
        this.suggestionSource = SuggestionLiveData(getApplication<Application>())
        this.lastSuggestions = mutableListOf<Suggestion>()
        this.loading = MutableLiveData<Boolean>()


        this.loading.value = false
    }

    /**
     * Cancels any pending typeahead request and stops the composite if it was created.
     */
    override fun onCleared() {
        super.onCleared()
        typeAheadRequester.cancel()
        if (results != null) {
            results!!.stop()
        }
    }

    /**
     * Republishes without server answers; loading is not touched here, so callers reset it.
     */
    fun clearSuggestions() {
        typeAheadRequester.cancel()
        lastSuggestions.clear()
        this.updateSuggestions()
    }

    /**
     * Clears the old answer without republishing, so the shown list stays until the next
     * updateSuggestions.
     */
    override fun onError() {
        loading.value = false
        lastSuggestions.clear()
    }

    fun onQueryChanged(query: String) {
        this.query = query

        // An empty query cancels any pending request and publishes the list without server
        // answers.
        if (query.length == 0) {
            clearSuggestions()
            loading.value = false

            return
        }

        // Publishes at once with the new text, before any server answer arrives.
        updateSuggestions()

        if (queryOnly) {
            return
        }

        val builder: SuggestQuery.Builder =
            suggestQuery?.newBuilder() ?: SuggestQuery.builder()

        val types: Set<Suggestion.Type>? = suggestQuery?.types

        // Without configured types, a fixed set of seven place-like types is requested; configured
        // types stay in the builder.
        if (types == null || types.isEmpty()) {
            builder.types(
                setOf(

                    *arrayOf<Suggestion.Type>(
                        Suggestion.Type.POI,
                        Suggestion.Type.HUT,
                        Suggestion.Type.LODGING,
                        Suggestion.Type.SKIRESORT,
                        Suggestion.Type.LOCATION,
                        Suggestion.Type.COORDINATE,
                        Suggestion.Type.REGION
                    )
                )
            )
        }

        builder.query(query.trim()).count(10)


        val latitude: Double? = suggestQuery?.latitude
        val longitude: Double? = suggestQuery?.longitude

        // Coordinates from suggestQuery win when both are present and not NaN; otherwise the last
        // known device location is used, if any.
        val apiLocation: ApiLocation? =
            if (latitude != null && !latitude.isNaN() && longitude != null && !longitude.isNaN()) {
                ApiLocation(latitude, longitude)
            } else {
                val location: Location? = LocationProvider.getLastLocation(getApplication<Application>())

                location?.toApiLocation()
            }

        if (apiLocation != null && apiLocation.isValid()) {
            // When typeAheadRequester.query returns false the branch below clears the answers and
            // stops loading; when it returns true a request is pending, so loading stays true
            // until onUpdate or onError.
            val success: Boolean = !typeAheadRequester.query(
                builder.location(
                    apiLocation.getLatitude(),
                    apiLocation.getLongitude()
                )
                    .radius(20000)
                    .build(),
                this
            )
            if (success) {
                clearSuggestions()
                loading.value = false
            } else {
                loading.value = true
            }
        } else {
            // Same rule without a location: false clears, true marks loading.
            val query: Boolean = !typeAheadRequester.query(builder.build(), this)
            if (query) {
                clearSuggestions()
                loading.value = false
            } else {
                loading.value = true
            }
        }
    }

    /**
     * Replaces the previous answer entirely and republishes.
     */
    override fun onUpdate(update: List<Suggestion>) {
        loading.value = false
        lastSuggestions.clear()
        lastSuggestions.addAll(update)

        this.updateSuggestions()
    }

    /**
     * Builds the composite once; later calls return it unchanged, whatever the flags are by then.
     * Without hideRecent, each value from suggestionSource triggers updateSuggestions; with
     * hideRecent the composite has no source and changes only through setValue from this class.
     */
    fun getSuggestions(): LiveData<SuggestionResult> {
        if (results != null) {
            return results!!
        }

        suggestionSource = SuggestionLiveData(
            getApplication<Application>(),
            this.offlineMode,
            suggestQuery?.types?.toList() ?: Suggestion.Type.values().toList()
        )

        val compositeLiveData =
            CompositeLiveData<SuggestionResult>(getApplication<Application>())



        if (!this.hideRecent) {
            compositeLiveData.addSource(suggestionSource) {
                this.updateSuggestions()
            }
        }

        compositeLiveData.start()

        results = compositeLiveData

        return compositeLiveData
    }

    private fun updateSuggestions() {
        // In queryOnly mode the list is at most one row built from the query text, with headers
        // but no recent section.
        if (queryOnly) {
            val suggestions: MutableList<Suggestion> = ArrayList<Suggestion>()

            if (query != null && query!!.isNotEmpty()) {
                suggestions.add(SearchSuggestion.builder().title(query!!).build())
            }

            results?.setValue(
                SuggestionResult(
                    suggestions,
                    this.buildSectionHeaders(getApplication<Application>(), suggestions, null)
                )
            )
            return
        }

        var unmodifiableSuggestions: List<Suggestion>
        if (!this.hideRecent) {
            unmodifiableSuggestions =

                RecentSearches.create(getApplication<Application>()).search()
        } else {
            unmodifiableSuggestions = mutableListOf<Suggestion>()
        }


        val serverSuggestions: List<Suggestion> =
            suggestionSource.getValue() ?: mutableListOf<Suggestion>()

        val suggestions: MutableList<Suggestion> = lastSuggestions.toMutableList()
        // Server values from suggestionSource fill in only while there is no typeahead answer;
        // otherwise the recents are cut so answers plus recents stay at ten. Example: 7 answers
        // and 5 recents keep 3 recents, while more than ten answers leave the recents uncut.
        if (!queryOnly && suggestions.isEmpty()) {
            suggestions.addAll(serverSuggestions)
        } else if (!queryOnly && !this.hideRecent && suggestions.size <= 10) {
            unmodifiableSuggestions = unmodifiableSuggestions.subList(
                0,
                min(unmodifiableSuggestions.size, 10 - suggestions.size)
            )
        }

        // Unless hideRecent is set, a row for the typed text goes first, and SEARCH rows with the
        // same title are dropped as duplicates.
        if (query != null && !query!!.isEmpty()) {
            val searches: MutableList<Suggestion> = ArrayList<Suggestion>()
            val currentSearch: Suggestion = SearchSuggestion.builder().title(query!!).build()
            if (!this.hideRecent) {
                searches.add(currentSearch)
            }

            val iterator: MutableIterator<Suggestion> = suggestions.iterator()
            while (iterator.hasNext()) {
                val suggestion: Suggestion = iterator.next()
                if (suggestion.type != Suggestion.Type.SEARCH) {
                    continue
                }

                if (currentSearch.title == suggestion.title) {
                    iterator.remove()
                    continue
                }

                searches.add(suggestion)
            }

            if (!this.hideRecent) {
                suggestions.add(0, currentSearch)
            }

            // When more than three search rows are collected, the last one is removed from
            // suggestions, so at most one row goes per call. Example: the current row plus three
            // other SEARCH rows makes four, and the last of those is removed.
            if (searches.size > 3) {
                suggestions.remove(searches[searches.size - 1])
            }
        }

        // Stable sort by rank: SEARCH first, then the listed place types, then any other type,
        // keeping the order within a rank.
        suggestions.sortWith(typeOrder)

        val app = getApplication<Application>()

        // Recents whose type is not in suggestQuery.types are left out; with no types set, all are
        // kept.
        val filteredUnmodifiableSuggestions: MutableList<Suggestion> = mutableListOf<Suggestion>()
        for (suggestion in unmodifiableSuggestions) {
            val allowedTypes = suggestQuery?.types
            if (allowedTypes != null && !allowedTypes.contains(suggestion.type)) {
                continue
            }
            filteredUnmodifiableSuggestions.add(suggestion)
        }

        // Headers are computed before the recent rows are appended, so the recent header index
        // equals the current list size.
        val sectionHeaders = buildSectionHeaders(app, suggestions, filteredUnmodifiableSuggestions)


        // Repeats the filter over the recent list and appends the result, which then starts at the
        // index of the recent header.
        val filteredServerSuggestions: MutableList<Suggestion> = mutableListOf<Suggestion>()
        for (suggestion in unmodifiableSuggestions) {
            val allowedTypes = suggestQuery?.types
            if (allowedTypes != null && !allowedTypes.contains(suggestion.type)) {
                continue
            }
            filteredServerSuggestions.add(suggestion)
        }
        suggestions.addAll(filteredServerSuggestions)

        // When isProUpgradesEnabled returns true the enter-coordinates row is always added;
        // otherwise it is added only if the current user's membership reports isProUser. It lands
        // at the index of the empty closing header.
        if (!PurchaseSettings.isProUpgradesEnabled(getApplication<Application>())) {
            val user: User? = UserDataSource.FACTORY.getInstance(getApplication<Application>())
                .getValue()
            if (user != null && user.membership != null && user.membership!!.isProUser()) {
                val suggestion = EnterCoordinatesSuggestion.builder()
                    .title(app.getString(R.string.enter_coordinates))
                    .type(Suggestion.Type.ENTER_COORDINATES)
                suggestions.add(suggestion.build())
            }
        } else {
            val suggestion = EnterCoordinatesSuggestion.builder()
                .title(app.getString(R.string.enter_coordinates))
                .type(Suggestion.Type.ENTER_COORDINATES)
            suggestions.add(suggestion.build())
        }

        // Has no effect while results is null, that is before getSuggestions.
        results?.setValue(SuggestionResult(suggestions, sectionHeaders))
    }

    /**
     * Maps list positions to header titles: the first SEARCH row, the first other row, the start
     * of the recent block right after suggestions, and an empty title at the end whenever any
     * header exists. Example: suggestions [S,S,P] and two recents give {0: search_suggestions, 2:
     * results, 3: recently_searched, 5: ""}.
     */
    private fun buildSectionHeaders(
        context: Context,
        suggestions: List<Suggestion>,
        recent: List<Suggestion>?
    ): Map<Int, String> {
        // The minimum index for headers below
        var searchIndex: Int = Int.Companion.MAX_VALUE
        var resultsIndex: Int = Int.Companion.MAX_VALUE
        // MAX_VALUE means not found; because the loop ascends, the first match sets each index.
        for (i in suggestions.indices) {
            val suggestion: Suggestion = suggestions[i]

            if (suggestion.type == Suggestion.Type.SEARCH && i < searchIndex) {
                searchIndex = i
            }

            if (suggestion.type != Suggestion.Type.SEARCH && i < resultsIndex) {
                resultsIndex = i
            }
        }

        val headers: MutableMap<Int, String> = LinkedHashMap<Int, String>()

        if (searchIndex != Int.Companion.MAX_VALUE) {
            headers.put(searchIndex, context.getString(R.string.search_suggestions))
        }

        if (resultsIndex != Int.Companion.MAX_VALUE) {
            headers.put(resultsIndex, context.getString(R.string.results))
        }

        if (recent != null && !recent.isEmpty()) {
            headers.put(suggestions.size, context.getString(R.string.recently_searched))
        }

        if (!headers.isEmpty()) {
            headers.put(suggestions.size + (recent?.size ?: 0), "")
        }

        return headers
    }

    /**
     * The stored entry appears the next time updateSuggestions reads recent searches.
     */
    fun saveRecentSearch(suggestion: Suggestion) {
        RecentSearches.create(getApplication<Application>())
            .saveSuggestion(suggestion)
    }

    /**
     * Ranks SEARCH -1, the eight listed place types 0, and every other type 1, including
     * ENTER_COORDINATES.
     */
    private class SuggestionTypeComparator : Comparator<Suggestion> {
        override fun compare(s1: Suggestion, s2: Suggestion): Int {
            return typeRank(s1).compareTo(typeRank(s2))
        }

        private fun typeRank(suggestion: Suggestion): Int {
            when (suggestion.type) {
                Suggestion.Type.SEARCH -> return -1
                Suggestion.Type.TOUR, Suggestion.Type.POI, Suggestion.Type.REGION, Suggestion.Type.LODGING, Suggestion.Type.SKIRESORT, Suggestion.Type.HUT, Suggestion.Type.LOCATION, Suggestion.Type.COORDINATE -> return 0
                else -> return 1
            }
        }
    }

    /** Wraps the suggestions and their section headers in a single object */
    class SuggestionResult(val suggestions: List<Suggestion>, val preparedHeaders: Map<Int, String>)

    /**
     * Single comparator instance that updateSuggestions sorts with.
     */
    companion object {
        val typeOrder: Comparator<Suggestion> = SuggestionTypeComparator()
    }
}
