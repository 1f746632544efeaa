package cz.selvinix.daysyview.ttrs.cycle

/**
 * Defaults to crc 0 and the serial number "invalid" when built without arguments.
 */
class TaggedValue(//<member>
        val crc: Int? = 0x0,
        val serialNumber: String? = "invalid",
        val softwareVersion: String? = "invalid",
        private val sortOrder: Int? = -1
) : Record {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        val taggedValue = other as TaggedValue

        if (crc != taggedValue.crc) return false
        // The safe call on a nullable String means null equals only null.
        if (!serialNumber.equals(taggedValue.serialNumber)) return false
        if (!softwareVersion.equals(taggedValue.softwareVersion)) return false
        // sortOrder is private yet still takes part in equality.
        return sortOrder == taggedValue.sortOrder
    }
}//class TaggedValue
