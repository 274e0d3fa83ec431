package com.zendelix.showcase.settings

import android.content.Context
import android.util.Xml
import androidx.annotation.RawRes
import org.xmlpull.v1.XmlPullParser

/**
 * Reads a notices file (`<notices><notice><name/><url/><copyright/><license/></notice>...`) into
 * readable text, one block per notice.
 */
object LicenseNotices {

    @JvmStatic
    fun text(context: Context, @RawRes noticesRes: Int): String {
        val builder = StringBuilder()
        context.resources.openRawResource(noticesRes).use { input ->
            val parser = Xml.newPullParser()
            parser.setInput(input, null)
            var tag: String? = null
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                when (parser.eventType) {
                    XmlPullParser.START_TAG -> {
                        tag = parser.name
                        // The builder check keeps the first notice from starting with a blank
                        // line. Each later notice is separated by one blank line.
                        if (tag == "notice" && builder.isNotEmpty()) builder.append("\n")
                    }
                    XmlPullParser.TEXT -> {
                        val value = parser.text.trim()
                        if (value.isNotEmpty() && tag in setOf("name", "url", "copyright", "license")) {
                            builder.append(value).append("\n")
                        }
                    }
                    // Clearing the tag on every end tag means text sitting directly inside a
                    // notice, between two elements, has no tag and is dropped.
                    XmlPullParser.END_TAG -> tag = null
                }
            }
        }
        // The trim removes the newline that follows the last value.
        return builder.toString().trim()
    }
}
