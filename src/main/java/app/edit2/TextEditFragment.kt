/*
 * Shows ten text fields for an object's description sections, fills them from the fragment
 * arguments, and reports every edit to the delegated listener together with its section. The
 * companion builds those arguments: toTextMap turns a Texts object into a map of the sections that
 * have text. newInstance then stores each entry under its Section name, the same string
 * onCreateView reads back. Fields are filled before their watchers are attached, so only later
 * edits reach the listener.
 */
package app.edit2

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.Toolbar

import com.zendelix.sdk.objects.ooi.Texts
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.ToolbarFragment

import app.ui.binding.LayoutHolder
import app.snippet.SimpleTextWatcher
import app.snippet.TextViewHelper

import de.alpstein.alpregio.HistorischesWeserbergland.R

class TextEditFragment : ToolbarFragment() {

    interface TextChangeListener {
        fun onTextChanged(key: Section, text: String)
    }

    @field:BaseFragment.Delegate
    private var listener: TextChangeListener? = null

    /**
     * Each watcher captures its own section, so one listener method serves all ten fields. It
     * fires after every change with the whole current text, not just the changed part.
     */
    private fun createTextWatcher(key: Section): TextWatcher {
        return object : SimpleTextWatcher() {
            override fun onAfterTextChanged(editable: Editable) {
                listener?.onTextChanged(key, editable.toString())
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layout = LayoutHolder.inflate(R.layout.fragment_edit_tour_description_module, inflater, container)
        val toolbar = layout.findView<Toolbar>(R.id.toolbar)
        setupToolbar(toolbar)

        val editTextShort = layout.findEditText(R.id.edit_text_short)
        val editTextLong = layout.findEditText(R.id.edit_text_long)
        val editTextDirections = layout.findEditText(R.id.edit_text_directions)
        val editTextStartingPoint = layout.findEditText(R.id.edit_text_starting_point)
        val editTextDestination = layout.findEditText(R.id.edit_text_destination)
        val editTextTerms = layout.findEditText(R.id.edit_text_terms)
        val editTextTip = layout.findEditText(R.id.edit_text_tip)
        val editTextSafetyGuidelines = layout.findEditText(R.id.edit_text_safety_guidelines)
        val editTextEquipment = layout.findEditText(R.id.edit_text_equipment)
        val editTextAdditionalInfo = layout.findEditText(R.id.edit_text_additional_info)

        // These literal keys must equal the Section constant names that newInstance writes, or the
        // field gets no text. A section absent from the arguments passes null. Filling happens
        // before the watchers below are attached, so these initial values are not echoed to the
        // listener.
        TextViewHelper.setTextIfUnfocused(editTextShort, arguments?.getString("SHORT"))
        TextViewHelper.setTextIfUnfocused(editTextLong, arguments?.getString("LONG"))
        TextViewHelper.setTextIfUnfocused(editTextDirections, arguments?.getString("DIRECTIONS"))
        TextViewHelper.setTextIfUnfocused(editTextStartingPoint, arguments?.getString("STARTING_POINT"))
        TextViewHelper.setTextIfUnfocused(editTextDestination, arguments?.getString("DESTINATION"))
        TextViewHelper.setTextIfUnfocused(editTextTerms, arguments?.getString("TERMS"))
        TextViewHelper.setTextIfUnfocused(editTextTip, arguments?.getString("TIP"))
        TextViewHelper.setTextIfUnfocused(editTextSafetyGuidelines, arguments?.getString("SAFETY_GUIDELINES"))
        TextViewHelper.setTextIfUnfocused(editTextEquipment, arguments?.getString("EQUIPMENT"))
        TextViewHelper.setTextIfUnfocused(editTextAdditionalInfo, arguments?.getString("ADDITIONAL_INFO"))

        // Watchers are attached only after the initial text is set, and a field missing from the
        // layout is skipped through the safe call.
        editTextShort?.addTextChangedListener(createTextWatcher(Section.SHORT))
        editTextLong?.addTextChangedListener(createTextWatcher(Section.LONG))
        editTextDirections?.addTextChangedListener(createTextWatcher(Section.DIRECTIONS))
        editTextStartingPoint?.addTextChangedListener(createTextWatcher(Section.STARTING_POINT))
        editTextDestination?.addTextChangedListener(createTextWatcher(Section.DESTINATION))
        editTextTerms?.addTextChangedListener(createTextWatcher(Section.TERMS))
        editTextTip?.addTextChangedListener(createTextWatcher(Section.TIP))
        editTextSafetyGuidelines?.addTextChangedListener(createTextWatcher(Section.SAFETY_GUIDELINES))
        editTextEquipment?.addTextChangedListener(createTextWatcher(Section.EQUIPMENT))
        editTextAdditionalInfo?.addTextChangedListener(createTextWatcher(Section.ADDITIONAL_INFO))

        val view = layout.view
        markInsetsHandled(view)
        return view
    }

    companion object {

        /**
         * Collects the ten sections in a fixed insertion order, then drops null texts, so the
         * result maps only the sections that are present. A null Texts gives an empty map. For
         * example, a Texts with only short = "A" and tip = "B" yields {SHORT=A, TIP=B}, and
         * newInstance then writes no key for the other eight.
         */
        fun toTextMap(texts: Texts?): Map<Section, String> {
            val map = LinkedHashMap<Section, String?>()
            if (texts != null) {
                map[Section.SHORT] = texts.short
                map[Section.LONG] = texts.long
                map[Section.DIRECTIONS] = texts.directions
                map[Section.STARTING_POINT] = texts.startingPoint
                map[Section.DESTINATION] = texts.destination
                map[Section.TERMS] = texts.terms
                map[Section.TIP] = texts.tip
                map[Section.SAFETY_GUIDELINES] = texts.safetyGuidelines
                map[Section.EQUIPMENT] = texts.equipment
                map[Section.ADDITIONAL_INFO] = texts.additionalInformation
            }
            // The filter leaves only non-null values, so the non-null assertion cannot throw.
            return map.filterValues { it != null }.mapValues { it.value!! }
        }

        @JvmStatic
        fun newInstanceFromOoi(ooi: OoiDetailed): TextEditFragment = newInstance(toTextMap(ooi.texts))

        @JvmStatic
        fun newInstance(textValues: Map<Section, String>): TextEditFragment {
            val bundle = Bundle()
            bundle.putInt("module_title_id", com.zendelix.navigation.R.string.description)

            textValues.forEach {
                bundle.putString(it.key.name, it.value)
            }

            val f = TextEditFragment()
            f.arguments = bundle
            return f
        }
    }
}
