/*
 * Shows three editable travel texts and a public-transport switch for an OoiDetailed, and reports
 * every change to a delegate listener. The Factory builds the argument bundle, either from an
 * object's texts and labels or from a ready map, and stores each text under its TextField name.
 * onCreateView reads those same keys back to fill the views. Values are written before any
 * listener is attached, so the initial fill is not reported back; after that, each edit or toggle
 * goes straight to Listener and the fragment keeps no copy of the values.
 */
package app.edit2

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.Texts
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.ToolbarFragment
import app.ui.binding.LayoutHolder
import app.snippet.SimpleTextWatcher
import app.snippet.TextViewHelper
import de.alpstein.alpregio.HistorischesWeserbergland.R

class GettingThereFragment : ToolbarFragment() {

    /**
     * Every call goes through a safe call, so while no listener is set, edits and toggles are
     * simply dropped.
     */
    @BaseFragment.Delegate
    private var listener: Listener? = null

    // region Listener

    interface Listener {
        /**
         * text is the field's whole current content, not the part that changed, and key says which
         * of the three fields it came from.
         */
        fun onTextChanged(key: TextField, text: String)

        fun onPublicTransportFriendlyChanged(checked: Boolean)
    }

    // endregion

    // region Lifecycle

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val binding = LayoutHolder.inflate(R.layout.fragment_edit_getting_there_module, inflater, container)

        setupToolbar(binding.findView<Toolbar>(R.id.toolbar))

        val publicTransportEditText: TextView? = binding.findEditText(R.id.edit_text_public_transport)
        val publicTransportFriendly: Switch? = binding.findView(R.id.switch_public_transport_friendly)
        val gettingThereEditText: TextView? = binding.findEditText(R.id.edit_text_getting_there)
        val parkingEditText: TextView? = binding.findEditText(R.id.edit_text_parking)

        // These string keys must equal the TextField names, because newInstance stores each text
        // under key.name; a text missing from the bundle comes back as null.
        arguments?.let { args ->
            publicTransportFriendly?.isChecked = args.getBoolean(ARG_PUBLIC_TRANSPORT_FRIENDLY, false)
            TextViewHelper.setTextIfUnfocused(publicTransportEditText, args.getString("PUBLIC_TRANSIT"))
            TextViewHelper.setTextIfUnfocused(gettingThereEditText, args.getString("GETTING_THERE"))
            TextViewHelper.setTextIfUnfocused(parkingEditText, args.getString("PARKING"))
        }

        // Attached only after isChecked is set from the arguments, so restoring the saved state
        // does not fire onPublicTransportFriendlyChanged.
        publicTransportFriendly?.setOnCheckedChangeListener { _, isChecked ->
            listener?.onPublicTransportFriendlyChanged(isChecked)
        }
        // Each field gets its own watcher that carries its own key, so one listener method can
        // tell the three fields apart.
        publicTransportEditText?.addTextChangedListener(
            createTextWatcher(TextField.PUBLIC_TRANSIT)
        )
        gettingThereEditText?.addTextChangedListener(
            createTextWatcher(TextField.GETTING_THERE)
        )
        parkingEditText?.addTextChangedListener(
            createTextWatcher(TextField.PARKING)
        )

        val view = binding.view
        markInsetsHandled(view)
        return view
    }

    // endregion

    // region Helper

    fun createTextWatcher(key: TextField): TextWatcher =
        object : SimpleTextWatcher() {
            override fun onTextEdited(editable: Editable) {
                listener?.onTextChanged(key, editable.toString())
            }
        }

    // endregion

    // region Factory

    companion object Factory {

        private const val ARG_PUBLIC_TRANSPORT_FRIENDLY: String = "public_transport_friendly"

        @JvmStatic
        fun forOoi(ooi: OoiDetailed): GettingThereFragment {
            val textValues = getTextValues(ooi.texts)
            // Only a Tour is checked for the label; any other OoiDetailed subtype yields false.
            val publicTransportFriendly = (ooi as? Tour)?.hasLabel(Label.PUBLIC_TRANSPORT_FRIENDLY) ?: false
            return newInstance(textValues, publicTransportFriendly)
        }

        @JvmStatic
        fun newInstance(
            textValues: Map<TextField, String>,
            publicTransportFriendly: Boolean
        ): GettingThereFragment {
            val bundle = Bundle().apply {
                putInt("module_title_id", com.zendelix.navigation.R.string.gettingThereAndApproaches)
                putBoolean(ARG_PUBLIC_TRANSPORT_FRIENDLY, publicTransportFriendly)
                // Only keys present in the map are written, so a missing text leaves its field's
                // argument absent rather than empty.
                for ((key, value) in textValues) {
                    putString(key.name, value)
                }
            }
            return GettingThereFragment().apply { arguments = bundle }
        }

        /**
         * A null Texts gives an empty map, and null fields are dropped; for example, a null
         * parking text yields a map with only PUBLIC_TRANSIT and GETTING_THERE.
         */
        fun getTextValues(texts: Texts?): Map<TextField, String> {
            val pairs = mutableMapOf<TextField, String?>().apply {
                texts?.let { texts ->
                    put(TextField.PUBLIC_TRANSIT, texts.publicTransit)
                    put(TextField.GETTING_THERE, texts.gettingThere)
                    put(TextField.PARKING, texts.parking)
                }
            }.filterValues { it != null }

            // The !! cannot fail here, because filterValues has already removed every null value.
            return pairs.mapValues { it.value!! }
        }
    }

    // endregion

    enum class TextField {
        PUBLIC_TRANSIT,
        GETTING_THERE,
        PARKING
    }
}
