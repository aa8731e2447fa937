package de.evmenix.familie.daten

/** Die Startmeldung des Servers. */
data class Start(
    val vorname: String,
    val traeger: String,
    val traegerTelefon: String,
    val faelle: List<FallKurz>,
    /** Zum Tresor gehört keine Fachstelle. */
    val ohneFachstelle: Boolean = false,
)
