package de.evmenix.familie.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.evmenix.familie.daten.MeZeichen
import de.evmenix.familie.daten.Sitzung
import kotlinx.coroutines.launch
import java.time.LocalDate
import java.time.format.DateTimeFormatter

private val CODE_SCHRIFT = TextStyle(
    fontFamily = FontFamily.Monospace,
    fontSize = 24.sp,
    fontWeight = FontWeight.SemiBold,
    letterSpacing = 2.sp,
)

/**
 * Die Angaben-Seite (Beitreten): Kopf, dann der eine Kasten mit den Eingabefeldern und dem
 * Aktionsknopf. Mit [onZurueck] gibt es einen Zurück-Knopf, sonst unten einen Textknopf.
 */
@Composable
fun AngabenSeite(sitzung: Sitzung, onZurueck: (() -> Unit)? = null) {
    val scope = rememberCoroutineScope()
    var wohnort by rememberSaveable { mutableStateOf("") }
    var kuerzel by rememberSaveable { mutableStateOf("") }
    var geburtsdatum by rememberSaveable { mutableStateOf("") }
    // Uses plain remember, so the search text and both open states below are lost when the
    // activity is recreated. The field entries above use rememberSaveable and survive rotation.
    var suchtext by remember { mutableStateOf<String?>(null) }
    var rechtsAufgeklappt by remember { mutableStateOf(false) }
    var kalenderOffen by remember { mutableStateOf(false) }

    // Auch die Zurück-Geste bzw. der Systemknopf führt zurück.
    onZurueck?.let { BackHandler(onBack = it) }

    if (kalenderOffen) {
        val anfang = MeZeichen.datumIso(geburtsdatum)
        // The callback gets an ISO string such as "2003-02-01" and stores it as "01.02.2003".
        // LocalDate.parse throws if the string is not in yyyy-MM-dd form.
        GeburtsdatumKalender(
            anfang = anfang,
            onDatum = { iso ->
                geburtsdatum =
                    LocalDate.parse(iso).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
                suchtext = null
                kalenderOffen = false
            },
            onSchliessen = { kalenderOffen = false },
        )
    }

    Seite {
        if (onZurueck != null) ZurueckKnopf(onZurueck)

        Kasten {
            // Checks only that eight digits are present, as in "01.02.2003". Whether the day and
            // month form a real date is not checked here.
            val datumVollstaendig = geburtsdatum.count { it.isDigit() } == 8
            // The button is enabled only when all three checks hold. The Kürzel must have exactly
            // three characters, so one or two letters keep it disabled.
            val allePflichtfelderAusgefuellt = wohnort.isNotBlank() && kuerzel.length == 3 && datumVollstaendig

            Text(
                text = "du wirst als *Wohnort*, *Kürzel* und *Geburtsdatum* in der Familie angezeigt",
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurface,
            )

            // Wohnort — Pflicht, mit Vorschlägen.
            AutocompleteFeld(
                wert = wohnort,
                onWert = { wohnort = it },
                vorschlaege = emptyList(),
                onVorschlagGewaehlt = { wohnort = it },
                placeholder = "Wohnort",
                maxLaenge = 200,
                suchtext = suchtext,
                onSuchtext = { suchtext = it },
            )

            // Kürzel — Pflicht, genau 3 Zeichen.
            MeTextFeld(
                wert = kuerzel,
                onWert = { kuerzel = it.uppercase() },
                placeholder = "Kürzel",
                maxLaenge = 3,
                hilfetext = "drei Großbuchstaben (AAA–ZZZ); von anderen am Profil, unter dem Avatar, erkannt",
            )

            // Geburtsdatum — Pflicht; der Knopf öffnet den Kalender.
            Row(verticalAlignment = Alignment.CenterVertically) {
                MeTextFeld(
                    wert = geburtsdatum,
                    onWert = { geburtsdatum = it },
                    placeholder = "Geburtsdatum",
                    tastatur = MeZeichen.ZEICHEN,
                    maxLaenge = 10,
                    hilfetext = "TT.MM.JJJJ · zum Anlass wird der Tag ohne Jahr",
                    sichtbar = false,
                    darfLeer = false,
                    html = "geburtsdatum",
                    modifier = Modifier.weight(1f),
                )
                TextButton(
                    onClick = { kalenderOffen = true },
                    modifier = Modifier.semantics { contentDescription = "Kalender öffnen" },
                ) {
                    // The description is null because the surrounding button already carries
                    // "Kalender öffnen". A second label would be read aloud twice.
                    Icon(
                        imageVector = Icons.Rounded.CalendarMonth,
                        contentDescription = null,
                        tint = AppFarben.Karminrot,
                    )
                }
            }

            // Der Avatar — öffnet direkt aufgeklappt.
            Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                AvatarKnopf(avatarUrl = null, aufgeklappt = true, onTap = {})
                Text(
                    text = "Avatar",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.primary,
                )
            }

            // „Rechts als Zeitstrahl?" — aufklappbar.
            RechtsAlsZeitstrahl(
                aufgeklappt = rechtsAufgeklappt,
                onToggle = { rechtsAufgeklappt = !rechtsAufgeklappt },
            )

            // Der Datenschutz-Hinweis steht vor dem Knopf.
            Text(
                text = AppTexte.Datenschutz.KURZ,
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier.alpha(0.75f),
            )

            KnopfLeiste {
                // The coroutine runs in the scope of this page. It is cancelled when the page
                // leaves the composition, even if finde has not finished. Each tap starts another
                // coroutine.
                OutlineAktionsKnopf(
                    text = "beitreten",
                    onClick = { scope.launch { finde(sitzung, kuerzel, wohnort) } },
                    enabled = allePflichtfelderAusgefuellt,
                )
            }
        }

        // Without onZurueck there is no back button and no back handler, so signing out is the
        // only way to leave this page.
        if (onZurueck == null) {
            // The minimum height keeps the text button at the usual 48 dp touch target.
            TextButton(
                onClick = { sitzung.abmelden() },
                modifier = Modifier.heightIn(min = 48.dp),
            ) {
                Text(text = "abmelden")
            }
        }
    }
}
