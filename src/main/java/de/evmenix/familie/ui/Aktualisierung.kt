/*
 * Shows an in-app update notice driven by the session's updater state. Aktualisierungshinweis
 * first announces a just-installed version, then decides whether to show a tinted panel and picks
 * its sentences and buttons by the updater's Zustand. The private helpers build that panel, its
 * headings, the spinner row and the two-button row. Three saveable flags track the user's steps
 * through the permission flow and a dismissal, and they survive recreation of the screen. Buttons
 * either call back into the updater (installieren, nochEinmal) or open the system page that lets
 * the app install packages.
 */
package de.evmenix.familie.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import de.evmenix.familie.R
import de.evmenix.familie.daten.Aktualisierer
import de.evmenix.familie.daten.OhneFachstelleAn
import de.evmenix.familie.daten.Sitzung
import de.evmenix.familie.ui.theme.knopfForm
import de.evmenix.familie.ui.theme.tinte
import de.evmenix.familie.ui.theme.warnen
import de.evmenix.familie.ui.theme.WarnenGrund
import java.util.Locale

// Hinweis-Fläche zur Aktualisierung der App. Bleibt weg, solange es
// nichts zu sagen gibt.
@Composable
fun Aktualisierungshinweis(sitzung: Sitzung) {
  val aktualisierer = sitzung.aktualisierer
  val kontext = LocalContext.current
  // Set by any "later" button. It hides the panel for as long as this saved state lives, but it
  // has no effect while sitzung.zuAlt is true.
  var weggeklickt by rememberSaveable { mutableStateOf(false) }
  // Becomes true once the user taps install while permission is missing. The BrauchtErlaubnis
  // branch then shows the explanation instead of the offer.
  var erlaubnisAngefragt by rememberSaveable { mutableStateOf(false) }
  // Becomes true once the settings page has been opened. If the state is still BrauchtErlaubnis
  // afterwards, the shorter "switch still off" text replaces the explanation.
  var einstellungenOffen by rememberSaveable { mutableStateOf(false) }

  // Eine gerade installierte Version einmal ansagen.
  if (aktualisierer.geradeInstalliert) {
    // A blank neuSatz falls back to the generic sentence. Otherwise neuSatz is formatted into the
    // longer one.
    val satzText = if (aktualisierer.neuSatz.isBlank()) stringResource(R.string.nv_installiert)
                   else stringResource(R.string.nv_installiert_neu, aktualisierer.neuSatz)
    // This sits outside the panel, so it still shows when the panel is hidden or dismissed. The
    // polite live region lets screen readers announce it without interrupting.
    Text(satzText, color = tinte, style = MaterialTheme.typography.bodyMedium,
      modifier = Modifier.fillMaxWidth()
        .semantics(mergeDescendants = false) { liveRegion = LiveRegionMode.Polite })
  }

  // Bei Netzfehler oder fehlender Datei keine eigene Fläche zeigen.
  val zustand = aktualisierer.zustand
  // The "netz" and "nicht_da" errors get no panel of their own. Their branches further down only
  // render when zuAlt forces the panel open.
  val ohneNachricht = (zustand is Aktualisierer.Zustand.Fehler &&
    (zustand.wort == "netz" || zustand.wort == "nicht_da"))
  // zuAlt always shows the panel and ignores the dismissal. Otherwise the panel needs a state
  // other than Keiner, an error that is not silent, and no dismissal.
  if (sitzung.zuAlt || (zustand !is Aktualisierer.Zustand.Keiner && !ohneNachricht && !weggeklickt)) {
    Flaeche {
      if (sitzung.zuAlt) {
        Titel(stringResource(R.string.nv_zu_alt_titel))
        // OhneFachstelleAn.an selects which variant of the too-old text is used.
        NvSatz(stringResource(if (OhneFachstelleAn.an) R.string.nv_zu_alt_text_ohne
                              else R.string.nv_zu_alt_text))
      } else if (zustand is Aktualisierer.Zustand.Bereit ||
                 zustand is Aktualisierer.Zustand.BrauchtErlaubnis) {
        // Because of the else-if, zuAlt together with Bereit shows only the too-old title, never
        // both titles.
        Titel(stringResource(R.string.nv_titel))
      }
      val einspielen = stringResource(R.string.nv_knopf)
      when (zustand) {
        Aktualisierer.Zustand.Keiner -> { }
        // Fortschritt in MB, sobald die Gesamtgröße bekannt ist.
        is Aktualisierer.Zustand.Laedt -> MitSchleife {
          // Progress in MB needs gesamt > 0, otherwise the plain sentence is shown. For example,
          // geladen 5242880 and gesamt 20971520 are formatted by mb as "5,0" and "20,0".
          val txt = if (zustand.gesamt > 0) stringResource(R.string.nv_geholt_mb,
            mb(zustand.geladen), mb(zustand.gesamt)) else stringResource(R.string.nv_geholt)
          NvSatz(txt)
        }
        Aktualisierer.Zustand.Prueft -> MitSchleife(nvGeholtSatz)
        Aktualisierer.Zustand.Installiert -> MitSchleife {
          NvSatz(stringResource(R.string.nv_installiert_laeuft))
          // Nur solange die Installation noch bestätigt werden muss.
          if (aktualisierer.bestaetigungOffen)
            NvSatz(stringResource(R.string.nv_jetzt_bestaetigen))
          NvSatz(stringResource(R.string.nv_gleich_neu))
        }
        is Aktualisierer.Zustand.Bereit -> {
          NvSatz(stringResource(R.string.nv_satz))
          Zweitknopf(einspielen, { aktualisierer.installieren() }, Modifier.fillMaxWidth())
        }
        is Aktualisierer.Zustand.BrauchtErlaubnis -> {
          // Die App darf noch keine Pakete installieren: erst erklären,
          // dann zu den Einstellungen führen.
          if (einstellungenOffen) {
            NvSatz(stringResource(R.string.nv_schalter_aus))
            // "Later" only sets weggeklickt. Opening settings again does not change
            // einstellungenOffen, which is already true.
            Knoepfe(stringResource(R.string.nv_einstellungen),
              { einstellungen(kontext) }, stringResource(R.string.nv_spaeter), { weggeklickt = true })
          } else if (erlaubnisAngefragt) {
            Titel(stringResource(R.string.nv_erlauben_titel))
            NvSatz(stringResource(R.string.nv_erlauben_text))
            // API level 31 is Android 12. The wording differs below and above that level.
            NvSatz(stringResource(if (Build.VERSION.SDK_INT >= 31)
              R.string.nv_erlauben_ab12 else R.string.nv_erlauben_bis11))
            Knoepfe(stringResource(R.string.nv_einstellungen),
              { einstellungenOffen = true; einstellungen(kontext) }, stringResource(R.string.nv_spaeter), { weggeklickt = true })
          } else {
            NvSatz(stringResource(R.string.nv_satz))
            // Tapping install here does not call the updater. It only switches the panel to the
            // permission explanation.
            Zweitknopf(einspielen, { erlaubnisAngefragt = true }, Modifier.fillMaxWidth())
          }
        }
        is Aktualisierer.Zustand.Fehler -> when (zustand.wort) {
          "abgebrochen" -> {
            NvSatz(stringResource(R.string.nv_abgebrochen))
            // nochEinmal is the retry path used by every recoverable error except "signatur".
            Zweitknopf(einspielen, { aktualisierer.nochEinmal() }, Modifier.fillMaxWidth())
          }
          "unvollstaendig" -> {
            Meldung(stringResource(R.string.nv_fehler_unvollstaendig))
            Zweitknopf(einspielen, { aktualisierer.nochEinmal() }, Modifier.fillMaxWidth())
          }
          "netz" -> NvSatz(stringResource(R.string.nv_fehler_netz))
          "nicht_da" -> NvSatz(stringResource(R.string.nv_nicht_da))
          "platz" -> {
            // The required space comes from aktualisierer.groesse, converted with mb.
            Meldung(stringResource(R.string.nv_fehler_platz, mb(aktualisierer.groesse)))
            Zweitknopf(einspielen, { aktualisierer.nochEinmal() }, Modifier.fillMaxWidth())
          }
          // Ohne Knopf: eine Datei mit falscher Signatur wird nicht erneut angeboten.
          "signatur" -> Meldung(stringResource(R.string.nv_fehler_signatur))
          else -> {
            // Any unknown error word is shown like a cancellation, with a retry button.
            NvSatz(stringResource(R.string.nv_abgebrochen))
            Zweitknopf(einspielen, { aktualisierer.nochEinmal() }, Modifier.fillMaxWidth())
          }
        }
      }
    }
  }
}

// Hintergrundfläche im Warnen-Ton für den ganzen Hinweis.
@Composable
private fun Flaeche(inhalt: @Composable () -> Unit) = Column(
  modifier = Modifier.fillMaxWidth().background(WarnenGrund, knopfForm).padding(12.dp),
  verticalArrangement = Arrangement.spacedBy(10.dp),
  horizontalAlignment = Alignment.Start,
) {
  // The content gets the panel's 12 dp padding and 10 dp spacing between children.
  inhalt()
}

/**
 * Heading semantics let screen-reader users jump to the notice's titles.
 */
@Composable
private fun Titel(text: String) =
  Text(text, color = warnen, style = MaterialTheme.typography.titleSmall,
    modifier = Modifier.semantics(mergeDescendants = false) { heading() })

// Inhalt mit einer Lade-Schleife davor.
@Composable
private fun MitSchleife(inhalt: @Composable () -> Unit) = Row(verticalAlignment = Alignment.CenterVertically) {
  // The spinner keeps 12 dp of space before the text.
  EvmenixSchleife(Modifier.padding(end = 12.dp))
  // weight(1f) gives the text column all the remaining width, so long sentences wrap next to the
  // spinner instead of pushing it out.
  Column(modifier = Modifier.weight(1f)) { inhalt() }
}

// Ein Satz des Hinweises, wird von Screenreadern höflich angesagt.
@Composable
fun NvSatz(text: String) = Text(text, color = tinte, style = MaterialTheme.typography.bodyMedium,
  modifier = Modifier.semantics(mergeDescendants = true) { liveRegion = LiveRegionMode.Polite })

/**
 * The FlowRow moves the second button onto the next line when both do not fit side by side.
 */
@Composable
private fun Knoepfe(erst: String, onErst: () -> Unit, zweit: String, onZweit: () -> Unit) =
  FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp),
    verticalArrangement = Arrangement.spacedBy(8.dp)) {
    Zweitknopf(erst, onErst)
    // The minimum height of 48 dp keeps the text-only button a full touch target.
    TextButton(onClick = onZweit, modifier = Modifier.heightIn(min = 48.dp)) { Text(zweit, color = tinte) }
  }

// Öffnet die Systemseite, auf der die App Installationen aus unbekannten
// Quellen erlaubt bekommt.
private fun einstellungen(kontext: Context) {
  try {
    // The package URI opens this app's own entry instead of the general list of apps.
    kontext.startActivity(Intent(
      Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
      Uri.parse("package:${kontext.packageName}"),
    ))
  } catch (_: Throwable) {
    // Fehlt die Seite, passiert nichts.
  }
}

// Bytes als MB mit einer Nachkommastelle und deutschem Komma.
private fun mb(bytes: Long): String =
  "%.1f".format(Locale.GERMANY, bytes / 1_048_576.0)
