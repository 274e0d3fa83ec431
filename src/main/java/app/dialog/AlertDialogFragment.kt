/*
 * Shows a configurable Material dialog whose options travel from the Builder into a Bundle of
 * fragment arguments, so they survive the fragment being recreated. onCreate copies each argument
 * into a field, then onCreateDialog reads those fields to assemble the dialog: title, message, up
 * to three buttons, an optional checkbox, and one content mode chosen in the order items, text
 * input, progress. User actions go first to the overridable on* hooks and then to the optional
 * listeners. Text input and checkbox state are kept in fields that callers read back through the
 * getters.
 */
package app.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.afollestad.materialdialogs.DialogBehavior
import com.afollestad.materialdialogs.LayoutMode
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.bottomsheets.BottomSheet
import com.afollestad.materialdialogs.checkbox.checkBoxPrompt
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.input.input
import com.afollestad.materialdialogs.list.listItems
import com.afollestad.materialdialogs.list.listItemsMultiChoice
import com.afollestad.materialdialogs.list.listItemsSingleChoice
import com.zendelix.showcase.framework.BaseFragment
import androidx.annotation.Keep
import app.snippet.VibrationHelper
import de.alpstein.alpregio.HistorischesWeserbergland.R

open class AlertDialogFragment : BaseDialogFragment2() {

    /**
     * The fields from here to bottomSheet mirror the Builder's options; their initial values here
     * are replaced in onCreate, so the defaults that matter are the ones onCreate passes to the
     * Bundle getters.
     */
    private var title: String? = null
    private var message: String? = null
    private var positiveButton: String? = null
    private var neutralButton: String? = null
    private var negativeButton: String? = null
    private var checkedItems: BooleanArray? = null
    /**
     * Int.MIN_VALUE means no single-choice list was requested, -1 means a single-choice list with
     * nothing preselected, and 0 or more is the index of the preselected item.
     */
    private var checkedItem: Int = 0
    private var cancelable: Boolean = false
    private var cancelableOnTouchOutside: Boolean = false
    private var autoDismissOnSingleChoice: Boolean = false
    private var textInput: Boolean = false
    private var textInputHint: String? = null
    private var textInputType: Int = 0
    private var progress: Boolean = false
    private var checkbox: Boolean = false
    private var checkboxText: String? = null
    private var bottomSheet: Boolean = false

    private var items: Array<String>? = null
    /**
     * Falls back to the arguments while the field is still null, so it works before onCreate has
     * run; the value read from the arguments is returned but not stored.
     */
    public fun getItems(): Array<String>? {
        var result = items
        if (result == null) {
            result = arguments?.getStringArray("items")
        }
        return result
    }

    private var tags: Array<String>? = null
    /**
     * Tags travel with the items but are never shown in the dialog; same fallback as getItems, and
     * null when no tags were set.
     */
    public fun getTags(): Array<String>? {
        var result = tags
        if (result == null) {
            result = arguments?.getStringArray("tags")
        }
        return result
    }

    private var textInputValue: String? = null
    /**
     * Updated on every edit while the text field is shown, so it holds the latest typed text, or
     * null if the user never typed.
     */
    public fun getTextInputValue(): String? { return textInputValue }

    private var checkboxChecked: Boolean = false
    /**
     * Starts from the checkbox_checked argument and then follows each toggle of the checkbox
     * prompt.
     */
    public fun isCheckboxChecked(): Boolean { return checkboxChecked }

    /**
     * Both listeners are optional; every call site uses a safe call, so a null listener only skips
     * the notification after the hook has already run.
     */
    @field:BaseFragment.Delegate
    private var buttonListener: ButtonClickListener? = null
    @field:BaseFragment.Delegate
    private var selectionListener: ItemsSelectedListener? = null

    /**
     * True whenever the arguments carried a checked_items array, which makes the items render as a
     * multi-choice list whatever checkedItem holds.
     */
    public val hasCheckedItems: Boolean get() = checkedItems != null
    public fun hasValidCheckedItem(): Boolean {
        // Compares against the items field, so before onCreate it is always false. Example with
        // three items: -1, 0, 1 and 2 pass, 3 fails, and the Builder's Int.MIN_VALUE default
        // fails, which leads to a plain list.
        return checkedItem != Int.MIN_VALUE && checkedItem < (items?.size ?: 0)
    }

    /* OVERRIDE */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing arguments mean the fragment was not made by Builder.build or from
        // Builder.toBundle, so creation fails at once instead of showing an empty dialog.
        arguments?.apply {
            title = getString("title")
            message = getString("message")
            positiveButton = getString("positive_button")
            neutralButton = getString("neutral_button")
            negativeButton = getString("negative_button")
            items = getStringArray("items")
            checkedItems = getBooleanArray("checked_items")
            checkedItem = getInt("checked_item")
            tags = getStringArray("tags")
            // This key carries a leading underscore; it must match the one in Builder.toBundle
            // exactly or the default true is read.
            cancelable = getBoolean("_cancelable", true)
            cancelableOnTouchOutside = getBoolean("cancelable_on_touch_outside", true)
            autoDismissOnSingleChoice = getBoolean("auto_dismiss_on_single_choice", true)
            textInput = getBoolean("text_input", false)
            textInputHint = getString("text_input_hint", "")
            textInputType = getInt("text_input_type", InputType.TYPE_CLASS_TEXT)
            progress = getBoolean("progress", false)
            checkbox = getBoolean("checkbox", false)
            checkboxText = getString("checkbox_text", "")
            checkboxChecked = getBoolean("checkbox_checked", false)
            bottomSheet = getBoolean("bottom_sheet", false)
        } ?: throw IllegalArgumentException("AlertDialogFragment has to be created via its Builder")
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        // Bottom sheet mode sizes the sheet to wrap its content; otherwise the library's default
        // modal behaviour is used.
        val dialogLayoutParams: DialogBehavior = when (bottomSheet) {
            true -> BottomSheet(LayoutMode.WRAP_CONTENT)
            else -> MaterialDialog.DEFAULT_BEHAVIOR
        }
        val dialog: MaterialDialog = MaterialDialog(context, dialogLayoutParams).apply {
            cancelable(cancelable)
            cancelOnTouchOutside(cancelableOnTouchOutside)
            // onShow runs each time the dialog becomes visible, after all the assembly below.
            setOnShowListener {
                onShow()
            }
        }
        // The DialogFragment applies its own cancelable flag to the dialog it shows, so it is set
        // to the same value as the MaterialDialog setting.
        this.isCancelable = cancelable
        val title = title
        if (title != null) {
            dialog.title(text = title)
        }
        // In progress mode the message is kept out of the standard message area; the progress
        // layout below shows it instead.
        if (!progress) {
            val message = message
            if (message != null) {
                dialog.message(text = message)
            }
        }
        // Each button first calls the hook with the library's WhichButton, then the listener with
        // the matching DialogInterface constant, which are negative numbers.
        positiveButton?.let {
            dialog.positiveButton(text = it, click = { _: MaterialDialog ->
                onButtonClicked(WhichButton.POSITIVE)
                buttonListener?.onClick(this, DialogInterface.BUTTON_POSITIVE)
            })
        }
        neutralButton?.let {
            dialog.neutralButton(text = it, click = { _: MaterialDialog ->
                onButtonClicked(WhichButton.NEUTRAL)
                buttonListener?.onClick(this, DialogInterface.BUTTON_NEUTRAL)
            })
        }
        negativeButton?.let {
            dialog.negativeButton(text = it, click = { _: MaterialDialog ->
                onButtonClicked(WhichButton.NEGATIVE)
                buttonListener?.onClick(this, DialogInterface.BUTTON_NEGATIVE)
            })
        }
        // A short vibration accompanies any dialog that offers a neutral or negative choice; a
        // dialog with only a positive button does not vibrate.
        if (neutralButton != null || negativeButton != null) {
            VibrationHelper.vibrateDefault(dialog.context)
        }
        // The checkbox needs both the flag and non-empty text; with null or empty text the flag
        // has no effect.
        if (checkbox) {
            val checkBoxText = checkboxText
            if (!checkBoxText.isNullOrEmpty()) {
                dialog.checkBoxPrompt(text = checkBoxText, isCheckedDefault = checkboxChecked, onToggle = { isChecked: Boolean ->
                    checkboxChecked = isChecked
                })
            }
        }
        val items = items
        if (items != null) {
            // Content modes are exclusive: items win over text input, and text input over
            // progress. Within items, checked_items selects multi-choice, a valid checkedItem
            // selects single choice, and otherwise a plain tap list is used.
            if (hasCheckedItems) {
                val checkedItems = checkedItems
                // Turns the Boolean flags into the indices of checked entries, e.g. [true, false,
                // true] gives [0, 2].
                val checkedItemsIndices = when (checkedItems) {
                    null -> intArrayOf()
                    else -> checkedItems.mapIndexed { index, isChecked ->
                        when (isChecked) {
                            true -> index
                            else -> null
                        }
                    }.filterNotNull().let { indices ->
                        indices.toIntArray()
                    }
                }

                // Selection reports the full set of chosen indices and their texts; the button
                // listener is not called for this mode.
                dialog.listItemsMultiChoice(
                    items = items.toList(),
                    initialSelection = checkedItemsIndices,
                    selection = { _: MaterialDialog, which: IntArray, texts: List<CharSequence> ->
                        onItemsSelected(which, texts.map { it.toString() })
                        selectionListener?.onItemsSelected(this, which)
                    }
                )
            } else if (hasValidCheckedItem()) {
                // With auto-dismiss, a tap reports and closes at once; without it, the library
                // waits for the positive button before calling selection. The listener gets the
                // item index, zero or more, so it cannot collide with the negative button
                // constants. An initialSelection of -1 leaves nothing preselected.
                dialog.listItemsSingleChoice(
                    items = items.toList(),
                    initialSelection = checkedItem,
                    waitForPositiveButton = !autoDismissOnSingleChoice,
                    selection = { _: MaterialDialog, which: Int, text: CharSequence ->
                        onItemSelected(which, text.toString())
                        buttonListener?.onClick(this, which)
                        if (autoDismissOnSingleChoice) {
                            dialog.dismiss()
                        }
                    }
                )
            } else {
                // A plain list reports the tapped index and text through the same hook and
                // listener as the single-choice list.
                dialog.listItems(
                    items = items.toList(),
                    selection = { _: MaterialDialog, which: Int, text: CharSequence ->
                        onItemSelected(which, text.toString())
                        buttonListener?.onClick(this, which)
                    }
                )
            }
        } else if (textInput) {
            // waitForPositiveButton false makes the callback fire on every edit, keeping
            // textInputValue current; allowEmpty false keeps the positive button disabled while
            // the field is empty.
            dialog.input(
                hint = textInputHint,
                inputType = textInputType,
                waitForPositiveButton = false,
                allowEmpty = false,
                callback = { _: MaterialDialog, text: CharSequence ->
                    textInputValue = text.toString()
                }
            )
        } else if (progress) {
            // Inflated with no parent because the dialog attaches the view itself through
            // customView.
            val view =
                LayoutInflater.from(dialog.context).inflate(R.layout.alert_dialog_layout_progress, null)
            val messageView = view.findViewById<TextView>(R.id.progress_message)
            val message = message
            if (message != null) {
                messageView.text = message
                messageView.visibility = View.VISIBLE
            } else {
                // GONE rather than INVISIBLE so the layout leaves no space for a missing message.
                messageView.visibility = View.GONE
            }
            dialog.customView(view = view)
        }
        dialog.show()
        return dialog
    }

    /* ON */

    public open fun onItemSelected(which: Int, text: String) { /*hook*/
    }

    /**
     * Receives the indices and their item texts in matching positions; like the other hooks here
     * it runs before the listener and does nothing unless a subclass overrides it.
     */
    public open fun onItemsSelected(which: IntArray, texts: List<String>) { /*hook*/
    }

    /**
     * Gets the library's button id, before the listener receives the DialogInterface constant for
     * the same button.
     */
    public open fun onButtonClicked(which: WhichButton) { /*hook*/
    }

    /**
     * Runs from the dialog's show listener, once per showing.
     */
    public open fun onShow() { /*hook*/
    }

    /* BUTTON CLICK LISTENER */

    public fun interface ButtonClickListener {
        /**
         * which is a DialogInterface BUTTON_ constant for button clicks, or a non-negative item
         * index for single-choice and plain lists.
         */
        public fun onClick(fragment: AlertDialogFragment, which: Int)
    }

    /* ITEMS SELECTED LISTENER */

    public fun interface ItemsSelectedListener {
        /**
         * Receives only the indices; the item texts reach just the onItemsSelected hook.
         */
        public fun onItemsSelected(fragment: AlertDialogFragment, which: IntArray)
    }

    /* BUILDER */

    public class Builder {
        /**
         * These defaults are the ones that reach the dialog, since toBundle writes every option
         * into the arguments.
         */
        private var title: String? = null
        private var message: String? = null
        private var positiveButton: String? = null
        private var neutralButton: String? = null
        private var negativeButton: String? = null
        private var items: Array<String>? = null
        private var tags: Array<String>? = null
        private var checkedItems: BooleanArray? = null
        /**
         * Int.MIN_VALUE marks that no single-choice list is wanted; hasValidCheckedItem rejects
         * it.
         */
        private var checkedItem: Int = Int.MIN_VALUE
        private var cancelable: Boolean = true
        private var cancelableOnTouchOutside: Boolean = true
        private var autoDismissOnSingleChoice: Boolean = true
        private var textInput: Boolean = false
        private var textInputHint: String? = null
        private var textInputType: Int = InputType.TYPE_CLASS_TEXT
        private var progress: Boolean = false
        private var checkbox: Boolean = false
        private var checkboxChecked: Boolean = false
        private var checkboxText: String = ""
        private var bottomSheet: Boolean = false

        public fun setTitle(title: String?): Builder = apply {
            this.title = title
        }

        public fun setMessage(message: String?): Builder = apply {
            this.message = message
        }

        public fun setPositiveButton(positiveButton: String?): Builder = apply {
            this.positiveButton = positiveButton
        }

        public fun setNeutralButton(neutralButton: String?): Builder = apply {
            this.neutralButton = neutralButton
        }

        public fun setNegativeButton(negativeButton: String?): Builder = apply {
            this.negativeButton = negativeButton
        }

        public fun setItems(items: List<String>): Builder = apply {
            setItems(items.toTypedArray())
        }

        public fun setItems(items: Array<String>): Builder = apply {
            this.items = items
            // Resetting checkedItem turns the list back into a plain one after an earlier
            // setSingleChoiceItems; checkedItems is left as it was, and a non-null array still
            // makes the list multi-choice.
            this.checkedItem = Int.MIN_VALUE
        }

        public fun setItemsChecked(items: List<String>, checkedItems: BooleanArray): Builder =
            apply {
                setItemsChecked(items.toTypedArray(), checkedItems)
            }

        public fun setItemsChecked(items: Array<String>, checkedItems: BooleanArray): Builder =
            apply {
                this.items = items
                this.checkedItems = checkedItems
                // Setting checked flags makes the fragment choose multi-choice; the size check
                // runs after the fields are assigned, so when it throws the builder keeps the
                // mismatched values.
                this.checkedItem = Int.MIN_VALUE

                if (items == null ||
                    checkedItems == null ||
                    checkedItems.size != items.size
                ) {
                    throw IllegalArgumentException("Items and checkedItems must not be null and have same size")
                }
            }

        public fun setSingleChoiceItems(items: List<String>, checkedItem: Int): Builder = apply {
            setSingleChoiceItems(items.toTypedArray(), checkedItem)
        }

        public fun setSingleChoiceItems(items: Array<String>, checkedItem: Int): Builder = apply {
            this.items = items
            this.checkedItem = checkedItem

            // Accepted range is -1 up to size minus 1; for three items, -1, 0, 1 and 2 pass and 3
            // throws. Fields are assigned before the check, and checkedItems is not cleared, so an
            // earlier setItemsChecked still selects multi-choice.
            if (checkedItem < -1 || checkedItem >= items.size) {
                throw IllegalArgumentException("checkedItem must be in [0,items.length[ or -1 to indicate 'no checked item'")
            }
        }

        public fun setTags(tags: List<String>): Builder = apply {
            setTags(tags.toTypedArray())
        }

        public fun setTags(tags: Array<String>): Builder = apply {
            this.tags = tags
        }

        public fun setCancelable(cancelable: Boolean): Builder = apply {
            this.cancelable = cancelable
        }

        public fun setCancelableOnTouchOutside(cancelableOnTouchOutside: Boolean): Builder {
            this.cancelableOnTouchOutside = cancelableOnTouchOutside
            return this
        }

        public fun setAutoDismissOnSingleChoice(autoDismissOnSingleChoice: Boolean): Builder {
            this.autoDismissOnSingleChoice = autoDismissOnSingleChoice
            return this
        }

        public fun setTextInput(textInput: Boolean): Builder = apply {
            this.textInput = textInput
        }

        public fun setTextInputType(textInputType: Int): Builder = apply {
            this.textInputType = textInputType
        }

        public fun setTextInputHint(textInputHint: String): Builder = apply {
            this.textInputHint = textInputHint
        }

        public fun setProgress(progress: Boolean): Builder = apply {
            this.progress = progress
        }

        public fun setCheckbox(checkBox: Boolean): Builder {
            this.checkbox = checkBox
            return this
        }

        public fun setCheckboxText(
            checkBoxText: String
        ): Builder {
            this.checkboxText = checkBoxText
            return this
        }

        public fun setCheckboxChecked(checked: Boolean): Builder {
            this.checkboxChecked = checked
            return this
        }

        /**
         * build and toBundle yield the same arguments; toBundle lets a caller attach them to
         * another fragment instance, such as a subclass.
         */
        public fun build(): AlertDialogFragment = AlertDialogFragment().apply {
            arguments = toBundle()
        }

        /**
         * Each key here must match the one read in onCreate; a mismatch silently falls back to
         * that getter's default.
         */
        public fun toBundle(): Bundle = Bundle().apply {
            putString("title", title)
            putString("message", message)
            putString("positive_button", positiveButton)
            putString("neutral_button", neutralButton)
            putString("negative_button", negativeButton)
            putStringArray("items", items)
            putBooleanArray("checked_items", checkedItems)
            putInt("checked_item", checkedItem)
            putStringArray("tags", tags)
            putBoolean("_cancelable", cancelable)
            putBoolean("cancelable_on_touch_outside", cancelableOnTouchOutside)
            putBoolean("auto_dismiss_on_single_choice", autoDismissOnSingleChoice)
            putBoolean("text_input", textInput)
            // A null hint is stored as null, and onCreate's getString with a default turns it into
            // an empty string.
            putString("text_input_hint", textInputHint)
            putInt("text_input_type", textInputType)
            putBoolean("progress", progress)
            putBoolean("checkbox", checkbox)
            putString("checkbox_text", checkboxText)
            putBoolean("checkbox_checked", checkboxChecked)
            putBoolean("bottom_sheet", bottomSheet)
        }

        public fun setBottomSheet(bottomSheet: Boolean): Builder {
            this.bottomSheet = bottomSheet
            return this
        }
    }

    public companion object {
        /**
         * JvmStatic lets Java callers write AlertDialogFragment.builder(); Keep stops code
         * shrinking from removing it.
         */
        @JvmStatic
        @Keep
        public fun builder(): Builder {
            return Builder()
        }
    }
}
