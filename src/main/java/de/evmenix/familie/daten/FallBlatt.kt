/*
 * Immutable value holding everything shown on a case's detail sheet; weitere is recomputed on each
 * read from kommende and naechster.
 */
package de.evmenix.familie.daten

/**
 * Detailblatt eines Falls.
 */
data class FallBlatt(
    val kopf: Kopf,
    val naechster: Termin?,
    val kommende: List<Termin>,
    val fruehere: List<Termin>,
    val weitereFruehere: Int,
    val umplanungen: List<Umplanung>,
    val nachrichtenUngelesen: Int,
    val berichte: List<Bericht>,
    val kontakt: Kontakt?,
    val traegerTelefon: String = "",
    val offeneAnfragen: List<OffeneAnfrage> = emptyList(),
    val nachtruhe: Nachtruhe = Nachtruhe.VORGABE,
    val erreichbar: Erreichbar? = null,
    val chatTermineFachkraft: List<ChatTermin> = emptyList(),
    val chatTermineEltern: List<ChatTermin> = emptyList(),
) {
    /** Kommende ohne den nächsten Termin. */
    val weitere: List<Termin>
        get() {
            // A missing naechster maps to 0, so it and an id of 0 both return kommende unchanged.
            val sel = naechster?.id ?: 0
            if (sel == 0) return kommende
            // Example: ids 3, 5, 7 with naechster id 5 give 3 and 7.
            return kommende.filterNot { it.id == sel }
        }
}
