package filterpanel

import app.content.OoiDataSource

/**
 * One chip of the filter panel. [isActive] is its state as shown; [apply] gives the data source
 * with the chip toggled, or null when the chip cannot change that source.
 */
abstract class FilterItem(val title: String, val isActive: Boolean) {

    abstract fun apply(dataSource: OoiDataSource): OoiDataSource?
}
