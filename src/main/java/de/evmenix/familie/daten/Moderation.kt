package de.evmenix.familie.daten

/** Die Moderation im Elternbereich, wie der Server sie meldet. */
data class Moderation(
    val modus: String,
    val grund: String,
    val moderatorName: String,
    val moderatorEmail: String,
    val frist: String,
    val angaben: Map<String, Any?>,
    val vorschlag: ModerationVorschlag?,
    val kannAngeben: Boolean,
    val kannDirekt: Boolean,
    val kannAbwaehlen: Boolean,
    val seit: String,
    val einladung: ModEinladung?,
    val einladungNicht: Boolean,
)
