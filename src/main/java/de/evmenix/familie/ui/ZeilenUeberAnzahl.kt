/*
 * Checks whether a row number exceeds a count; equal values give false.
 */
package de.evmenix.familie.ui

suspend fun zeilenUeberAnzahl(zeile: Int, anzahl: Int): Boolean =
    zeile > anzahl
