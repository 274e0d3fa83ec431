/*
 * Provides paged OOI snippets to the OoiActionViewModel base from the ooi_data_source parcelable
 * in the arguments.
 */
package app.viewmodel

import android.app.Application
import android.os.Bundle
import app.content.OoiDataSource
import app.livedata.OoiSnippetList
import app.livedata.PagedLiveData
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet

class OoiSnippetViewModel(application: Application) : OoiActionViewModel<OoiSnippet>(application) {

    override fun shouldCreateDataSource(arguments: Bundle?): Boolean {
        return (arguments?.getParcelable<OoiDataSource>("ooi_data_source") != null)
    }

    override fun createDataSource(arguments: Bundle?): PagedLiveData<OoiSnippet>? {
        // Null arguments or a missing parcelable return null, which matches shouldCreateDataSource
        // returning false.
        val dataSource = arguments?.getParcelable<OoiDataSource>("ooi_data_source")
                ?: return null
        // page_size may come from the arguments, and without it each page holds 50 snippets. For
        // example, a page_size of 20 gives pages of 20.
        return OoiSnippetList(getApplication(), arguments.getInt("page_size", 50), dataSource)
    }

}
