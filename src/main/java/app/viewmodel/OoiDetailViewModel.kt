/*
 * Provides paged detailed OOIs to the OoiActionViewModel base, built from the OoiDataSource
 * parcelable stored in the arguments under ooi_data_source.
 */
package app.viewmodel

import android.app.Application
import android.os.Bundle
import app.content.OoiDataSource
import app.livedata.PagedLiveData
import app.livedata.PagedOoiDataSource
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed

class OoiDetailViewModel(application: Application) : OoiActionViewModel<OoiDetailed>(application) {

    override fun shouldCreateDataSource(arguments: Bundle?): Boolean {
        val dataSource = arguments?.getParcelable<OoiDataSource>("ooi_data_source")
        return (dataSource != null)
    }

    override fun createDataSource(arguments: Bundle?): PagedLiveData<OoiDetailed>? {
        val dataSource = arguments?.getParcelable<OoiDataSource>("ooi_data_source")
                ?: return null
        // Each page holds 10 items, while a missing Bundle or data source returns null instead.
        return PagedOoiDataSource(getApplication(), 10, dataSource)
    }

}
