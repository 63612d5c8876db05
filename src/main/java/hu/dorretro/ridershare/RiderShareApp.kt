package hu.dorretro.ridershare

import android.app.Application
import hu.dorretro.ridershare.dash.DashAuto
import hu.dorretro.ridershare.data.RiderRepository
import hu.dorretro.ridershare.drone.DroneHub
import hu.dorretro.ridershare.mesh.MeshBridge
import hu.dorretro.ridershare.nav.Navigator
import hu.dorretro.ridershare.ui.hasMeshPermissions
import hu.dorretro.ridershare.ui.LinkCapture
import hu.dorretro.ridershare.update.Updater
import hu.dorretro.ridershare.voice.Walkie
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class RiderShareApp : Application() {
    /**
     * These are assigned in onCreate; reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var repository: RiderRepository
        private set
    lateinit var updater: Updater
        private set
    lateinit var navigator: Navigator
        private set

    // Az egesz appra kiterjedo hatokor: supervisor job a fo szalon.
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    // Lusta: elso hasznalatkor jonnek letre.
    val walkie: Walkie by lazy { Walkie(this, repository) }
    val drones: DroneHub by lazy { DroneHub(this, repository) }
    val mesh: MeshBridge by lazy { MeshBridge(this, repository) }

    override fun onCreate() {
        super.onCreate()
        // This is installed first so crashes during the rest of setup are logged too.
        recordCrashes(this)
        configureMaps(this)
        // This must come before updater, navigator and any lazy service, since they all read
        // repository.
        repository = RiderRepository(this, appScope)
        // The lambda reads the server URL each time it is called, not once here.
        updater = Updater(this) { repository.serverUrl.value }
        navigator = Navigator(this, repository)
        DashAuto.start(this)
        LinkCapture.watchClipboard(this)
        // A mesh mindig letrejon, a radio csak engedelyekkel indul ujra.
        val bridge = mesh
        if (hasMeshPermissions(this)) bridge.radio.resume()
    }
}
