/*
 * Row with no constructor parameters, so every field keeps its fixed default of null or false.
 */
package ch.braravex.daysy.dataentry.entries

class PlainEntry : EntryItem {

  val title : String? = null
  val selected : Boolean = false
  val enabled : Boolean = false
  val placeholder : String? = null
  val onValueChanged : ((Boolean) -> Unit)? = null
}
