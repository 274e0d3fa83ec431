/*
 * Reads a user's permissions, logon organizations, images, consent settings and display names, and
 * checks a membership level. Each helper searches the user's own collections and returns null or
 * an empty value when nothing matches. Several of them accept a nullable User receiver.
 */
package app.extensions

import com.zendelix.sdk.objects.ooi.ConsentSetting
import com.zendelix.sdk.objects.ooi.LogonOrganization
import com.zendelix.sdk.objects.ooi.Membership
import com.zendelix.sdk.objects.ooi.Permission
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.User

/**
 * Returns the permissions of the first group whose type equals ooiType. The result is empty when
 * the user has no permissions or no group matches.
 */
fun User.getPermissionsFor(ooiType: OoiType): Set<Permission> =
    permissions?.content?.firstOrNull { (ooiType == it.type) }?.permissions ?: emptySet()

/**
 * A null id matches only an organization whose id is also null.
 */
fun User.getLogonOrganization(id: String?): LogonOrganization? = logonOrgs?.firstOrNull {
    it.id == id
}

val User?.backgroundImage: Image?
    get() = this?.images?.firstOrNull { it.hasRelation(ImageSnippet.Relation.IS_BACKGROUND) }

fun User?.getConsentSetting(consentType: String?, consentKey: String): ConsentSetting? {
    // Attributes of the given consent type, or all attributes if none match
    val consentAttributes = this?.consentAttributes

    var availableAttributes = if (this != null && consentAttributes != null) {
        // The consent type is compared ignoring case. When no attribute has that name, or the
        // filter cannot run, every consent attribute is searched instead.
        consentAttributes.filter { it.name.equals(consentType, true) }
    } else {
        null
    }

    if (availableAttributes.isNullOrEmpty()) {
        availableAttributes = this?.consentAttributes
    }

    val allSettings = mutableListOf<ConsentSetting>()
    // Walks attributes, sections, options and settings in order and collects each setting whose
    // key equals consentKey, so attribute order decides between duplicates.
    availableAttributes?.forEach { consentAttribute ->
        consentAttribute.sections.forEach { consentSection ->
            consentSection.options.forEach { consentOption ->
                consentOption.settings.forEach { consentSetting ->
                    if (consentSetting.key == consentKey) allSettings.add(consentSetting)
                }
            }
        }
    }

    // First matching setting
    return allSettings.firstOrNull()
}

/**
 * A blank title falls back to first and last name joined by a space and trimmed, so with only
 * lastName "B" the result is "B".
 */
val User.fullName: String
    get() = (if (title.isBlank()) "${firstName ?: ""} ${lastName ?: ""}".trim() else title)

val User?.profileImage: Image?
    get() = this?.images?.firstOrNull { it.hasRelation(ImageSnippet.Relation.IS_PROFILE) }

val User?.displayNameOrNull: String?
    get() = when {
        // A null or empty title, or a null user, falls back to names. Only firstName or only
        // lastName is used when the other is null or empty, otherwise both are joined with a
        // space. A null user gives null.
        this?.title.isNullOrEmpty() -> when {
            this?.lastName.isNullOrEmpty() -> this?.firstName
            this?.firstName.isNullOrEmpty() -> this?.lastName
            else -> "${this?.firstName} ${this?.lastName}"
        }
        else -> this?.title
    }

fun Membership.isProPlusUser(): Boolean {
    // Pro plus means a level above 1, or a businessLevel that parses to an integer above 1. An
    // unparsable or missing businessLevel counts as 0.
    return (level > 1 || (businessLevel?.toIntOrNull() ?: 0) > 1)
}
