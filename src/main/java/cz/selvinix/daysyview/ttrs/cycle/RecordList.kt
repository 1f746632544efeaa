/*
 * Provides an ArrayList base for typed record collections that is itself a Record, so a list can
 * go wherever a Record is expected. The Record-typed helpers cast and delegate to ArrayList, and
 * the overridden lookup, remove and size members route through them.
 */
package cz.selvinix.daysyview.ttrs.cycle

abstract class RecordList<INTERNAL_DATA : Record> : ArrayList<INTERNAL_DATA>(), Record {

    fun count(): Int {
        return super.size
    }

    /**
     * The cast is unchecked because of type erasure, so passing another record type does not throw
     * here.
     */
    fun containsItem(element: Record): Boolean {
        return super.contains(element as INTERNAL_DATA)
    }

    fun indexOfItem(element: Record): Int {
        return super.indexOf(element as INTERNAL_DATA)
    }

    fun lastIndexOfItem(element: Record): Int {
        return super.lastIndexOf(element as INTERNAL_DATA)
    }

    override fun contains(element: INTERNAL_DATA): Boolean {
        return if (element is Record) containsItem(element) else false
    }

    fun removeItem(element: Record): Boolean {
        return super.remove(element as INTERNAL_DATA)
    }

    override fun remove(element: INTERNAL_DATA): Boolean {
        return if (element is Record) removeItem(element) else false
    }

    override fun indexOf(element: INTERNAL_DATA): Int {
        return if (element is Record) indexOfItem(element) else -1
    }

    override fun lastIndexOf(element: INTERNAL_DATA): Int {
        return if (element is Record) lastIndexOfItem(element) else -1
    }

    override val size: Int
        get() = count()

}//class RecordList
