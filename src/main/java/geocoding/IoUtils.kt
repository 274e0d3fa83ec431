package geocoding

import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * Helper class for stream I/O.
 */
internal object IoUtils {

  /**
   * Closes the given stream quietly.
   *
   * @param closeable Stream to close.
   */
  fun closeQuietly(closeable: Closeable?) {
    // A null argument is a no-op.
    if (closeable != null) {
      try {
        closeable.close()
      } catch (e: IOException) {
        // Only IOException is swallowed here. Other exceptions from close() propagate.
        e.printStackTrace()
      }

    }
  }

  /**
   * Copies all bytes from the given input stream to the given output stream.
   * Does not close the streams.
   *
   * @param input  Input stream.
   * @param output Output stream.
   * @return Number of bytes copied.
   * @throws IOException In case of an I/O error.
   */
  @Throws(IOException::class)
  fun copy(input: InputStream, output: OutputStream): Long {
    // The count is a Long so totals past Int.MAX_VALUE bytes stay correct.
    var count: Long = 0
    var n: Int
    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
    do {
      n = input.read(buffer)
      // Only -1 ends the loop. A read of 0 bytes just repeats.
      if (n == -1) {
        break
      }
      output.write(buffer, 0, n)
      count += n.toLong()
    } while (true)
    return count
  }
}
