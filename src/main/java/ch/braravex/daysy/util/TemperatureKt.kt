/*
 * Converts Celsius to Fahrenheit; for example 37.0 gives 98.6.
 */
package ch.braravex.daysy.util

fun Double.celsiusToFahrenheit() = this * 9 / 5 + 32
