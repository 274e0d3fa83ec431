// Stand-in for the peak-finder module's data helper, which is not in this tree; without the module no peak-finder data is stored, so there is nothing to delete.
package com.zendelix.skyline.misc

class SkylineDataUtils private constructor() {

    fun deleteAllSkylineData() {
    }

    companion object {
        @JvmStatic
        fun newInstance() = SkylineDataUtils()
    }
}
