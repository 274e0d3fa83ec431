/*
 * Presents an editable form for the locally stored user profile and writes every change back
 * through UserViewModel.editUser. onCreate checks the arguments and builds the formatters, and
 * onCreateView inflates the layout and prepares one text watcher per text field. onActivityCreated
 * then observes viewModel.loadUser() and runs bindUser on each non-null emission to refill the
 * form. Input returns by three routes: text watchers, AlertDialogFragment choices told apart by
 * their tag strings, and child pickers shown in fragment_container_sub_module that answer through
 * the listener callbacks. A blank first or last name blocks both the toolbar update and leaving
 * the screen.
 */
package com.zendelix.showcase.modules

import android.content.Context
import android.content.DialogInterface
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import app.ui.binding.LayoutHolder
import app.picker.CategoryPickerFragment
import com.zendelix.framework.views.SelectionButton
import com.zendelix.navigation.R as NavigationR
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.api.search.SuggestQuery
import com.zendelix.sdk.api.sync.UserProfileRepository
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.ooi.Gender
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.OutdoorQualification
import com.zendelix.sdk.objects.ooi.RelatedRegion
import com.zendelix.sdk.objects.ooi.UserClientEdit
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.objects.search.CoordinateSuggestion
import com.zendelix.sdk.objects.search.LocationSuggestion
import com.zendelix.sdk.objects.search.OoiSuggestion
import com.zendelix.sdk.objects.search.Suggestion
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.sdk.utils.UriBuilder
import com.zendelix.showcase.community.userprofile.views.UserProfileEditHeaderView
import com.zendelix.showcase.framework.ToolbarFragment
import com.zendelix.showcase.framework.views.LoadingStateView
import de.alpstein.alpregio.HistorischesWeserbergland.R
import app.dialog.AlertDialogFragment
import app.dialog.DatePickerFragment
import app.edit.EditFavoriteRegionFragment
import app.edit.QualificationsFragment
import app.edit.WebSocialMediaFragment
import androidx.core.view.allViews
import app.extensions.canExecuteTransaction
import app.extensions.backgroundImage as detailedBackgroundImage
import app.extensions.profileImage as detailedProfileImage
import app.extensions.toAddressBuilder
import app.extensions.toApiLocation
import app.extensions.toContactBuilder
import app.extensions.toTextsBuilder
import app.extensions.toWebProfileBuilder
import formatting.DateFormatter
import formatting.TextFormatter
import app.gallery.ImageViewerFragment
import app.weather.SubScreenHost
import editing.ImagePickerFragment
import java.util.Calendar
import app.livedata.CategoryTreeLiveData
import profileactions.ContentBinder
import app.snippet.SimpleTextWatcher
import app.snippet.TextViewHelper
import app.viewmodel.UserViewModel

/**
 * Acts as the listener for every dialog and picker it opens, so each callback must check which
 * dialog or picker is answering, using the fragment's tag where one listener interface serves
 * several dialogs.
 */
class EditUserProfileFragment : ToolbarFragment(), View.OnClickListener, AlertDialogFragment.ButtonClickListener,
    CategoryPickerFragment.CategoryPickerListener, QualificationsFragment.OnQualificationsSelectedListener,
    RegionPickerFragment.RegionPickerListener, WebSocialMediaFragment.OnSocialLinkChangedListener,
    ImagePickerFragment.Listener, SubScreenHost, EditFavoriteRegionFragment.OnFavoriteRegionsChangedListener,
    DatePickerFragment.DatePickerListener {

    /**
     * Every descendant of content_container that implements ContentBinder, collected in
     * onCreateView; bindUser hands the loaded user to each of them.
     */
    private var inputFields: List<ContentBinder>? = null

    private var firstNameField: EditText? = null
    private var lastNameField: EditText? = null
    private var phoneField: EditText? = null
    private var streetField: EditText? = null
    private var zipField: EditText? = null
    private var cityField: EditText? = null
    private var countryButton: SelectionButton? = null
    private var genderButton: SelectionButton? = null
    private var birthdayButton: SelectionButton? = null
    private var homebaseButton: SelectionButton? = null
    private var aboutMeField: EditText? = null
    private var webAndSocialButton: SelectionButton? = null
    private var favoriteActivitiesButton: SelectionButton? = null
    private var favoritePlacesButton: SelectionButton? = null
    private var qualificationsButton: SelectionButton? = null

    /**
     * Holds the profile being edited; each change in this class goes through editUser, whose
     * lambda gets the builder to change and the current data to copy untouched parts from.
     */
    private lateinit var viewModel: UserViewModel
    /**
     * Built once in onCreate; dateFormatter is taken from this formatter, and bindUser needs both
     * before it can run.
     */
    private lateinit var formatter: TextFormatter
    private lateinit var dateFormatter: DateFormatter

    /**
     * Maps each text field to its own watcher; onCreateView only stores the watchers here, and a
     * watcher is attached to its field only once setTextSilently has run for that field.
     */
    private var textWatchers: MutableMap<EditText, SimpleTextWatcher>? = null

    /**
     * Shows the busy, idle or error state of the user load driven by the observer in
     * onActivityCreated.
     */
    private var loadingStateView: LoadingStateView? = null
    /**
     * Hidden in onCreateView and made visible only when a non-null user arrives, so the form is
     * never shown empty.
     */
    private var inputContentContainer: ViewGroup? = null

    /**
     * Fills every field and sub-text from one user snapshot and reattaches the click handlers that
     * depend on it; it runs again on every emission of loadUser().
     */
    private fun bindUser(userData: User) {
        // Only the profile whose id equals the repository's default local id may be edited; any
        // other user arriving here throws.
        if (userData.id != UserProfileRepository.userProfileDefaultLocalId()) {
            throw RuntimeException("Cannot edit foreign user profile")
        }

        val glide = OAGlide.with(this)
        // Glide and the formatter are handed to each binder, and the binders run before the text
        // fields below are set.
        inputFields?.forEach { it.bindContent(oax, glide, formatter, userData) }

        // The silent setter keeps the watchers from passing the value just loaded back into
        // viewModel.editUser.
        setTextSilently(firstNameField, userData.firstName)
        setTextSilently(lastNameField, userData.lastName)

        setTextSilently(phoneField, userData.contact?.phone)
        setTextSilently(streetField, userData.contact?.address?.streetAddress)
        setTextSilently(zipField, userData.contact?.address?.zipcode)
        setTextSilently(cityField, userData.contact?.address?.town)

        countryButton?.setSubText(userData.contact?.address?.country)
        countryButton?.setOnClickListener {
            // The countries load asynchronously, and a null result shows no dialog. Names and
            // codes go into two lists in the same order, and onClick reads both back by the chosen
            // position.
            oax.platformData().loadCountryCodes().async { countries ->
                if (countries != null) {
                    val countriesNames: MutableList<String> = mutableListOf()
                    val countryCodes: MutableList<String> = mutableListOf()
                    for (block in countries) {
                        countriesNames.add(block.title)
                        countryCodes.add(block.id)
                    }

                    showDialogIfAbsent(
                        AlertDialogFragment.builder()
                            .setTitle(getString(NavigationR.string.register_country))
                            .setNegativeButton(getString(NavigationR.string.cancel))
                            .setItems(countriesNames)
                            .setTags(countryCodes)
                            .setCancelable(true)
                            .setCancelableOnTouchOutside(true)
                            .build(),
                        "dialog_change_country",
                    )
                }
            }
        }

        // The sub-text uses the same label that the gender dialog shows for each constant.
        genderButton?.setSubText(userData.gender.label(requireContext()))
        genderButton?.setOnClickListener {
            val genders: MutableList<String> = mutableListOf()
            // Stays 0 when the user's gender matches no entry. The dialog's positions follow
            // Gender.values() order, which onClick relies on to map the choice back.
            var selectedPosition = 0
            for ((genderIndex, gender) in Gender.values().withIndex()) {
                genders.add(gender.label(requireContext()))
                if (userData.gender == gender) {
                    selectedPosition = genderIndex
                }
            }

            showDialogIfAbsent(
                AlertDialogFragment.builder()
                    .setTitle(getString(NavigationR.string.gender))
                    .setNegativeButton(getString(NavigationR.string.cancel))
                    .setSingleChoiceItems(genders, selectedPosition)
                    .setAutoDismissOnSingleChoice(true)
                    .setCancelable(true)
                    .setCancelableOnTouchOutside(true)
                    .build(),
                "dialog_change_gender",
            )
        }

        // Shows the stored birthday as a numeric date that includes the year.
        birthdayButton?.setSubText(
            dateFormatter.parse(userData.birthday)
                .format(DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_NUMERIC_DATE),
        )
        birthdayButton?.setOnClickListener {
            val now = Calendar.getInstance()
            // The picker starts at the stored birthday, or at the current time when there is no
            // birthday or it parses to no millis.
            val target = if (userData.birthday != null) dateFormatter.parse(userData.birthday).millis ?: now.timeInMillis else now.timeInMillis
            showDialogIfAbsent(DatePickerFragment.newInstance(target, now.timeInMillis), DatePickerFragment::class.java.name)
        }

        // Shows only the title of the primary region; the region picker opened from this button
        // reports through onOoiSelected.
        homebaseButton?.setSubText(userData.primaryRegion?.title)
        setTextSilently(aboutMeField, userData.texts?.aboutMe)

        // Joins the qualification titles with ", ", so two qualifications appear as "A, B".
        qualificationsButton?.setSubText(
            UriBuilder.joinTokens(", ", userData.outdoorQualifications) {
                it.title
            },
        )
        // Lists only the link types that have an entry in the map WebSocialMediaFragment builds
        // from this user, each by its string resource title.
        webAndSocialButton?.setSubText(
            UriBuilder.joinTokens(", ", WebSocialMediaFragment.buildLinkMap(userData).keys) {
                getString(it.titleResId)
            },
        )
        favoriteActivitiesButton?.setSubText(
            UriBuilder.joinTokens(", ", userData.favoredSports) {
                it
            },
        )
        // Only region ids are stored on the user, so the snippets are loaded to get titles; the
        // sub-text is set when the async result arrives, which can be after the rest of the form.
        val ids = CollectionUtils.asIdList(userData.regions)
        oax.contents().loadRegionSnippets(ids).async {
            favoritePlacesButton?.setSubText(
                UriBuilder.joinTokens(", ", it) {
                    it.title
                },
            )
        }
    }

    /**
     * The toolbar update is suppressed while validateNames fails.
     */
    override fun onToolbarUpdate() {
        if (validateNames()) {
            super.onToolbarUpdate()
        }
    }

    /**
     * Returning true when validation fails consumes the back press, so the screen stays open on
     * the field that needs a name.
     */
    override fun onBackPressed(): Boolean {
        return if (validateNames()) {
            super.onBackPressed()
        } else {
            true
        }
    }

    /**
     * The last name is checked first. If both are blank, only the last-name field gets focus and a
     * message. Text made only of spaces counts as blank, even though the watchers can store such
     * text.
     */
    private fun validateNames(): Boolean {
        if (lastNameField?.text.isNullOrBlank()) {
            lastNameField?.requestFocus()
            Toast.makeText(context, NavigationR.string.userprofile_edit_lastNameRequired, Toast.LENGTH_SHORT).show()
            return false
        } else if (firstNameField?.text.isNullOrBlank()) {
            firstNameField?.requestFocus()
            Toast.makeText(context, NavigationR.string.userprofile_edit_firstNameRequired, Toast.LENGTH_SHORT).show()
            return false
        }
        return true
    }

    /**
     * Only the first image is used, and the picker's tag decides whether it becomes the profile or
     * the background image.
     */
    override fun onAddedImages(fragment: ImagePickerFragment, images: List<Image>) {
        if (images.isEmpty()) {
            return
        }

        val relation = if (fragment.tag == "image_picker_profile_image") {
            ImageSnippet.Relation.IS_PROFILE
        } else {
            ImageSnippet.Relation.IS_BACKGROUND
        }

        // The chosen relation is added to a copy of the image built from its builder before it is
        // handed to the view model.
        val image = images[0].newBuilder().addRelation(relation).build()

        viewModel.hasImage(image)

    }

    /**
     * Sets the text without triggering the registered text watcher.
     *
     * @param parameter The target.
     * @param text The new text.
     */
    private fun setTextSilently(parameter: EditText?, text: String?) {
        // A null field does nothing; otherwise the field's watcher is detached while the text is
        // set and attached again afterwards.
        parameter?.let {
            it.removeTextChangedListener(textWatchers?.get(it))
            TextViewHelper.setTextIfUnfocused(it, text)
            it.addTextChangedListener(textWatchers?.get(it))
        }
    }

    /**
     * Both relations use the same picker; only the tag tells them apart later.
     */
    private fun pickImage(relation: ImageSnippet.Relation) {
        // The tag chosen here is what onImagesSelected, onFileHandled and onClick read back to
        // tell profile from background.
        showDialogIfAbsent(
            ImagePickerFragment.newInstance(),
            if (relation == ImageSnippet.Relation.IS_PROFILE) "image_picker_profile_image" else "image_picker_background_image",
        )
    }

    /**
     * Loads the picked file and stores it as profile or background image, depending on the picker's tag.
     *
     * @param fragment File picker dialog.
     * @param uri File picker result.
     *
     * @return Always true.
     */
    override fun onImageSelected(fragment: ImagePickerFragment, uri: Uri, location: Location?): Boolean {

        // The user is read before the async load starts, and its author and source are copied into
        // the new image's meta; with no loaded user both stay null.
        val userData = viewModel.loadUser().value
        viewModel.loadImageByUri(uri.toString()) {
            // A uri that loads no image leaves the profile unchanged.
            if (it == null) {
                return@loadImageByUri
            }

            val relation =
                if (fragment.tag == "image_picker_profile_image") ImageSnippet.Relation.IS_PROFILE else ImageSnippet.Relation.IS_BACKGROUND

            val image = it.newBuilder()
                .point(location?.toApiLocation())
                .meta(
                    Meta.builder()
                        .author(userData?.meta?.author)
                        .source(userData?.meta?.source)
                        .build(),
                )
                .addRelation(relation)
                .build()

            viewModel.hasImage(image)
        }

        // Returns true straight away, before the async load has finished and whether or not it
        // later succeeds.
        return true
    }

    /**
     * Coordinate suggestions are ignored; only an OOI suggestion sets the home region.
     */
    override fun onCoordinateSelected(fragment: RegionPickerFragment, coordinateSuggestion: CoordinateSuggestion) {
    }

    override fun onOoiSelected(fragment: RegionPickerFragment, regionSuggestion: OoiSuggestion) {
        // Popping the back stack closes the region picker opened from homebaseButton. When no
        // transaction may run, the region is not stored either.
        if (canExecuteTransaction(this)) {
            childFragmentManager.popBackStack()

            // Only the suggestion's id and title are kept as the primary region.
            viewModel.editUser { currentBuilder, _ ->
                currentBuilder.primaryRegion(
                    RelatedRegion.builder()
                        .id(regionSuggestion.id)
                        .title(regionSuggestion.title)
                        .build(),
                )
            }
        }
    }

    /**
     * Location suggestions are ignored as well.
     */
    override fun onLocationSelected(fragment: RegionPickerFragment, locationSuggestion: LocationSuggestion) {
    }

    /**
     * Handles the image options, country and gender dialogs by their tags; a dialog with any other
     * tag is only dismissed.
     */
    override fun onClick(fragment: AlertDialogFragment, which: Int) {
        // Without a loaded user the handler returns at once and leaves the dialog open.
        val userData = viewModel.loadUser().value ?: return

        if (fragment.tag == "dialog_change_profile_image" || fragment.tag == "dialog_change_background_image") {

            val relation =
                if (fragment.tag == "dialog_change_profile_image") {
                    ImageSnippet.Relation.IS_PROFILE
                } else {
                    ImageSnippet.Relation.IS_BACKGROUND
                }

            // The image shown in the options dialog is looked up again from the current user by
            // the relation that the tag encodes.
            val image = if (relation == ImageSnippet.Relation.IS_PROFILE)
                userData.detailedProfileImage
            else
                userData.detailedBackgroundImage
            if (image == null) {
                return
            }

            if (!canExecuteTransaction(this)) {
                return
            }

            // The positions follow the options list built in onClick(view): 0 views, 1 picks a new
            // image, 2 edits and 3 removes. Any other value, such as the negative button, falls
            // through to dismiss.
            when (which) {
                // The single image is wrapped into a list and opened at index 0.
                0 -> delegate.openModule(
                    ImageViewerFragment.newInstanceWithOptions(CollectionUtils.wrap(image), 0, true, true),
                    null,
                )
                // Reuses the same picker flow as a tap on an empty image slot.
                1 -> pickImage(relation)
                // The editor replaces the sub-module container and goes on the back stack, so back
                // returns to this form.
                2 -> childFragmentManager.beginTransaction()
                    .replace(
                        R.id.fragment_container_sub_module,
                        EditImageFragment.createWithOptions(image, false, true),
                    )
                    .addToBackStack(null)
                    .commit()
                // Remove has no confirmation step of its own.
                3 -> viewModel.canRemoveImage(image)
            }

        } else if (fragment.tag == "dialog_change_country" &&
            which > -1
        ) {

            // The tags are the country codes and the items the names, set in the same order when
            // bindUser built the dialog.
            val countryCodes = fragment.getTags()
            val countryNames = fragment.getItems()

            if (countryCodes == null || countryNames == null) {
                return
            }

            // getOrNull returns instead of throwing when the position lies beyond either list.
            val countryCode = countryCodes.getOrNull(which) ?: return
            val countryName = countryNames.getOrNull(which) ?: return

            // One edit stores both values. For example, position 3 writes names[3] into the
            // address country and codes[3] into clientEdit.countryId, and the rest of the contact
            // and address is copied unchanged.
            viewModel.editUser { currentBuilder, currentData ->
                currentBuilder.contact(
                    currentData.contact.toContactBuilder()
                        .address(
                            currentData.contact?.address.toAddressBuilder()
                                .country(countryName)
                                .build(),
                        )
                        .build(),
                )
                currentBuilder.clientEdit(
                    UserClientEdit
                        .builder()
                        .countryId(countryCode)
                        .build(),
                )
            }

        } else if (fragment.tag == "dialog_change_gender") {

            // Positions follow Gender.values(), so position 1 stores the second constant; the
            // negative button changes nothing.
            when (which) {
                DialogInterface.BUTTON_NEGATIVE -> Unit
                else -> {
                    viewModel.editUser { currentBuilder, _ ->
                        currentBuilder.gender(Gender.values()[which])
                    }
                }
            }

        }

        fragment.dismiss()

    }

    /**
     * Runs after onCreateView, so every field exists when the observer binds. The view starts
     * busy, and each emission either rebinds the form or shows the error state.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        loadingStateView?.setState(LoadingStateView.LoadingState.BUSY)
        viewModel.loadUser().observe(lifecycleOwner) {
            if (it != null) {
                loadingStateView?.setState(LoadingStateView.LoadingState.IDLE)
                inputContentContainer?.setVisibility(View.VISIBLE)
                bindUser(it)
            } else {
                loadingStateView?.setState(LoadingStateView.LoadingState.ERRONEOUS)
                loadingStateView?.setMessage(getString(NavigationR.string.action_try_reload))
                // The reload button only asks the view model to load again; the same observer
                // handles whatever arrives next.
                loadingStateView?.setOnReloadClickListener {
                    viewModel.reloadUser()
                }
            }
        }
    }

    /**
     * Handles taps on the header image views. An existing image opens an options dialog; otherwise
     * the picker opens directly.
     */
    override fun onClick(view: View) {
        val userData = viewModel.loadUser().value ?: return

        // A view tagged with 871 stands for the background image, any other for the profile image
        val relation: ImageSnippet.Relation =
            view.tag.let {
                if (it == 871) {
                    ImageSnippet.Relation.IS_BACKGROUND
                } else {
                    ImageSnippet.Relation.IS_PROFILE
                }
            }

        // Only the image for the tapped relation counts, so an existing profile image does not
        // open options for a tap on an empty background.
        val backgroundExists = relation == ImageSnippet.Relation.IS_BACKGROUND &&
                userData.detailedBackgroundImage != null
        val profileExists = relation == ImageSnippet.Relation.IS_PROFILE &&
                userData.detailedProfileImage != null

        if (backgroundExists || profileExists) {

            // This tag is how onClick(fragment, which) picks the image branch and its relation.
            val tag = if (relation == ImageSnippet.Relation.IS_PROFILE)
                "dialog_change_profile_image"
            else
                "dialog_change_background_image"

            // The order of these options defines the positions 0 to 3 handled in onClick.
            val options = listOf(
                getString(NavigationR.string.view),
                getString(
                    if (relation == ImageSnippet.Relation.IS_PROFILE)
                        NavigationR.string.profile_changeProfileImage
                    else
                        NavigationR.string.profile_changeBgImage,
                ),
                getString(NavigationR.string.edit_image),
                getString(NavigationR.string.remove_image),
            )

            // The list uses setItems, not single-choice items, so it has no preselected entry.
            showDialogIfAbsent(
                AlertDialogFragment.builder()
                    .setTitle(getString(NavigationR.string.image))
                    .setNegativeButton(getString(NavigationR.string.cancel))
                    .setItems(options)
                    .setCancelable(true)
                    .setCancelableOnTouchOutside(true)
                    .build(),
                tag,
            )

        } else {
            // No image yet, so there is nothing to view, edit or remove.
            pickImage(relation)
        }

    }

    /**
     * Requires an argument bundle that contains the user id key; a key holding null passes this
     * check, and the loaded user is checked in bindUser instead.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (arguments == null || !requireArguments().containsKey(ARG_USER_ID)) {
            throw RuntimeException("Cant be started without id argument")
        }

        viewModel = ViewModelProvider(this).get(UserViewModel::class.java)

        // The date formatter comes from the same TextFormatter instance that bindUser later hands
        // to the content binders.
        val formatter = TextFormatter.create(requireContext())
        dateFormatter = formatter.dateFormatter()
        this@EditUserProfileFragment.formatter = formatter
    }

    /**
     * Inflates the form, looks up every field and builds the watchers and click handlers; user
     * data is bound only later, from the observer in onActivityCreated.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val holder = LayoutHolder.inflate(R.layout.fragment_edit_user_profile_module, inflater, container)

        // A new map for each created view, so watchers from an earlier view are not reused.
        textWatchers = mutableMapOf()

        setupToolbar(holder.findView<Toolbar>(R.id.toolbar))

        loadingStateView = holder.findView(R.id.loading_state)

        // Searches all nested views, so a ContentBinder placed at any depth inside
        // content_container is found.
        inputFields = holder.findView<ViewGroup>(R.id.content_container).allViews.filterIsInstance<ContentBinder>().toList()

        inputContentContainer = holder.findView(R.id.input_content_container)
        inputContentContainer?.setVisibility(View.GONE)

        // The address info text is shown only when in-app purchases are enabled.
        if (!resources.getBoolean(NavigationR.bool.in_app_purchases__enabled)) {
            holder.findView<TextView>(R.id.address_info)?.setVisibility(View.GONE)
        }

        val userPrimaryImage = holder.findView<UserProfileEditHeaderView>(R.id.user_primary_image)
        // The header view reports its clicks to onClick(view).
        userPrimaryImage.setListeners(this)

        // The layout must contain these text fields; a missing one throws here.
        val firstName = holder.findEditText(R.id.first_name)!!
        firstNameField = firstName
        textWatchers?.put(firstName, object : SimpleTextWatcher() {
            override fun afterTextEdited(s: Editable) {
                // A non-empty value is stored exactly as typed, so a name made only of spaces
                // reaches the model, and only validateNames rejects it.
                val length = s.length
                if (length == 0) {
                    // An emptied field keeps the previous name, or a single space if there was none
                    viewModel.editUser { currentBuilder, currentData ->
                        currentBuilder.firstName(if (currentData.firstName.isNullOrBlank()) " " else currentData.firstName)
                    }
                } else {
                    viewModel.editUser { currentBuilder, _ ->
                        currentBuilder.firstName(s.toString())
                    }
                }
            }
        })

        val lastName = holder.findEditText(R.id.last_name)!!
        lastNameField = lastName
        textWatchers?.put(lastName, object : SimpleTextWatcher() {
            override fun afterTextEdited(s: Editable) {
                val length = s.length
                if (length == 0) {
                    // An emptied field keeps the previous name, or a single space if there was none
                    viewModel.editUser { currentBuilder, currentData ->
                        currentBuilder.lastName(if (currentData.lastName.isNullOrBlank()) " " else currentData.lastName)
                    }
                } else {
                    viewModel.editUser { currentBuilder, _ ->
                        currentBuilder.lastName(s.toString())
                    }
                }
            }
        })

        val phone = holder.findEditText(R.id.phone)!!
        phoneField = phone
        textWatchers?.put(phone, object : SimpleTextWatcher() {
            override fun afterTextEdited(s: Editable) {
                // Called on every edit; the current contact is copied into a builder so that only
                // the phone changes.
                viewModel.editUser { currentBuilder, currentData ->
                    currentBuilder.contact(
                        currentData.contact.toContactBuilder()
                            .phone(s.toString())
                            .build(),
                    )
                }
            }
        })

        val street = holder.findEditText(R.id.street)!!
        streetField = street
        textWatchers?.put(street, object : SimpleTextWatcher() {
            override fun afterTextEdited(s: Editable) {
                // The address is rebuilt the same way inside the contact, so the zip code, town
                // and country survive a street change.
                viewModel.editUser { currentBuilder, currentData ->
                    currentBuilder.contact(
                        currentData.contact.toContactBuilder()
                            .address(
                                currentData.contact?.address.toAddressBuilder()
                                    .streetAddress(s.toString())
                                    .build(),
                            )
                            .build(),
                    )
                }
            }
        })

        val zip = holder.findEditText(R.id.zip)!!
        zipField = zip
        textWatchers?.put(zip, object : SimpleTextWatcher() {
            override fun afterTextEdited(s: Editable) {
                // Same nested copy as the street, changing only the zip code.
                viewModel.editUser { currentBuilder, currentData ->
                    currentBuilder.contact(
                        currentData.contact.toContactBuilder()
                            .address(
                                currentData.contact?.address.toAddressBuilder()
                                    .zipcode(s.toString())
                                    .build(),
                            )
                            .build(),
                    )
                }
            }
        })

        val city = holder.findEditText(R.id.city)!!
        cityField = city
        textWatchers?.put(city, object : SimpleTextWatcher() {
            override fun afterTextEdited(s: Editable) {
                // Same nested copy, changing only the town.
                viewModel.editUser { currentBuilder, currentData ->
                    currentBuilder.contact(
                        currentData.contact.toContactBuilder()
                            .address(
                                currentData.contact?.address.toAddressBuilder()
                                    .town(s.toString())
                                    .build(),
                            )
                            .build(),
                    )
                }
            }
        })

        countryButton = holder.findView(R.id.country) as SelectionButton?

        genderButton = holder.findView(R.id.gender) as SelectionButton?

        birthdayButton = holder.findView(R.id.date_of_birth) as SelectionButton?

        homebaseButton = holder.findView<SelectionButton>(R.id.homebase)
        // Opens the region picker limited to REGION suggestions; the choice comes back through
        // onOoiSelected.
        homebaseButton?.setOnClickListener {
            if (canExecuteTransaction(this)) {
                val fragment = RegionPickerFragment.newInstance(
                    SuggestQuery.builder().type(Suggestion.Type.REGION).build(),
                    getString(NavigationR.string.region_search_placeholder),
                    true,
                )
                childFragmentManager.beginTransaction()
                    .replace(R.id.fragment_container_sub_module, fragment)
                    .addToBackStack(null)
                    .commit()
            }
        }

        qualificationsButton = holder.findView(R.id.qualifications) as SelectionButton?
        qualificationsButton?.setOnClickListener {
            // The keyboard is hidden before the picker covers the text fields.
            hideKeyboard()
            if (canExecuteTransaction(this)) {
                val userData = viewModel.loadUser().value
                val list = userData?.outdoorQualifications.orEmpty()
                // The picker starts with the ids of the current qualifications selected; the
                // result comes back through onQualificationsSelected.
                val newFragment = QualificationsFragment.newInstance(CollectionUtils.asIdSet(list))
                childFragmentManager.beginTransaction()
                    .replace(R.id.fragment_container_sub_module, newFragment)
                    .addToBackStack(null)
                    .commit()
            }
        }
        webAndSocialButton = holder.findView(R.id.web_and_social) as SelectionButton?
        webAndSocialButton?.setOnClickListener {
            // This picker needs a loaded user to build its link list, so a tap before loading does
            // nothing; changes come back through onLinkChanged.
            val userData = viewModel.loadUser().value ?: return@setOnClickListener

            if (canExecuteTransaction(this)) {
                childFragmentManager.beginTransaction()
                    .replace(
                        R.id.fragment_container_sub_module,
                        WebSocialMediaFragment.newInstance(userData),
                    )
                    .addToBackStack(null)
                    .commit()
            }
        }

        val aboutMe = holder.findView<EditText>(R.id.about_me)
        aboutMeField = aboutMe
        // Stores the text as typed, including an empty string, after copying the other text
        // fields.
        textWatchers?.put(aboutMe, object : SimpleTextWatcher() {
            override fun afterTextEdited(s: Editable) {
                viewModel.editUser { currentBuilder, currentData ->
                    currentBuilder.texts(
                        currentData.texts.toTextsBuilder()
                            .aboutMe(s.toString())
                            .build(),
                    )
                }
            }
        })

        favoriteActivitiesButton = holder.findView(R.id.favorite_activities) as SelectionButton?
        favoriteActivitiesButton?.setOnClickListener {
            val userData = viewModel.loadUser().value
            // The current favored sports are preselected as a set, so duplicate entries collapse.
            val set = userData?.favoredSports.orEmpty().toSet()
            val categoryPickerFragment =
                CategoryPickerFragment.builder()
                    .setTreeSource(CategoryTreeLiveData.TreeSource.FAVORED_SPORTS)
                    .setTitle(getString(NavigationR.string.favoriteActivities))
                    .setPreselectedItems(set)
                    .build()

            // The picker is built even when no transaction can run, but it is shown only when one
            // can; the selection comes back through onCategoriesSelected.
            if (canExecuteTransaction(this)) {
                childFragmentManager.beginTransaction()
                    .replace(R.id.fragment_container_sub_module, categoryPickerFragment)
                    .addToBackStack(null)
                    .commit()
            }
        }

        favoritePlacesButton = holder.findView(R.id.favorite_places) as SelectionButton?
        favoritePlacesButton?.setOnClickListener {
            if (canExecuteTransaction(this)) {
                val userData = viewModel.loadUser().value
                val list = userData?.regions.orEmpty()
                // The editor receives the ids of the current favorite regions; changes come back
                // through onRegionsChanged.
                val fragment = EditFavoriteRegionFragment.newInstance(CollectionUtils.asIdList(list))
                childFragmentManager.beginTransaction()
                    .replace(R.id.fragment_container_sub_module, fragment)
                    .addToBackStack(null)
                    .commit()
            }
        }

        val view = holder.view
        markInsetsHandled(view)
        return view
    }

    /**
     * The sub-text always shows the regions just reported, but the model is edited only when the
     * id sets differ. For example, the same regions in a new order give equal sets, so no edit is
     * made.
     */
    override fun onRegionsChanged(fragment: EditFavoriteRegionFragment?, regions: List<OoiDetailed>) {
        val userData = viewModel.loadUser().value
        val oldList = userData?.regions.orEmpty()
        val oldRegions = CollectionUtils.asIdSet(oldList)

        favoritePlacesButton?.setSubText(
            UriBuilder.joinTokens(", ", regions) {
                it.title
            },
        )

        val newRegions = CollectionUtils.asIdSet(regions)
        if (newRegions != oldRegions) {
            viewModel.editUser { currentBuilder, _ ->
                currentBuilder.regions(regions.map {
                    RelatedRegion.builder().id(it.id).title(it.title).build()
                })
            }
        }
    }

    /**
     * Without an edited image, the image with the given id is removed from the user; otherwise the
     * edited image is added.
     *
     * @param idOrNull Id of the image; nothing happens if it is null.
     * @param editedImage The edited image, or null.
     */
    override fun onImageChanged(idOrNull: String?, editedImage: Image?) {
        // Nothing happens without a loaded user or without an id.
        val userData = viewModel.loadUser().value ?: return

        if (idOrNull == null) {
            return
        }

        if (editedImage == null) {
            // A matching entry is removed only when it is an Image; another snippet type with the
            // same id is left alone.
            val existingImage = userData.images?.firstOrNull { it.id == idOrNull }
            if (existingImage is Image) {
                viewModel.canRemoveImage(existingImage)
            }
            return
        }

        // The edited image is added; whatever the view model does with the older image under the
        // same id is not handled here.
        viewModel.addImage(editedImage)
    }

    override fun onBirthdayChanged(fragment: DatePickerFragment, timeMillis: Long) {
        // The picked millis are stored in the formatter's API string form.
        viewModel.editUser { currentBuilder, _ ->
            currentBuilder.birthday(dateFormatter.fromMillis(timeMillis).toApiString())
        }
    }

    override fun onQualificationsSelected(qualifications: List<OutdoorQualification>) {
        // The list replaces the stored qualifications as a whole.
        viewModel.editUser { currentBuilder, _ ->
            currentBuilder.outdoorQualifications(qualifications)
        }
    }

    override fun onCategoriesSelected(selectedCategories: List<CategoryTree>) {
        // Only the category ids are stored, in selection order.
        viewModel.editUser { currentBuilder, _ ->
            currentBuilder.favoredSports(selectedCategories.map { it.id })
        }
    }

    /**
     * The website goes into contact.homepage, and every other listed type goes into its own
     * webProfile field. Each branch copies the current object, so other links are kept, and
     * unlisted types are ignored.
     */
    override fun onLinkChanged(key: WebSocialMediaFragment.WebLinkType, text: String) {

        when (key) {
            WebSocialMediaFragment.WebLinkType.WEBSITE -> {
                viewModel.editUser { currentBuilder, currentData ->
                    currentBuilder.contact(
                        currentData.contact.toContactBuilder()
                            .homepage(text)
                            .build(),
                    )
                }
            }
            WebSocialMediaFragment.WebLinkType.GOOGLE -> {
                viewModel.editUser { currentBuilder, currentData ->
                    currentBuilder.webProfile(
                        currentData.webProfile.toWebProfileBuilder()
                            .google(text)
                            .build(),
                    )
                }
            }
            WebSocialMediaFragment.WebLinkType.FACEBOOK -> {
                viewModel.editUser { currentBuilder, currentData ->
                    currentBuilder.webProfile(
                        currentData.webProfile.toWebProfileBuilder()
                            .facebook(text)
                            .build(),
                    )
                }
            }
            WebSocialMediaFragment.WebLinkType.TWITTER -> {
                viewModel.editUser { currentBuilder, currentData ->
                    currentBuilder.webProfile(
                        currentData.webProfile.toWebProfileBuilder()
                            .twitter(text)
                            .build(),
                    )
                }
            }
            WebSocialMediaFragment.WebLinkType.INSTAGRAM -> {
                viewModel.editUser { currentBuilder, currentData ->
                    currentBuilder.webProfile(
                        currentData.webProfile.toWebProfileBuilder()
                            .instagram(text)
                            .build(),
                    )
                }
            }
            WebSocialMediaFragment.WebLinkType.YOUTUBE -> {
                viewModel.editUser { currentBuilder, currentData ->
                    currentBuilder.webProfile(
                        currentData.webProfile.toWebProfileBuilder()
                            .youtube(text)
                            .build(),
                    )
                }
            }
            WebSocialMediaFragment.WebLinkType.XING -> {
                viewModel.editUser { currentBuilder, currentData ->
                    currentBuilder.webProfile(
                        currentData.webProfile.toWebProfileBuilder()
                            .xing(text)
                            .build(),
                    )
                }
            }
            WebSocialMediaFragment.WebLinkType.LINKED_IN -> {
                viewModel.editUser { currentBuilder, currentData ->
                    currentBuilder.webProfile(
                        currentData.webProfile.toWebProfileBuilder()
                            .linkedIn(text)
                            .build(),
                    )
                }
            }
            else -> {}
        }
    }

    /**
     * Maps each gender to its label; any constant besides MALE, FEMALE and OTHER shows the
     * prefer-not-to-say label.
     */
    private fun Gender.label(context: Context): String {
        return when (this) {
            Gender.MALE -> context.getString(NavigationR.string.gender_male)
            Gender.FEMALE -> context.getString(NavigationR.string.gender_female)
            Gender.OTHER -> context.getString(NavigationR.string.gender_undefined)
            else -> context.getString(NavigationR.string.gender_prefernottosay)
        }
    }

    companion object {

        private const val ARG_USER_ID = "user_id"

        @JvmStatic
        fun newInstance(title: String?, userId: String?) = EditUserProfileFragment().apply {
            arguments = Bundle().apply {
                putString("module_title", title)
                putString(ARG_USER_ID, userId)
            }
        }

        @JvmStatic
        fun newInstanceForUser(title: String?, user: User) = newInstance(title, user.id)
    }

}
