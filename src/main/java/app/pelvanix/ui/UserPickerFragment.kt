/*
 * Lets the user search for other users and tick them in a checkbox list, then hands the chosen ids
 * back as a fragment result. newInstance stores the already-followed ids and a hint string
 * resource in the arguments. onCreate and onCreateView read them and pass them to a
 * UserSuggestionAdapter. Typed queries and voice input both end in viewModel.search. The
 * suggestions LiveData refills the adapter and rebuilds the header decoration. The done button
 * publishes the adapter's selected ids under RESULT_REQUEST_KEY.
 */
package app.pelvanix.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.speech.RecognizerIntent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.fragment.app.setFragmentResult
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.viewmodel.UserSuggestViewModel
import com.zendelix.navigation.R
import com.zendelix.showcase.Analytics
import com.zendelix.showcase.framework.ToolbarFragment
import com.zendelix.showcase.framework.views.SearchToolbar
import com.zendelix.showcase.framework.views.StandardButton
import app.ui.binding.LayoutHolder

/**
 * Fragment that handles all the user interactions involved when picking new buddies
 */
class UserPickerFragment : ToolbarFragment(), SearchToolbar.SearchListener {

    /**
     * Assigned in onCreate, so it must not be touched before that; onSearchQueryChanged and
     * onActivityCreated both rely on it.
     */
    private lateinit var viewModel: UserSuggestViewModel


    private var searchToolbar: SearchToolbar? = null
    private var suggestionList: RecyclerView? = null
    private var doneButton: StandardButton? = null
    private var adapter: UserSuggestionAdapter? = null

    /**
     * Remembers the decoration currently attached to suggestionList, so refreshDecoration can
     * remove it before attaching a new one.
     */
    private var itemDecoration: RecyclerView.ItemDecoration? = null
    /** The resId that should be shown on selected items that are already followed */
    private var selectedHintRes: Int? = null

    // region Fragment overrides

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(this).get(UserSuggestViewModel::class.java)

        val bundle = arguments
        // This is null only when the fragment has no arguments at all; newInstance always stores
        // this key.
        selectedHintRes = bundle?.getInt(ARG_EXISTING_USER_SELECTED_HINT_RES)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        Analytics.trackFragmentScreen(null, this)

        val holder = LayoutHolder.inflate(de.alpstein.alpregio.HistorischesWeserbergland.R.layout.fragment_user_picker, inflater, container)

        searchToolbar = holder.findView(de.alpstein.alpregio.HistorischesWeserbergland.R.id.search_view)
        searchToolbar?.setListener(this)
        searchToolbar?.setArrowOnly(true)
        searchToolbar?.disableFilter()

        //Done button that controls the return action of this fragment
        doneButton = holder.findView(de.alpstein.alpregio.HistorischesWeserbergland.R.id.done_button)
        doneButton?.setOnClickListener(this::onDoneClicked)


        suggestionList = holder.findView(de.alpstein.alpregio.HistorischesWeserbergland.R.id.suggestion_list)

        adapter = UserSuggestionAdapter(this)

        // Users that are already present and therefore can't be selected again
        val existingUserIds: List<String> = arguments?.getStringArrayList(ARG_EXISTING_USERS)?.toList() ?: emptyList()
        adapter?.setExistingUserIds(existingUserIds)
        adapter?.setHintRes(selectedHintRes)

        suggestionList?.adapter = adapter

        val view = holder.view
        markInsetsHandled(view)
        return view
    }

    override fun onBackClicked() {
        onToolbarUpdate()
    }

    override fun onSearchClosed() {
        // Toolbar updates on search close happen only while the fragment is resumed.
        if (isResumed) {
            onToolbarUpdate()
        }
    }

    override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
        // Returning false reports that no menu item is handled here.
        return false
    }

    override fun onVoiceSearchClicked() {
        startSpeechRecognition()
    }

    /**
     * Start a Speech-To-Text service to delegate a voice input to a text.
     */
    private fun startSpeechRecognition() {
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, requireContext().resources.getString(R.string.talk_now))
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
        // The result comes back to onActivityResult under REQUEST_CODE_SPEECH_RECOGNITION.
        startActivityForResult(intent, REQUEST_CODE_SPEECH_RECOGNITION)
    }

    override fun onFilterClicked() {
        // Not needed
    }

    override fun onCollapsedChanged(collapsed: Boolean) {
        // Not needed
    }

    override fun onSearchQuerySubmitted(text: String?) {
        // Not needed
    }

    override fun onSearchQueryChanged(text: String?) {
        // A null query is ignored; any other text change starts a new search.
        if (text != null) {
            viewModel.search(text)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Other request codes and a cancelled recognition are ignored.
        if (requestCode == REQUEST_CODE_SPEECH_RECOGNITION && resultCode == Activity.RESULT_OK) {
            data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.let {
                // Because EXTRA_MAX_RESULTS is 1, only the first recognized phrase matters; a
                // missing or blank phrase changes nothing.
                val searchWord: String? = it.firstOrNull()


                if (!searchWord.isNullOrBlank()) {
                    // Posting defers the query update to the handler's queue instead of running it
                    // inside onActivityResult.
                    getHandler().post { applySpokenSearch(searchWord) }
                }
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The observer is tied to the view lifecycle. A non-empty list is shown under a single
        // "results" header above position 0; for example, three suggestions give one header
        // followed by three rows. A null or empty list clears rows and headers.
        viewModel.getSuggestions().observe(viewLifecycleOwner) {
            if (it != null && !it.isEmpty()) {

                adapter?.setSuggestions(
                    it,
                    mapOf(
                        0 to getString(R.string.results)
                    )
                )
            } else {
                adapter?.clearSuggestions()
            }
            // The decoration is built from the adapter's header map, so it is recreated after
            // every change to the list.
            refreshDecoration()
        }

        viewModel.loading.observe(viewLifecycleOwner) { isLoading ->
            searchToolbar?.setProgressVisible(isLoading == true)
        }
    }

    // endregion Fragment overrides

    // region Private methods

    private fun applySpokenSearch(searchWord: String) {
        searchToolbar?.setQuery(searchWord, true)
    }

    private fun refreshDecoration() {
        // Removing the previous decoration first keeps repeated refreshes from stacking headers on
        // top of each other.
        itemDecoration?.let {
            suggestionList?.removeItemDecoration(it)
        }
        adapter?.let {
            val decoration = it.createDecoration(requireContext())
            itemDecoration = decoration
            suggestionList?.addItemDecoration(decoration)
        }
    }



    /**
     * Passes the selected user ids back as a fragment result
     */
    private fun onDoneClicked(view: View) {
        val bundle = Bundle()
        // If there is no adapter, an empty array is sent. Otherwise the ids come from
        // getSelectedUserIds, which removes duplicates.
        bundle.putStringArray(RESULT_REQUEST_SELECTED_USER_IDS, adapter?.getSelectedUserIds()?.toTypedArray() ?: emptyArray())
        setFragmentResult(RESULT_REQUEST_KEY, bundle)

        onToolbarUpdate()
    }

    // endregion Private methods

    companion object Factory {

        private const val ARG_EXISTING_USERS = "existing_users"
        private const val ARG_EXISTING_USER_SELECTED_HINT_RES = "existing_user_selected_hint"
        /**
         * The same code is checked in onActivityResult to recognise the speech result.
         */
        private const val REQUEST_CODE_SPEECH_RECOGNITION = 20

        /**
         * Public so the caller can register for this result key and read the id array stored under
         * RESULT_REQUEST_SELECTED_USER_IDS.
         */
        const val RESULT_REQUEST_KEY = "user_picker_fragment_selected_user_ids"
        const val RESULT_REQUEST_SELECTED_USER_IDS = "selected_user_ids"

        /**
         * Creates a new instance of the UserPicker fragment
         *
         * @param alreadyExistingUserIds The ids of any user that is already selected/followed
         * @param existingUserSelectedHintRes The string resource of the hint to display when a user
         * that is already followed gets selected.
         * @return The instance of the fragment
         */
        @JvmStatic
        fun newInstance(alreadyExistingUserIds: List<String>, @StringRes existingUserSelectedHintRes: Int): UserPickerFragment {
            return UserPickerFragment().apply {
                arguments = Bundle().apply {
                    putInt("module_title_id", R.string.pelvanix_people_picker_heading)
                    // Copied into an ArrayList because putStringArrayList accepts only that type.
                    putStringArrayList(ARG_EXISTING_USERS, ArrayList(alreadyExistingUserIds))
                    putInt(ARG_EXISTING_USER_SELECTED_HINT_RES, existingUserSelectedHintRes)
                }
            }
        }
    }
}
