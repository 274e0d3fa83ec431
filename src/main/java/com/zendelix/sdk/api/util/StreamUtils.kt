package com.zendelix.sdk.api.util

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/** Helpers to read, copy and store streams. */
object StreamUtils {

    /** All bytes of [stream]; the stream is read to its end but not closed. */
    @JvmStatic
    @Throws(IOException::class)
    fun getBytesFromStream(stream: InputStream): ByteArray = stream.readBytes()

    /** An in-memory copy of the rest of [stream]. */
    @JvmStatic
    @Throws(IOException::class)
    fun cloneStream(stream: InputStream): InputStream = ByteArrayInputStream(stream.readBytes())

    /** Copies [input] to [output]; returns the number of bytes. Neither stream is closed. */
    @JvmStatic
    @Throws(IOException::class)
    fun copyStream(input: InputStream, output: OutputStream): Long = input.copyTo(output)

    /** Writes [input] to [file], replacing it; callers handle the [IOException] of a failed write. */
    @JvmStatic
    @Throws(IOException::class)
    fun writeStreamToFile(input: InputStream, file: File?) {
        file!!.parentFile?.mkdirs()
        FileOutputStream(file).use { input.copyTo(it) }
    }

    /** The stream of a content or file [uri], or null if it cannot be opened. */
    @JvmStatic
    fun getStreamFromUri(context: Context, uri: Uri): InputStream? = try {
        context.contentResolver.openInputStream(uri)
    } catch (e: IOException) {
        null
    } catch (e: SecurityException) {
        null
    }

    /** The bytes behind [uri], or null if it cannot be read. */
    @JvmStatic
    fun getBytesFromUri(context: Context, uri: Uri): ByteArray? = try {
        getStreamFromUri(context, uri)?.use { it.readBytes() }
    } catch (e: IOException) {
        null
    }

    /** [bitmap] compressed as PNG if [withAlpha], else as JPEG, as a stream. */
    @JvmStatic
    fun bitmapAsInputStream(bitmap: Bitmap, withAlpha: Boolean): InputStream {
        val out = ByteArrayOutputStream()
        bitmap.compress(if (withAlpha) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, 90, out)
        return ByteArrayInputStream(out.toByteArray())
    }
}
