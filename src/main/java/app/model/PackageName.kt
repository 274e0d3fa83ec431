/*
 * Wraps a package name so two instances are equal, and hash alike, exactly when their strings
 * match.
 */
package app.model

class PackageName(val packageName: String) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PackageName) return false

        if (packageName != other.packageName) return false
        return true
    }

    override fun hashCode(): Int = packageName.hashCode()
}
