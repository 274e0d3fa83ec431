package resources

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import androidx.appcompat.content.res.AppCompatResources

/** Loads drawables, vector drawables included, for the context's theme. */
object DrawableUtils {

    @JvmStatic
    fun getDrawable(context: Context, @DrawableRes resId: Int): Drawable? = AppCompatResources.getDrawable(context, resId)
}
