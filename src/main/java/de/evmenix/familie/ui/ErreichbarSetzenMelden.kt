/*
 * Calls the session's erreichbarSetzen for a case with v and b and hands the result to fertig.
 */
package de.evmenix.familie.ui

import de.evmenix.familie.daten.Ergebnis
import de.evmenix.familie.daten.Sitzung

suspend fun erreichbarSetzenMelden(
    fertig: (Ergebnis) -> Unit,
    sitzung: Sitzung,
    fallId: Int,
    v: Int,
    b: Int,
) {
    fertig(sitzung.erreichbarSetzen(fallId, v, b))
}
