/*
 * Builds the Compose surfaces shown while the app is halted: a full red sheet for a stop, a calm
 * box for a pause set by someone else, and a box for the user's own pause. All three turn an ISO
 * end time into readable text through wannText. Only the stop sheet counts down. It does so
 * through rememberRestMinuten, which recomputes the remaining minutes from the same string every
 * 30 seconds and calls the expiry callback once they reach zero. A null chat callback hides the
 * chat button and switches the wording to variants without it.
 */
package de.evmenix.familie.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import de.evmenix.familie.R
import de.evmenix.familie.daten.Halt
import de.evmenix.familie.ui.theme.PauseFlaeche
import de.evmenix.familie.ui.theme.PauseLinie
import de.evmenix.familie.ui.theme.pauseSchrift
import de.evmenix.familie.ui.theme.StoppRot

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import kotlinx.coroutines.delay

/**
 * Deckt die App ab, sobald die Nutzung gestoppt ist.
 */
@Composable
fun StoppBlatt(
    halt: Halt,
    onChatFachkraft: (() -> Unit)?,
    onLesen: () -> Unit,
    onAbgelaufen: () -> Unit
) {
    // Ist die Frist abgelaufen, wird onAbgelaufen gerufen.
    val restMinuten = rememberRestMinuten(halt.stoppBis, onAbgelaufen)

    // verticalScroll keeps every element reachable when the content is taller than the screen.
    // navigationBarsPadding comes before the inner padding so the last elements stay clear of the
    // system navigation bar.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(StoppRot)
            .verticalScroll(rememberScrollState())
            .navigationBarsPadding()
            .padding(horizontal = 24.dp, vertical = 28.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Stopp-Zeichen in Weiß, in einem weißen Kreis
        Box(
            modifier = Modifier
                .size(84.dp)
                .border(3.dp, Color.White, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            // The null contentDescription makes screen readers skip the icon, so the title below
            // carries the meaning.
            Icon(
                painter = painterResource(R.drawable.ic_stopp),
                contentDescription = null,
                modifier = Modifier.size(52.dp),
                tint = Color.White
            )
        }

        // heading() marks the title as a heading, so accessibility services can jump to it.
        Text(
            text = stringResource(R.string.stopp_titel),
            color = Color.White,
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.semantics { heading() }
        )

        // Die Erklärung.
        Text(
            text = stringResource(R.string.stopp_satz),
            color = Color.White,
            style = MaterialTheme.typography.bodyLarge
        )

        // Bis wann, in Klarschrift.
        Text(
            text = stringResource(R.string.stopp_bis, wannText(halt.stoppBis)),
            color = Color.White,
            style = MaterialTheme.typography.bodyLarge
        )

        // Wann die App wieder da ist, mitlaufend herunterzählend
        Text(
            text = restText(restMinuten),
            color = Color.White,
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold
        )

        // Mit Chat zur Fachkraft der Knopf dafür, sonst nur der Schutzhinweis.
        if (onChatFachkraft != null) {
            // This text appears only when a chat callback exists, and it introduces the button
            // below.
            Text(
                text = stringResource(R.string.stopp_dringend),
                color = Color.White,
                style = MaterialTheme.typography.bodyLarge
            )
            // The colours are inverted, with a white container and red content, so the button
            // stands out against the red sheet. The 48 dp minimum height matches the common
            // touch-target size.
            Button(
                onClick = onChatFachkraft,
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = StoppRot),
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                content = StoppKnopfTexte.zumChat
            )
        } else {
            // Without a chat callback, this notice is shown instead of the chat button.
            Text(
                text = stringResource(R.string.schutz_hinweis),
                color = Color.White,
                style = MaterialTheme.typography.bodyLarge
            )
        }

        // The reading button is shown in both branches.
        OutlinedButton(
            onClick = onLesen,
            shape = RoundedCornerShape(10.dp),
            border = BorderStroke(1.dp, Color.White),
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            content = StoppKnopfTexte.stoppLesen
        )

        Text(
            text = stringResource(R.string.notruf),
            color = Color.White,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

/**
 * Ruhiger Hinweis bei einer Pause.
 */
@Composable
fun PauseKasten(
    halt: Halt,
    onChatFachkraft: (() -> Unit)?
) {
    // The formatted time is computed once and reused by all four text variants below.
    val wann = wannText(halt.stoppBis)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(PauseFlaeche, RoundedCornerShape(12.dp))
            .border(1.dp, PauseLinie, RoundedCornerShape(12.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(
            text = when {
                // The branches cover every combination of a named source (non-blank stoppVon) and
                // an available chat. The both-conditions case must come first, or the
                // stoppVon-only branch would take it.
                halt.stoppVon.isNotBlank() && onChatFachkraft != null ->
                    stringResource(R.string.pause_von, halt.stoppVon, wann)
                halt.stoppVon.isNotBlank() ->
                    stringResource(R.string.pause_von_ohne_fachstelle, halt.stoppVon, wann)
                // This branch is reached only when stoppVon is blank. For example, a blank
                // stoppVon with a chat callback yields pause_von_ohne, which receives just the
                // time.
                onChatFachkraft != null ->
                    stringResource(R.string.pause_von_ohne, wann)
                else ->
                    stringResource(R.string.pause_von_ohne_ohne_fachstelle, wann)
            },
            color = pauseSchrift,
            style = MaterialTheme.typography.bodyLarge
        )

        // The if has no braces, so it governs only the TextButton that follows.
        if (onChatFachkraft != null)
        TextButton(
            onClick = onChatFachkraft,
            modifier = Modifier.heightIn(min = 48.dp),
            content = StoppKnopfTexte.pauseZumChat
        )
    }
}

/**
 * Hinweis auf die eigene Pause bis [bisIso], mit einem Knopf zum Beenden.
 */
@Composable
fun EigenePause(bisIso: String, onBeenden: () -> Unit) {
    // This uses the same box styling as PauseKasten, but the end button is always shown here.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(PauseFlaeche, RoundedCornerShape(12.dp))
            .border(1.dp, PauseLinie, RoundedCornerShape(12.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(
            text = stringResource(R.string.pause_eigen, wannText(bisIso)),
            color = pauseSchrift,
            style = MaterialTheme.typography.bodyLarge
        )

        TextButton(
            onClick = onBeenden,
            modifier = Modifier.heightIn(min = 48.dp),
            content = StoppKnopfTexte.pauseBeenden
        )
    }
}

/**
 * Zählt alle 30 Sekunden neu – genau genug für „… Stunden und … Minuten".
 *
 * Ist die Zeit abgelaufen, wird [onAbgelaufen] gerufen.
 */
@Composable
private fun rememberRestMinuten(bisIso: String, onAbgelaufen: () -> Unit): Long {
    // Keying remember on bisIso means a new end time starts from a fresh calculation instead of
    // keeping the old count.
    var minuten by remember(bisIso) { mutableLongStateOf(restMinuten(bisIso)) }

    // The effect restarts when bisIso changes, which cancels the previous loop. onAbgelaufen is
    // not a key, so the running loop keeps the callback from the composition that started it. If
    // the first value is already 0, the loop is skipped and expiry fires at once.
    LaunchedEffect(bisIso) {
        while (minuten > 0) {
            // Because of the 30-second wait, the display and the expiry can trail the real end
            // time by up to half a minute.
            delay(30_000)
            minuten = restMinuten(bisIso)
        }
        // The callback runs only after the loop ends. If the composable leaves composition first,
        // the coroutine is cancelled and the callback never runs.
        onAbgelaufen()
    }

    return minuten
}

// Restzeit bis bisIso, aufgerundet auf volle Minuten; 0 bei abgelaufener oder unlesbarer Zeit.
private fun restMinuten(bisIso: String): Long {
    // A string that OffsetDateTime cannot parse, for example one without an offset, becomes null
    // and then 0, so it counts as already expired.
    val ziel = runCatching { OffsetDateTime.parse(bisIso) }.getOrNull() ?: return 0
    val sekunden = Duration.between(Instant.now(), ziel.toInstant()).seconds
    // This rounds up to whole minutes: 61 s gives (61+59)/60 = 2, 60 s gives 1, and 1 s gives 1.
    // Zero minutes therefore appears only once the moment has passed.
    return if (sekunden > 0) (sekunden + 59) / 60 else 0
}

/**
 * From 60 minutes on, the text splits into hours and minutes, so 125 gives 2 and 5 for
 * stopp_rest_std. Below that, for example 59 or 0, it uses the minutes-only string.
 */
@Composable
private fun restText(minuten: Long) =
    if (minuten >= 60) {
        stringResource(R.string.stopp_rest_std, (minuten / 60).toInt(), (minuten % 60).toInt())
    } else {
        stringResource(R.string.stopp_rest_min, minuten.toInt())
    }

/** Schreibt den Zeitpunkt als heute, morgen oder mit Wochentag und Datum, jeweils mit Uhrzeit. */
@Composable
fun wannText(iso: String): String {
    // When zeitpunkt returns null, the raw input string is shown unchanged.
    val zeit = zeitpunkt(iso) ?: return iso
    // Today is fixed to the Europe/Berlin zone rather than the device zone.
    val heute = LocalDate.now(ZoneId.of("Europe/Berlin"))
    val uhr = zeit.format(DateTimeFormatter.ofPattern("HH:mm", DEUTSCH))
    val tag = zeit.toLocalDate()

    // For example, if today is Monday, a Tuesday time picks wann_morgen, while Wednesday or any
    // past day falls to wann_tag. That branch shows an abbreviated weekday with day and month,
    // without a year.
    return when {
        tag == heute -> stringResource(R.string.wann_heute, uhr)
        tag == heute.plusDays(1) -> stringResource(R.string.wann_morgen, uhr)
        else -> stringResource(R.string.wann_tag, zeit.format(DateTimeFormatter.ofPattern("EE, dd.MM.", DEUTSCH)), uhr)
    }
}
