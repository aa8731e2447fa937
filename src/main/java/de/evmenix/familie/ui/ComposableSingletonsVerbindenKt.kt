package de.evmenix.familie.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.evmenix.familie.R
import de.evmenix.familie.ui.theme.famBlauGedrueckt
import de.evmenix.familie.ui.theme.tinte
import de.evmenix.familie.ui.theme.tinteLeise

// Shared composable lambdas (button labels and hint texts) used by the Verbinden screens.
internal object `ComposableSingletons$VerbindenKt` {
  /**
   * Each value is created once, so callers get the same lambda instance every time and Compose can
   * treat the slot argument as unchanged between recompositions.
   */
  internal val `lambda$526977556`: @Composable () -> Unit =
      {
        Text(
          text = stringResource(id = R.string.me_neu_text),
        )
      }

  internal val `lambda$741806709`: @Composable () -> Unit =
      {
        Text(
          text = stringResource(id = R.string.me_neu_frage),
        )
      }

  /**
   * The label carries its own padding, so the caller places it without extra spacing; the 24 dp
   * start and 16 dp top insets are fixed here.
   */
  internal val `lambda$-1499187702`: @Composable () -> Unit =
      {
        Text(
          text = stringResource(id = R.string.me_geburtsdatum),
          modifier = Modifier.padding(start = 24.dp, top = 16.dp),
          color = tinteLeise,
          style = MaterialTheme.typography.labelLarge,
        )
      }

  /**
   * RowScope receivers fit Row-style content slots such as button contents; these cannot be passed
   * where a plain or ColumnScope lambda is expected.
   */
  internal val `lambda$1046309276`: @Composable RowScope.() -> Unit =
      {
        Text(
          text = stringResource(id = R.string.me_neu_ja),
          color = famBlauGedrueckt,
        )
      }

  internal val `lambda$-730921297`: @Composable RowScope.() -> Unit =
      {
        Text(
          text = stringResource(id = R.string.eltern_abbrechen),
          color = tinte,
        )
      }

  /**
   * Same text and color as `lambda$-730921297`, but a separate value, so editing one leaves the
   * other unchanged.
   */
  internal val `lambda$616650970`: @Composable RowScope.() -> Unit =
      {
        Text(
          text = stringResource(id = R.string.eltern_abbrechen),
          color = tinte,
        )
      }

  /**
   * ColumnScope receiver, so only column-style content slots accept it.
   */
  internal val `lambda$86240263`: @Composable ColumnScope.() -> Unit =
      {
        Satz(
          text = stringResource(id = R.string.me_fachstelle_ruht),
          color = tinte,
        )
      }

  internal val `lambda$-2015305625`: @Composable RowScope.() -> Unit =
      {
        Text(
          text = stringResource(id = R.string.me_alter_weg),
          color = famBlauGedrueckt,
        )
      }

  internal val `lambda$-1677959183`: @Composable RowScope.() -> Unit =
      {
        Text(
          text = stringResource(id = R.string.me_kalender_ok),
          color = famBlauGedrueckt,
        )
      }

  internal val `lambda$-1761275455`: @Composable RowScope.() -> Unit =
      {
        Text(
          text = stringResource(id = R.string.me_ok),
          color = famBlauGedrueckt,
        )
      }

  internal val `lambda$1090188300`: @Composable ColumnScope.() -> Unit =
      {
        Satz(
          text = stringResource(id = R.string.schutz_hinweis),
          color = tinte,
        )
      }

  internal val `lambda$1272008692`: @Composable ColumnScope.() -> Unit =
      {
        Satz(
          text = stringResource(id = R.string.me_nicht_angenommen_satz),
          color = tinte,
          stark = true,
        )
      }

  internal val `lambda$-2071380552`: @Composable RowScope.() -> Unit =
      {
        Text(
          text = stringResource(id = R.string.me_zurueckziehen),
          color = famBlauGedrueckt,
        )
      }
}
