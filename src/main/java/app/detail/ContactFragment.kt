/*
 * Shows the contact block of a detail screen. contactOf picks the Contact from the six OOI types
 * that carry one, and showDetails turns it into header-and-text rows. hasContact lets a caller
 * check beforehand whether there is anything to show. addText leaves out rows whose text is null
 * or empty.
 */
package app.detail

import android.os.Bundle
import com.zendelix.navigation.R
import com.zendelix.sdk.objects.ooi.Contact
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy
import com.zendelix.sdk.objects.ooi.verbose.Hut
import com.zendelix.sdk.objects.ooi.verbose.Lodging
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Organization
import com.zendelix.sdk.objects.ooi.verbose.Poi
import com.zendelix.sdk.objects.ooi.verbose.User
import app.snippet.LayoutHelper

/**
 * The contact data of an item: address, phone numbers, e-mail and homepage.
 */
class ContactFragment : OoiDetailFragment() {

    override fun showDetails(detailed: OoiDetailed) {
        val contact = contactOf(detailed) ?: return
        val address = contact.address
        if (address != null) {
            // The address becomes up to three lines: the street, then the zip code and town joined
            // by a space, then the country. Blank parts are dropped, so a missing zip code leaves
            // the town alone on its line.
            val lines = listOfNotNull(
                address.streetAddress,
                listOfNotNull(address.zipcode, address.town).joinToString(" ").ifEmpty { null },
                address.country
            ).filter { it.isNotBlank() }
            // When every part is missing, the joined text is empty and addText adds no address
            // row.
            addText(R.string.contact_address, lines.joinToString("\n"))
        }
        addText(R.string.contact_phone, contact.phone)
        addText(R.string.contact_cell_phone, contact.cellPhone)
        addText(R.string.contact_fax, contact.fax)
        addText(R.string.contact_email, contact.email)
        addText(R.string.contact_homepage, contact.homepage)
    }

    private fun addText(header: Int, text: String?) {
        if (!text.isNullOrEmpty()) {
            LayoutHelper.addHeaderDescriptionNoBackground(requireContext(), container, header, text)
        }
    }

    companion object {

        /**
         * Any other type yields null, so showDetails adds nothing and hasContact returns false.
         */
        private fun contactOf(detailed: OoiDetailed): Contact? = when (detailed) {
            is Poi -> detailed.contact
            is Gastronomy -> detailed.contact
            is Hut -> detailed.contact
            is Lodging -> detailed.contact
            is Organization -> detailed.contact
            is User -> detailed.contact
            else -> null
        }

        @JvmStatic
        fun hasContact(detailed: OoiDetailed): Boolean {
            val contact = contactOf(detailed) ?: return false
            return contact.address != null
                    || listOf(contact.phone, contact.cellPhone, contact.fax, contact.email, contact.homepage)
                        .any { !it.isNullOrEmpty() }
        }

        @JvmStatic
        fun newInstance(): ContactFragment {
            return ContactFragment().apply {
                arguments = Bundle().apply {
                    // The title resource id goes under the same "module_title_id" key that
                    // DetailsFragment.create uses.
                    putInt("module_title_id", R.string.contact)
                }
            }
        }
    }
}
