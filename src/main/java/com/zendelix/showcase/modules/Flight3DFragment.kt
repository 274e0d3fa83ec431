/*
 * Shows a web-based 3D flight module for one item id that is passed in the fragment arguments.
 * onCreate creates the view model and rejects a missing id. onActivityCreated, which runs later,
 * asks the view model for the page URL and loads each URL it emits. handleUrl decides which links
 * this fragment claims.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.annotation.Keep
import app.viewmodel.Flight3DViewModel

class Flight3DFragment : WebViewModuleFragment() {

    private lateinit var viewModel: Flight3DViewModel

    override fun handleUrl(url: String?): Boolean {
        // A null URL returns false. matches() needs the whole string to fit, ignoring case: http
        // or https, a www or mobile host prefix, one word segment, then "/r/" and digits.
        return url != null && Regex("https?://(www|mobile).tour-portal.example/(\\w+)/r/(\\d+)", RegexOption.IGNORE_CASE).matches(url)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // onCreate has already thrown if the id is absent. The observer is bound to the view
        // lifecycle, so it stops with the view, and every URL it emits calls setUrlAndLoad again.
        arguments?.getString("ooi_id")?.let { id ->
            viewModel.getFlight3DUrl(id, false).observe(viewLifecycleOwner, Observer { url -> setUrlAndLoad(url) })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Scoped to this fragment, so the same view model instance survives configuration changes.
        viewModel = ViewModelProvider(this).get(Flight3DViewModel::class.java)

        // Comparing with "!= true" treats null arguments the same as a missing key.
        if (arguments?.containsKey("ooi_id") != true) {
            throw IllegalArgumentException("Must not be started without id argument")
        }
    }

    companion object {

        @JvmStatic
        @Keep
        fun newInstance(ooiId: String, title: String): Flight3DFragment =
                Flight3DFragment().apply {
                    // These keys must match the ones this class reads from its arguments.
                    arguments = Bundle().apply {
                        putString("ooi_id", ooiId)
                        putString("module_title", title)
                    }
                }
    }
}
