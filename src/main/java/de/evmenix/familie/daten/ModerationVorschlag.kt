package de.evmenix.familie.daten

/** Ein offener Vorschlag zur Moderation. */
data class ModerationVorschlag(
    val typ: String,
    val vonMir: Boolean,
    val moderatorName: String,
    val moderatorEmail: String,
)
