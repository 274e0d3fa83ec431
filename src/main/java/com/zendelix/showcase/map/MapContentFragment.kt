package com.zendelix.showcase.map

import androidx.fragment.app.Fragment

/**
 * View-less marker a [com.zendelix.showcase.framework.ToolbarFragment] pushes onto its child back stack while
 * its map is shown, so that Back (or onHideMap) pops the map state before leaving the fragment.
 */
class MapContentFragment : Fragment()
