/*
 * Common type for every row model that the data entry builder returns.
 */
package ch.braravex.daysy.dataentry.entries

interface EntryItem
