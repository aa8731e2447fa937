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

/**
 * Each property is initialized once, so every use shares the same lambda instance across
 * recompositions instead of getting a new one per call.
 */
internal object `ComposableSingletons$ElternKt` {

	/**
	 * The annotation fixes the getter's JVM name apart from the Kotlin property name, so renaming
	 * a property leaves its binary name unchanged. The dollar signs are escaped because a bare "$"
	 * starts a string template.
	 */
	@get:JvmName("getLambda\$_628625390\$app")
	internal val zuruecknehmenButton: @Composable RowScope.() -> Unit = {
		Text(stringResource(R.string.eltern_zuruecknehmen), color = famBlauGedrueckt)
	}

	@get:JvmName("getLambda\$_915345253\$app")
	internal val ladeHinweis: @Composable LazyItemScope.() -> Unit = {
		Satz(stringResource(R.string.eltern_laedt), farbe = tinte, zentriert = true)
	}

	@get:JvmName("getLambda\$1606646552\$app")
	internal val leerzustand: @Composable LazyItemScope.() -> Unit = {
		Leerzustand(stringResource(R.string.eltern_leer))
	}

	@get:JvmName("getLambda\$_1862641007\$app")
	internal val einladungNichtSatz: @Composable ColumnScope.() -> Unit = {
		Satz(stringResource(R.string.mod_einladung_nicht), farbe = tinte)
	}

	/**
	 * Initializers run in declaration order, so einladungNichtSatz must stay above this property;
	 * declared below it, it would still be null when this lambda is created.
	 */
	@get:JvmName("getLambda\$_339231359\$app")
	internal val einladungNichtHinweis: @Composable LazyItemScope.() -> Unit = {
		Hinweisflaeche(null, content = einladungNichtSatz)
	}

	@get:JvmName("getLambda\$_1390441200\$app")
	internal val anhangEntfernenText: @Composable RowScope.() -> Unit = {
		Text(stringResource(R.string.eltern_anhang_entfernen), color = famBlauGedrueckt)
	}

	/**
	 * Every abbrechen label here uses tinte, while confirming labels use famBlauGedrueckt. Editing
	 * one copy leaves the others unchanged.
	 */
	@get:JvmName("getLambda\$1316203600\$app")
	internal val abbrechenTinte: @Composable RowScope.() -> Unit = {
		Text(stringResource(R.string.eltern_abbrechen), color = tinte)
	}

	@get:JvmName("getLambda\$171814665\$app")
	internal val sperrwortAendern: @Composable RowScope.() -> Unit = {
		Text(stringResource(R.string.sperrwort_aendern), color = famBlauGedrueckt)
	}

	@get:JvmName("getLambda\$516642827\$app")
	internal val sperrwortTrotzdem: @Composable RowScope.() -> Unit = {
		Text(stringResource(R.string.sperrwort_trotzdem), color = tinte)
	}

	@get:JvmName("getLambda\$_1139463408\$app")
	internal val sperrwortTitel: @Composable () -> Unit = {
		Text(stringResource(R.string.sperrwort_titel))
	}

	@get:JvmName("getLambda\$823007632\$app")
	internal val abbrechenZweit: @Composable RowScope.() -> Unit = {
		Text(stringResource(R.string.eltern_abbrechen), color = tinte)
	}

	@get:JvmName("getLambda\$_2068046094\$app")
	internal val meldenJa: @Composable RowScope.() -> Unit = {
		Text(stringResource(R.string.melden_ja), color = famBlauGedrueckt)
	}

	@get:JvmName("getLambda\$1506001780\$app")
	internal val abbrechenMelden: @Composable RowScope.() -> Unit = {
		Text(stringResource(R.string.eltern_abbrechen), color = tinte)
	}

	@get:JvmName("getLambda\$772434745\$app")
	internal val meldenFrage: @Composable () -> Unit = {
		Text(stringResource(R.string.melden_frage))
	}

	@get:JvmName("getLambda\$411975034\$app")
	internal val meldenText: @Composable () -> Unit = {
		Text(stringResource(R.string.melden_text))
	}

	@get:JvmName("getLambda\$_412956985\$app")
	internal val zuruecknehmenJa: @Composable RowScope.() -> Unit = {
		Text(stringResource(R.string.eltern_zuruecknehmen_ja), color = famBlauGedrueckt)
	}

	@get:JvmName("getLambda\$_68128823\$app")
	internal val abbrechenZuruecknehmen: @Composable RowScope.() -> Unit = {
		Text(stringResource(R.string.eltern_abbrechen), color = tinte)
	}

	@get:JvmName("getLambda\$_1724235058\$app")
	internal val zuruecknehmenFrage: @Composable () -> Unit = {
		Text(stringResource(R.string.eltern_zuruecknehmen_frage))
	}

	@get:JvmName("getLambda\$_1551820977\$app")
	internal val zuruecknehmenText: @Composable () -> Unit = {
		Text(stringResource(R.string.eltern_zuruecknehmen_text))
	}

	@get:JvmName("getLambda\$695683092\$app")
	internal val abbrechenSperre: @Composable RowScope.() -> Unit = {
		Text(stringResource(R.string.eltern_abbrechen), color = tinte)
	}

	@get:JvmName("getLambda\$10356904\$app")
	internal val okZeiten: @Composable RowScope.() -> Unit = {
		Text(stringResource(R.string.ok), color = famBlauGedrueckt)
	}

	@get:JvmName("getLambda\$1880716676\$app")
	internal val zeitenSpeichern: @Composable RowScope.() -> Unit = {
		Text(stringResource(R.string.zeiten_speichern), color = famBlauGedrueckt)
	}

	@get:JvmName("getLambda\$1996411259\$app")
	internal val zeitenAendern: @Composable RowScope.() -> Unit = {
		Text(stringResource(R.string.zeiten_aendern), color = famBlauGedrueckt)
	}

	/**
	 * This has the same content as okZeiten but is a separate instance.
	 */
	@get:JvmName("getLambda\$_1705993253\$app")
	internal val okZeiten2: @Composable RowScope.() -> Unit = {
		Text(stringResource(R.string.ok), color = famBlauGedrueckt)
	}

	@get:JvmName("getLambda\$1495212287\$app")
	internal val abbrechenZeiten: @Composable RowScope.() -> Unit = {
		Text(stringResource(R.string.eltern_abbrechen), color = tinte)
	}

	@get:JvmName("getLambda\$1764638485\$app")
	internal val zeitenTitel: @Composable () -> Unit = {
		Text(stringResource(R.string.zeiten_titel))
	}

	/**
	 * An en dash is used as the minus sign. It shares titleLarge with the plus sign so both labels
	 * render at the same size.
	 */
	@get:JvmName("getLambda\$2086493635\$app")
	internal val minusZeichen: @Composable RowScope.() -> Unit = {
		Text("\u2013", style = MaterialTheme.typography.titleLarge)
	}

	@get:JvmName("getLambda\$1407198266\$app")
	internal val plusZeichen: @Composable RowScope.() -> Unit = {
		Text("+", style = MaterialTheme.typography.titleLarge)
	}

	@get:JvmName("getLambda\$_926562696\$app")
	internal val zurueckziehen: @Composable RowScope.() -> Unit = {
		Text(stringResource(R.string.eltern_zurueckziehen), color = famBlauGedrueckt)
	}

	@get:JvmName("getLambda\$664297389\$app")
	internal val ansehen: @Composable RowScope.() -> Unit = {
		Text(stringResource(R.string.eltern_ansehen), color = famBlauGedrueckt)
	}

	@get:JvmName("getLambda\$_1490036803\$app")
	internal val modZurueckziehen: @Composable RowScope.() -> Unit = {
		Text(stringResource(R.string.mod_zurueckziehen), color = famBlauGedrueckt)
	}

	@get:JvmName("getLambda\$_327986216\$app")
	internal val ruhtFachstelleSatz: @Composable ColumnScope.() -> Unit = {
		Satz(stringResource(R.string.mod_ruht_fachstelle_satz), farbe = tinte, zentriert = true)
	}

	@get:JvmName("getLambda\$2046634003\$app")
	internal val ruhtWeiterSatz: @Composable ColumnScope.() -> Unit = {
		Satz(stringResource(R.string.mod_ruht_weiter), farbe = tinte, zentriert = true)
	}

	/**
	 * The heading semantics make screen readers announce this title as a heading, so the following
	 * Satz lines are read as its content.
	 */
	@get:JvmName("getLambda\$_569676955\$app")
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

	@get:JvmName("getLambda\$_547914963\$app")
	internal val einladungZurueck: @Composable RowScope.() -> Unit = {
		Text(stringResource(R.string.mod_einladung_zurueck), color = famBlauGedrueckt)
	}
}
