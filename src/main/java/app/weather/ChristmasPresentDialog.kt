/*
 * Shows a full-screen transparent dialog in which an image slides in from the left, swings back
 * and forth, slides out to the right, and then the dialog closes itself. A counter in private
 * shared preferences goes up on each fresh creation and is set to 10 when the image is tapped.
 * Tapping also cancels the animation, dismisses the dialog and opens a web page whose path starts
 * with the locale's language code. The three counter helpers use the same preference file and key,
 * so they must stay in step.
 */
package app.weather

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import app.dialog.BaseDialogFragment2
import app.ui.binding.LayoutHolder
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.utils.UriBuilder
import com.zendelix.showcase.IntentFactory
import display.DensityUtils
import de.alpstein.alpregio.HistorischesWeserbergland.R

class ChristmasPresentDialog : BaseDialogFragment2() {

    companion object FACTORY {

        @JvmStatic
        fun create(): ChristmasPresentDialog = ChristmasPresentDialog()

        @JvmStatic
        fun isEnabled(context: Context): Boolean {
            // showing the present is currently disabled
            return false
        }

        /**
         * Returns 0 when the key has never been written.
         */
        private fun getShownCounter(context: Context): Int {
            val sharedPref = context.getSharedPreferences("christmas_preferences", Context.MODE_PRIVATE)
            return sharedPref.getInt("present_shown_counter", 0)
        }

        /**
         * Reads the current value and writes back that value plus one through apply(), so a stored
         * 3 becomes 4.
         */
        private fun incrementCounter(context: Context) {
            val sharedPref = context.getSharedPreferences("christmas_preferences", Context.MODE_PRIVATE)
            val counter = getShownCounter(context)
            sharedPref.edit().putInt("present_shown_counter", counter + 1).apply()
        }

        private fun setShownCounterToMax(context: Context) {
            val sharedPref = context.getSharedPreferences("christmas_preferences", Context.MODE_PRIVATE)
            sharedPref.edit().putInt("present_shown_counter", 10).apply()
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must run in onCreate, before the dialog is built, for the fullscreen transparent theme
        // to take effect.
        setStyle(STYLE_NORMAL, R.style.AppTheme_Dialog_FullscreenTransparent)

        // A null bundle means a first creation, so a dialog recreated after rotation or process
        // restore does not add to the counter again.
        if (savedInstanceState == null) {
            incrementCounter(requireContext())
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layoutHolder = LayoutHolder.inflate(R.layout.fragment_christmas_present_dialog, inflater, container)

        // The cast is nullable, so a layout without this view shows no animation and no tap
        // handler is set.
        val presentImageView = layoutHolder.findView(R.id.image_christmas_present) as ImageView?
        presentImageView?.let {
            animatePresent(it)
        }

        return layoutHolder.view
    }

    private fun buildChristmasUrl(): String {
        val oax = OAX(requireContext())
        val language = BaseApi.getLanguageFromLocale(oax.configuration.locale)
        // The host is fixed, and only the first path segment changes with the language, followed
        // by christmas.html.
        return UriBuilder()
                .scheme("https")
                .authority("www.trailportal.example")
                .appendPath(language)
                .appendPath("christmas.html")
                .build().toString()
    }

    private fun animatePresent(image: ImageView) {
        val screenWidth = resources.displayMetrics.widthPixels

        // Created before the click listener so that the tap handler can cancel the running
        // sequence.
        val animatorSet = AnimatorSet()

        // tap and abort animation
        image.setOnClickListener {
            // Writes 10 whatever the current count is.
            setShownCounterToMax(requireContext())
            animatorSet.cancel()
            dismiss()
            startActivity(IntentFactory.createResolvableViewIntentFromString(activity, buildChristmasUrl()))
        }

        image.visibility = View.VISIBLE

        val imageSize = DensityUtils.dpToPxFloat(requireContext(), 64f)
        val startX = -imageSize
        // With a 64 dp image at density 2 (128 px) on a 1080 px wide screen, startX is -128, just
        // off the left edge, centerX is 540 - 64 = 476 and endX is 1208, fully off the right edge.
        val centerX = screenWidth/2 - imageSize/2
        val endX = screenWidth+imageSize

        val slideIn = ObjectAnimator.ofFloat(image, "translationX", startX.toFloat(), centerX.toFloat()).apply {
            duration = 800
        }
        val tiltLeft = ObjectAnimator.ofFloat(image, "rotation", 0f, -30f).apply {
            duration = 150
        }
        // Eight reversed repeats give nine 200 ms swings, ending at 30f, which is where tiltBack
        // starts. The whole sequence takes 800+150+1800+150+800 = 3700 ms.
        val rotateLoop = ObjectAnimator.ofFloat(image, "rotation", -30f, 30f).apply {
            duration = 200
            repeatCount = 8
            repeatMode = ValueAnimator.REVERSE
        }
        val tiltBack = ObjectAnimator.ofFloat(image, "rotation", 30f, 0f).apply {
            duration = 150
        }
        val slideOut = ObjectAnimator.ofFloat(image, "translationX", centerX.toFloat(), endX.toFloat()).apply {
            duration = 800
        }

        // The five animators run one after another, so the image swings only while it sits at the
        // center.
        animatorSet.playSequentially(
            slideIn,
            tiltLeft,
            rotateLoop,
            tiltBack,
            slideOut)
        animatorSet.start()
        animatorSet.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animator: Animator) {
                // dismiss() commits a fragment transaction, which throws once the state is saved,
                // and the check also skips a detached dialog.
                if (!isStateSaved && !isDetached) {
                    dismiss()
                }
            }
        })
    }

}
