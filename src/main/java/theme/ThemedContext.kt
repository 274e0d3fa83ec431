package theme

import android.content.Context
import androidx.annotation.StyleRes
import androidx.appcompat.view.ContextThemeWrapper

/** A context that applies [themeResId] over the theme of [base], for views and dialogs styled on their own. */
class ThemedContext(base: Context, @StyleRes themeResId: Int) : ContextThemeWrapper(base, themeResId)
