package elevation

import app.navigation.ActionListener
import com.zendelix.showcase.framework.ToolbarFragment

/**
 * The screen that shows a tour's elevation profile with its map layer panel. Like the my page, it
 * hosts the Pro upgrade banner and receives the banner's actions; the banner tells the two apart
 * by this type to track its impressions as a map layer banner.
 */
abstract class ElevationProfileModule : ToolbarFragment(), ActionListener
