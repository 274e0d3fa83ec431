// Stand-in for the peak-finder module's camera activity, which is not in this tree (a camera/renderer module).
package com.zendelix.skyline.main

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.zendelix.skyline.SkylineLaunchConfig

/**
 * The skyline (peak finder) camera view. The camera view and its renderer come with the skyline
 * module, which is not part of this build, so the activity closes right away.
 */
class VEMainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        finish()
    }

    companion object {

        /** The config given to the last [createIntent]; the activity reads it lazily. */
        @JvmStatic
        var launchConfig: SkylineLaunchConfig? = null
            private set

        /** An intent that opens the skyline view with [config]. */
        @JvmStatic
        fun createIntent(context: Context, config: SkylineLaunchConfig): Intent {
            launchConfig = config
            return Intent(context, VEMainActivity::class.java)
        }
    }
}
