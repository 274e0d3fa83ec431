package app.banner

/**
 * Listener interface for a selected url.
 */
public fun interface ButtonUrlListener {
    /**
     * Receives the banner's button url; it is never null.
     */
    public fun onUrlSelected(url: String)
}
