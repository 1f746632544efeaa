/*
 * Declares an empty marker interface shared by record classes and RecordList.
 */
package cz.selvinix.daysyview.ttrs.cycle

interface Record {}
