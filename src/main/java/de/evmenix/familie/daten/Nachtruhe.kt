package de.evmenix.familie.daten

/** Die Nachtruhe des Chats: von bis bis (Minuten des Tages), auch über Mitternacht. */
data class Nachtruhe(val an: Boolean, val von: Int, val bis: Int) {
    companion object {
        /** Ohne Angabe vom Server: 20 bis 8 Uhr. */
        val VORGABE = Nachtruhe(an = true, von = 20 * 60, bis = 8 * 60)
    }

    /** Liegt die Minute des Tages in der Nachtruhe? Aus ist nie Nachtruhe. */
    fun istJetzt(minute: Int): Boolean = when {
        !an || von == bis -> false
        von < bis -> minute in von until bis
        else -> minute >= von || minute < bis
    }
}
