/*
 * Tests reading the older app's stored files, both through the module's getMigratableNotes and
 * directly through ObjectReader. OlderAppFiles writes the settings, measurement and note files.
 * migratableNotes reads back whatever the promise was settled with once the call returns. The
 * lower-level tests build a byte stream with read: an int count followed by each object's fields.
 * They check yyyyMMddHHmmss dates, length-prefixed UTF-8 strings, packed bits that come after the
 * standard fields, and empty input.
 */
package cz.selvinix.daysyview.b

import ch.braravex.daysy.DaysyReactPackage
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import cz.selvinix.daysyview.a.a.Measurement
import cz.selvinix.daysyview.a.a.Note
import cz.selvinix.daysyview.b.OlderAppFiles.string
import cz.selvinix.daysyview.ttrs.RNDaysyTTRS
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import org.joda.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OlderAppDataTest {
  private val context = ReactApplicationContext(RuntimeEnvironment.getApplication())
  /**
   * Picks the module by its name from the modules that the package creates.
   */
  private val module = DaysyReactPackage().createNativeModules(context).first { it.name == "DaysyTTRS" } as RNDaysyTTRS

  /**
   * Resolve keeps the value, and a code rejection keeps only the code, so tests compare error
   * codes. A throwable rejection fails the test. If the promise is not settled before
   * getMigratableNotes returns, the result stays null.
   */
  private fun migratableNotes(serial: String): Any? {
    var result: Any? = null
    module.getMigratableNotes(serial, object : Promise {
      override fun resolve(value: Any?) { result = value }
      override fun reject(code: String?, message: String?) { result = code }
      override fun reject(throwable: Throwable?) = throw AssertionError(throwable)
    })
    return result
  }

  @Test
  fun getMigratableNotesGivesTheCoitusAndNotedEntriesOfTheMatchingDevice() {
    // Each measurement is given as id, date and coitus flag, and each note as id, text and coitus
    // flag. Ids link the two lists.
    OlderAppFiles.write(context, "DY-0042",
      listOf(Triple(1, 20190304071500L, true), Triple(2, 20190305070000L, false),
        Triple(3, 20190306070000L, false), Triple(4, 20190307070000L, false)),
      listOf(Triple(2, "Kopfweh ü", false), Triple(3, "", false), Triple(4, "", true)))

    // The serial is padded with spaces, yet it still matches the stored one.
    val notes = migratableNotes(" DY-0042 ") as ReadableArray
    // Id 3 has no coitus flag and no text, so it is left out. Id 4 is coitus=true because of its
    // note's flag, although its measurement says false. Dates keep only the day of each
    // measurement.
    assertEquals(listOf("{id=1, coitus=true, notes=, date=2019-03-04}", "{id=2, coitus=false, notes=Kopfweh ü, date=2019-03-05}",
      "{id=4, coitus=true, notes=, date=2019-03-07}"), (0 until notes.size()).map { notes.getMap(it).toString() })
    // A different serial gives the wrong_serial code, and an empty one gives no_data.
    assertEquals("wrong_serial", migratableNotes("DY-0043"))
    assertEquals("no_data", migratableNotes(""))
  }

  @Test
  fun anEntryWithoutAReadableDateRejectsTheMigration() {
    // A date of -1 cannot be read, so the whole migration is rejected rather than that entry being
    // skipped.
    OlderAppFiles.write(context, "DY-0042", listOf(Triple(1, -1L, true)), listOf())
    assertEquals("migration_failed", migratableNotes("DY-0042"))
  }

  @Test
  fun withoutStoredFilesThereIsNoDataToMigrate() {
    assertEquals("no_data", migratableNotes("DY-0042"))
    // With no files present, DataLoader still returns objects, which the !! requires: no
    // measurements, null settings and zero notes.
    val data = DataLoader.load(context)!!
    assertTrue(data.measurements.isEmpty())
    assertNull(data.configurationSettings)
    assertEquals(0, DataLoader.loadNotes(context)!!.size())
  }

  @Test
  fun datesAreReadFromTheirDigitsAndLeftUnsetWhenInvalid() {
    val measurements = read(Measurement::class.java, 3) {
      // Each measurement is written as a long date, an int id and one byte of packed bits. Month
      // 13 in the third date is invalid, so that date stays null, as does -1.
      for (date in listOf(20191231235958L, -1L, 20191332000000L)) { writeLong(date); writeInt(7); writeByte(0) }
    }
    assertEquals(LocalDateTime(2019, 12, 31, 23, 59, 58), measurements[0].date)
    assertNull(measurements[1].date)
    assertNull(measurements[2].date)
  }

  @Test
  fun stringsAreUtf8AndPackedBitsFollowTheStandardFields() {
    val notes = read(Note::class.java, 2) {
      // Each note is written as an int id, then the length and UTF-8 bytes of its text, then the
      // packed byte. Only the lowest bit becomes coitus: 1 gives true and 0xFE gives false.
      writeInt(5); string("Übelkeit"); writeByte(1)
      writeInt(-6); string(""); writeByte(0xFE)
    }
    assertEquals(listOf(5, -6), notes.map { it.id })
    assertEquals(listOf("Übelkeit", ""), notes.map { it.text })
    assertEquals(listOf(true, false), notes.map { it.coitus })
  }

  @Persisted
  class Packed(@PackedBits(bits = 3) @JvmField val a: Int, @PackedBits(bits = 1) @JvmField val b: Boolean, @PackedBits(bits = 12) @JvmField val c: Short) {
    class PackedBuilder : Builder<Packed> {
      @JvmField var a = 0
      @JvmField var b = false
      @JvmField var c: Short = 0

      override fun build() = Packed(a, b, c)
    }
  }

  @Test
  fun packedFieldsAreReadInNameOrderMostSignificantBitFirstAndSignExtended() {
    // a = 101 (-3), b = 1, c = 0000 0000 0101 (5): stream bits fill each byte from its lowest bit.
    val packed = read(Packed::class.java, 1) { writeByte(0b00001101); writeByte(0b10100000) }[0]
    // Trace: 0b00001101 read from its lowest bit gives 1,0,1 for a (-3 as a signed 3-bit value)
    // and 1 for b. The remaining 0000 plus the second byte's 00000101 make c = 5.
    assertEquals(listOf(-3, true, 5.toShort()), listOf(packed.a, packed.b, packed.c))
    // Trace: the bits 0,0,0 give a = 0 and the next bit gives b = false. For c, the first byte's
    // high bits 1111 and the second byte's bits 11111110 give 0xFFE, which sign-extends to -2.
    val negative = read(Packed::class.java, 1) { writeByte(0b11110000); writeByte(0b01111111) }[0]
    assertEquals(listOf(0, false, (-2).toShort()), listOf(negative.a, negative.b, negative.c))
  }

  @Test
  fun anEmptyOrZeroCountFileReadsAsNoObjects() {
    // A stream with no bytes at all, not even a count, reads as an empty list rather than failing.
    assertTrue(ObjectReader.readList(Note::class.java, DataInputStream(ByteArrayInputStream(ByteArray(0)))).isEmpty())
    assertTrue(read(Note::class.java, 0) {}.isEmpty())
  }

  private fun <T> read(type: Class<T>, count: Int, objects: DataOutputStream.() -> Unit): List<T> {
    val bytes = ByteArrayOutputStream()
    // The count is written first, then the objects, and use flushes and closes the stream before
    // its bytes are taken.
    DataOutputStream(bytes).use { it.writeInt(count); it.objects() }
    // readList returns builders, so each one is built into its object.
    return ObjectReader.readList(type, DataInputStream(ByteArrayInputStream(bytes.toByteArray()))).map { it.build() }
  }
}
