/*
 * Holds the fixed Compose pieces of the parents' page as composable lambdas inside one object, so
 * every caller gets the same lambda instance on each recomposition. The receiver type says where a
 * piece fits: RowScope pieces fill button contents, LazyItemScope pieces are lazy-list items,
 * ColumnScope pieces go into column content, and those without a receiver fill plain slots such as
 * dialog titles and texts. Every text except the two sign glyphs is looked up from string
 * resources during composition, so it follows the current locale. Most button labels are coloured
 * famBlauGedrueckt, while abbrechen and sperrwortTrotzdem use tinte.
 */
package de.evmenix.familie.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import de.evmenix.familie.R
import de.evmenix.familie.ui.theme.famBlauGedrueckt
import de.evmenix.familie.ui.theme.tinte
import de.evmenix.familie.ui.theme.tinteLeise

/** Feste Inhalte der Elternseite: Knopftexte, Dialogtitel und Hinweise. */
internal object ElternTexte {

	internal val zuruecknehmenKnopf: @Composable RowScope.() -> Unit = {
		Text(stringResource(R.string.eltern_zuruecknehmen), color = famBlauGedrueckt)
	}

	/**
	 * A centred Satz in tinte, placed as a single item of a lazy list.
	 */
	internal val ladeHinweis: @Composable LazyItemScope.() -> Unit = {
		Satz(stringResource(R.string.eltern_laedt), farbe = tinte, zentriert = true)
	}

	/**
	 * Wraps Leerzustand with its resource text so a lazy list can show it as one item.
	 */
	internal val leerzustand: @Composable LazyItemScope.() -> Unit = {
		Leerzustand(stringResource(R.string.eltern_leer))
	}

	/**
	 * The ColumnScope receiver lets this be passed as the content of Hinweisflaeche, as
	 * einladungNichtHinweis below does.
	 */
	internal val einladungNichtSatz: @Composable ColumnScope.() -> Unit = {
		Satz(stringResource(R.string.mod_einladung_nicht), farbe = tinte)
	}

	/**
	 * Initializers run in declaration order, so einladungNichtSatz must stay above this property;
	 * declared below it, it would still be null when this lambda is created.
	 */
	internal val einladungNichtHinweis: @Composable LazyItemScope.() -> Unit = {
		Hinweisflaeche(null, content = einladungNichtSatz)
	}

	internal val anhangEntfernenText: @Composable RowScope.() -> Unit = {
		Text(stringResource(R.string.eltern_anhang_entfernen), color = famBlauGedrueckt)
	}

	/**
	 * Unlike the blue action labels in this object, this one is drawn in tinte.
	 */
	internal val abbrechen: @Composable RowScope.() -> Unit = {
		Text(stringResource(R.string.eltern_abbrechen), color = tinte)
	}

	internal val sperrwortAendern: @Composable RowScope.() -> Unit = {
		Text(stringResource(R.string.sperrwort_aendern), color = famBlauGedrueckt)
	}

	/**
	 * Unlike sperrwortAendern it is drawn in tinte, so the two sperrwort labels differ in colour.
	 */
	internal val sperrwortTrotzdem: @Composable RowScope.() -> Unit = {
		Text(stringResource(R.string.sperrwort_trotzdem), color = tinte)
	}

	/**
	 * No receiver, so it fits a slot that is not a row, such as a dialog title; meldenFrage,
	 * zuruecknehmenFrage and zeitenTitel have the same shape.
	 */
	internal val sperrwortTitel: @Composable () -> Unit = {
		Text(stringResource(R.string.sperrwort_titel))
	}

	internal val meldenJa: @Composable RowScope.() -> Unit = {
		Text(stringResource(R.string.melden_ja), color = famBlauGedrueckt)
	}

	internal val meldenFrage: @Composable () -> Unit = {
		Text(stringResource(R.string.melden_frage))
	}

	/**
	 * A plain Text with no colour given, so it takes the content colour of the slot it is placed
	 * in.
	 */
	internal val meldenText: @Composable () -> Unit = {
		Text(stringResource(R.string.melden_text))
	}

	internal val zuruecknehmenJa: @Composable RowScope.() -> Unit = {
		Text(stringResource(R.string.eltern_zuruecknehmen_ja), color = famBlauGedrueckt)
	}

	internal val zuruecknehmenFrage: @Composable () -> Unit = {
		Text(stringResource(R.string.eltern_zuruecknehmen_frage))
	}

	internal val zuruecknehmenText: @Composable () -> Unit = {
		Text(stringResource(R.string.eltern_zuruecknehmen_text))
	}

	internal val okZeiten: @Composable RowScope.() -> Unit = {
		Text(stringResource(R.string.ok), color = famBlauGedrueckt)
	}

	internal val zeitenSpeichern: @Composable RowScope.() -> Unit = {
		Text(stringResource(R.string.zeiten_speichern), color = famBlauGedrueckt)
	}

	internal val zeitenAendern: @Composable RowScope.() -> Unit = {
		Text(stringResource(R.string.zeiten_aendern), color = famBlauGedrueckt)
	}

	internal val zeitenTitel: @Composable () -> Unit = {
		Text(stringResource(R.string.zeiten_titel))
	}

	/**
	 * An en dash is used as the minus sign. It shares titleLarge with the plus sign so both labels
	 * render at the same size.
	 */
	internal val minusZeichen: @Composable RowScope.() -> Unit = {
		Text("\u2013", style = MaterialTheme.typography.titleLarge)
	}

	/**
	 * The sign is a literal rather than a string resource, so it is the same in every locale, as
	 * is the minus above.
	 */
	internal val plusZeichen: @Composable RowScope.() -> Unit = {
		Text("+", style = MaterialTheme.typography.titleLarge)
	}

	internal val zurueckziehen: @Composable RowScope.() -> Unit = {
		Text(stringResource(R.string.eltern_zurueckziehen), color = famBlauGedrueckt)
	}

	internal val ansehen: @Composable RowScope.() -> Unit = {
		Text(stringResource(R.string.eltern_ansehen), color = famBlauGedrueckt)
	}

	internal val modZurueckziehen: @Composable RowScope.() -> Unit = {
		Text(stringResource(R.string.mod_zurueckziehen), color = famBlauGedrueckt)
	}

	/**
	 * Both ruht sentences are centred Satz lines with a ColumnScope receiver, so they stack inside
	 * a column.
	 */
	internal val ruhtFachstelleSatz: @Composable ColumnScope.() -> Unit = {
		Satz(stringResource(R.string.mod_ruht_fachstelle_satz), farbe = tinte, zentriert = true)
	}

	internal val ruhtWeiterSatz: @Composable ColumnScope.() -> Unit = {
		Satz(stringResource(R.string.mod_ruht_weiter), farbe = tinte, zentriert = true)
	}

	/**
	 * The heading semantics make screen readers announce this title as a heading, so the following
	 * Satz lines are read as its content.
	 */
	internal val wahlEvmenixKasten: @Composable ColumnScope.() -> Unit = {
		Text(
			stringResource(R.string.mod_wahl_evmenix),
			Modifier.semantics { heading() },
			color = tinteLeise,
			style = MaterialTheme.typography.titleSmall
		)
		Satz(stringResource(R.string.mod_wahl_evmenix_satz))
		// Knopf ist ausgegraut und hat noch keine Aktion
		Zweitknopf(stringResource(R.string.mod_ansehen), {}, Modifier.fillMaxWidth(), aktiv = false)
		Satz(stringResource(R.string.mod_bald))
	}

	/**
	 * Same blue label form as the other RowScope button texts in this object.
	 */
	internal val einladungZurueck: @Composable RowScope.() -> Unit = {
		Text(stringResource(R.string.mod_einladung_zurueck), color = famBlauGedrueckt)
	}
}
