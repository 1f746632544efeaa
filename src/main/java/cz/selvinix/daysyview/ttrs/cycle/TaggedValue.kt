package cz.selvinix.daysyview.ttrs.cycle

/**
 * Defaults to code 0 and the name "invalid" when built without arguments.
 */
class TaggedValue(//<member>
        val code: Int? = 0x0,
        val name: String? = "invalid",
        val description: String? = "invalid",
        private val sortOrder: Int? = -1
) : Record {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        val taggedValue = other as TaggedValue

        if (code != taggedValue.code) return false
        // The safe call on a nullable String means null equals only null.
        if (!name.equals(taggedValue.name)) return false
        if (!description.equals(taggedValue.description)) return false
        // sortOrder is private yet still takes part in equality.
        return sortOrder == taggedValue.sortOrder
    }
}//class TaggedValue
