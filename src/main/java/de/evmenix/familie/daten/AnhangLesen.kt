package de.evmenix.familie.daten

/**
 * The result of reading an attachment: the attachment, too large, or unusable.
 */
sealed interface AnhangLesen {
        data class Ok(val anhang: Anhang) : AnhangLesen
        data class ZuGross(val name: String, val bytes: Long) : AnhangLesen
        data object Unbrauchbar : AnhangLesen
    }
