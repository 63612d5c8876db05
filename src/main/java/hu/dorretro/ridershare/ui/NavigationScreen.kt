package hu.dorretro.ridershare.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import hu.dorretro.ridershare.data.RiderRepository
import hu.dorretro.ridershare.nav.Maneuvers
import hu.dorretro.ridershare.nav.Navigator
import hu.dorretro.ridershare.tr

/** The ride in progress: the next maneuver, what is left, and stopping. */
@Composable
fun NavigationScreen(repo: RiderRepository, navigator: Navigator) {
    val s by navigator.state.collectAsStateWithLifecycle()
    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(s.title, style = MaterialTheme.typography.titleLarge)
            when {
                s.loading -> Text(tr("Útvonal tervezése…"))
                s.arrived -> Text(tr("🏁 Megérkeztél"))
                else -> s.nextStep?.let { step ->
                    Text(listOfNotNull(formatDistance(s.distanceToStep), tr(Maneuvers.text(step))).joinToString(" · "), style = MaterialTheme.typography.headlineSmall)
                }
            }
            Text(listOfNotNull(formatDistance(s.remainingDistance), formatDuration(s.remainingSeconds)).joinToString(" · "))
            s.error?.let { Text(tr(it), color = MaterialTheme.colorScheme.error) }
            Button({ navigator.stop() }) { Text(tr("Vége")) }
        }
    }
}
