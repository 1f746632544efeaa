package cz.selvinix.daysyview.b

import android.content.Context
import java.io.DataOutputStream

/**
 * Writes the older app's stored files into the app's files folder, in the format ObjectReader
 * reads (the older app's part, for the tests and the example). Dates are yyyyMMddHHmmss numbers;
 * each coitus flag is the object's one packed bit.
 */
object OlderAppFiles {
  fun write(context: Context, serial: String, measurements: List<Triple<Int, Long, Boolean>>, notes: List<Triple<Int, String, Boolean>>) {
    // A count of 1, then the serial string.
    file(context, "configuration_settings.pers") { writeInt(1); string(serial) }
    file(context, "measurement.pers") {
      writeInt(measurements.size)
      // The same order ObjectReader reads: date, id, then the coitus bit as a 0 or 1 byte.
      for ((id, date, coitus) in measurements) { writeLong(date); writeInt(id); writeBoolean(coitus) }
    }
    file(context, "note.pers") {
      writeInt(notes.size)
      for ((id, text, coitus) in notes) { writeInt(id); string(text); writeBoolean(coitus) }
    }
  }

  fun file(context: Context, name: String, content: DataOutputStream.() -> Unit) =
    DataOutputStream(context.getFileStreamPath(name).outputStream()).use { it.content() }

  /**
   * The length is in UTF-8 bytes, not characters: "ü" counts 2.
   */
  fun DataOutputStream.string(value: String) = value.toByteArray().let { writeInt(it.size); write(it) }
}
