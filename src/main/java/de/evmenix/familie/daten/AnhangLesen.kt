package de.evmenix.familie.daten

/**
 * Sealed, so a when over a result covers exactly Ok, ZuGross and Unbrauchbar.
 */
sealed interface AnhangLesen {
        data class Ok(val anhang: Anhang) : AnhangLesen
        data class ZuGross(val name: String, val bytes: Long) : AnhangLesen
        data object Unbrauchbar : AnhangLesen
    }
