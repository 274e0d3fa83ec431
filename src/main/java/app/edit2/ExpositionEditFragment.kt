/*
 * Lets the user pick a set of Exposition values for a tour and passes each change to the delegated
 * listener. newInstance stores the tour's expositions and the wanted ResolvableView blocks as enum
 * ordinals in the arguments. onCreateView restores the set from saved state or from those
 * arguments, reveals the matching blocks and seeds the edit view. onSaveInstanceState writes the
 * last selection back under the same "exposition" key.
 */
package app.edit2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.Toolbar

import com.zendelix.sdk.objects.ooi.Exposition
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.platformdata.ResolvableView
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.ToolbarFragment
import com.zendelix.showcase.framework.views.EditExpositionView

import app.ui.binding.LayoutHolder
import app.snippet.Logger2

import de.alpstein.alpregio.HistorischesWeserbergland.R

class ExpositionEditFragment : ToolbarFragment(), EditExpositionView.ExpositionListener {

    interface ExpositionListener {
        fun onExpositionsSelected(expositions: Set<Exposition>)
    }

    @field:BaseFragment.Delegate
    private var listener: ExpositionListener? = null

    private var editView: EditExpositionView? = null
    private var expositions: HashSet<Exposition>? =
        null

    /**
     * The listener gets the full current set, not just the entries that changed, while the field
     * keeps its own HashSet copy for saving.
     */
    override fun onExpositionsChanged(expositions: Set<Exposition>) {
        listener?.onExpositionsSelected(expositions)
        this.expositions = expositions.toHashSet()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layout = LayoutHolder.inflate(R.layout.fragment_edit_specific_details_module, inflater, container)
        val toolbar = layout.findView<Toolbar>(R.id.toolbar)
        setupToolbar(toolbar)

        // Editiere Expositionen
        editView = layout.findView(R.id.edit_details_exposition)
        editView?.addListener(this@ExpositionEditFragment)

        // Saved state wins over the arguments. A saved bundle without the key leaves the field
        // null and does not fall back to the arguments. Ordinals index Exposition.values(), so
        // they must be in range and match the enum's current constant order.
        expositions = if (savedInstanceState != null) {
            savedInstanceState.getIntArray("exposition")?.map { Exposition.values()[it] }?.toHashSet()
        } else {
            arguments?.getIntArray("exposition")?.map { Exposition.values()[it] }?.toHashSet()
        }

        // Zeige die notwendigen Views an
        arguments?.getIntArray("resolvable_views")?.map { ResolvableView.values()[it] }?.forEach {
            // Only two block types are revealed. For example, [BELAY_BLOCK_EDIT] shows just the
            // belay block, and any other ResolvableView is only logged.
            when (it) {
                ResolvableView.EXPOSITION_AND_RISK_POTENTIAL_EDIT -> {
                    layout.findView<View>(R.id.edit_details_exposition_block)?.visibility = View.VISIBLE
                }
                ResolvableView.BELAY_BLOCK_EDIT -> {
                    layout.findView<View>(R.id.edit_details_belay_block)?.visibility = View.VISIBLE
                }
                else -> {
                    Logger2.log(ExpositionEditFragment::class.java.name, "Current Block not supported: " + it.mRawValue)
                }
            }
        }
        expositions?.let {
            editView?.setExpositions(it, true)
        }

        // Setze den Listener
        editView?.addListener(this@ExpositionEditFragment)

        val view = layout.view
        markInsetsHandled(view)
        return view
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // A null selection is saved as a null array, which restores as a null field.
        outState.putIntArray("exposition", expositions?.map { it.ordinal }?.toIntArray())
    }

    companion object {

        @JvmStatic
        fun newInstance(ooi: OoiDetailed, resolvableViews: List<ResolvableView>): ExpositionEditFragment {
            val args = Bundle()
            args.putInt("module_title_id", com.zendelix.navigation.R.string.details)
            args.putString("ooi_id", ooi.id)

            // Non-tour objects get no expositions and no block list, so their screen shows no
            // block. A TOUR that is not a Tour instance stores a null exposition array.
            if (ooi.type == OoiType.TOUR) {
                val castOoi = ooi as? Tour

                args.putIntArray("exposition", castOoi?.exposition?.map { it.ordinal }?.toIntArray())
                args.putIntArray("resolvable_views", resolvableViews.map { it.ordinal }.toIntArray())
            }

            val f = ExpositionEditFragment()
            f.arguments = args
            return f
        }
    }
}
