/*
 * Checks two pure chat rules. Terminzeilen adds an appointment line to a draft and picks out the
 * ids whose lines are still in it. Nachtruhe decides from a minute of the day whether quiet hours
 * apply.
 */
package de.evmenix.familie.daten

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules under the chat: appointment lines in the text, quiet hours. */
class ChatRegelnTest {
    @Test
    fun terminzeilenEinfuegenUndIds() {
        val a = "Termin: Freitag, 18. Dezember, 15:00 Uhr"
        val b = "Termin: Freitag, 25. Dezember, 15:00 Uhr"
        // The line and the text's trailing spaces are trimmed, and they are joined with a newline
        // only when the text is non-empty. The flag is true only when something was added; a line
        // already present or a blank one returns the text unchanged with false.
        assertEquals(a to true, Terminzeilen.einfuegen("", "  $a "))
        assertEquals("Hallo\n$a" to true, Terminzeilen.einfuegen("Hallo  ", a))
        assertEquals("Hallo\n$a" to false, Terminzeilen.einfuegen("Hallo\n$a", a))
        assertEquals("Hallo" to false, Terminzeilen.einfuegen("Hallo", " "))

        // Only lines still in the text count, each id once; blank lines never.
        val paare = listOf(505 to b, 504 to a, 999 to "", 504 to a)
        assertEquals("505,504", Terminzeilen.ids("Hallo\n$b\n$a", paare))
        assertEquals("504", Terminzeilen.ids("Hallo\n$a", paare))
        // A text holding only the start of a line does not count it.
        assertEquals("", Terminzeilen.ids("Hallo, Termin: Freitag", paare))
    }

    @Test
    fun nachtruheAuchUeberMitternacht() {
        // Minutes of the day: 20:00 is inside and 8:00 outside, and the span wraps past midnight.
        val nacht = Nachtruhe.VORGABE // 20 bis 8 Uhr
        assertFalse(nacht.istJetzt(19 * 60 + 59))
        assertTrue(nacht.istJetzt(20 * 60))
        assertTrue(nacht.istJetzt(23 * 60 + 59))
        assertTrue(nacht.istJetzt(0))
        assertTrue(nacht.istJetzt(7 * 60 + 59))
        assertFalse(nacht.istJetzt(8 * 60))

        // A span that does not wrap includes its start and excludes its end.
        val mittag = Nachtruhe(an = true, von = 12 * 60, bis = 14 * 60)
        assertTrue(mittag.istJetzt(12 * 60))
        assertFalse(mittag.istJetzt(14 * 60))
        assertFalse(mittag.istJetzt(1 * 60))

        assertFalse(nacht.copy(an = false).istJetzt(23 * 60))
        // Equal start and end give no quiet hours at all.
        assertFalse(Nachtruhe(an = true, von = 600, bis = 600).istJetzt(600))
    }
}
