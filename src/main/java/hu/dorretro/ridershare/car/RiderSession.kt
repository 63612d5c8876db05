/*
 * Sets up the car session by building the map renderer, choosing the first screen from the launch
 * intent, and starting two long-running coroutines on the session lifecycle. One coroutine mirrors
 * the navigator's active flag to the host as navigation start and end calls. The other refreshes
 * repository data on a fixed interval while the session is started, and shows incoming messages as
 * banners.
 */
package hu.dorretro.ridershare.car

import android.content.Intent
import android.util.Log
import androidx.car.app.Screen
import androidx.car.app.ScreenManager
import androidx.car.app.Session
import androidx.car.app.navigation.NavigationManager
import androidx.car.app.navigation.NavigationManagerCallback
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import hu.dorretro.ridershare.location.MessageNotifier
import hu.dorretro.ridershare.navigator
import hu.dorretro.ridershare.repository
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * Autós session: megnyitja a kezdőképernyőt, jelzi a hostnak a navigáció állapotát,
 * és elindítja a szerverlekérdezést.
 */
class RiderSession : Session() {
    /**
     * Assigned only in onCreateScreen, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var renderer: CarMapRenderer
        private set

    /**
     * The renderer must exist before HomeCarScreen is built, because the home screen receives it.
     */
    override fun onCreateScreen(intent: Intent): Screen {
        renderer = CarMapRenderer(carContext, this)
        setupNavigationManager()
        startPolling()
        val home = HomeCarScreen(carContext, renderer)
        if (intent.action == MessageNotifier.ACTION_OPEN_MESSAGES) {
            // A kezdőképernyő kerül alá, így onnan visszalépve oda jutunk
            carContext.getCarService(ScreenManager::class.java)
                .push(home)
            return MessagesCarScreen(carContext)
        }
        return home
    }

    /**
     * Pushes the messages screen on top of whatever screen is showing, and ignores intents with
     * any other action.
     */
    override fun onNewIntent(intent: Intent) {
        if (intent.action == MessageNotifier.ACTION_OPEN_MESSAGES) {
            carContext.getCarService(ScreenManager::class.java)
                .push(MessagesCarScreen(carContext))
        }
    }

    // A navigáció kezdetét és végét jelzi a hostnak, ha az navigációs appként kezel minket
    private fun setupNavigationManager() {
        val navigator = carContext.navigator
        // If the host cannot provide NavigationManager, the function returns here and no start or
        // end calls are ever made.
        val manager = runCatching {
            carContext.getCarService(NavigationManager::class.java)
        }.getOrNull() ?: return
        val setupResult = runCatching {
            manager.setNavigationManagerCallback(object : NavigationManagerCallback {
                override fun onStopNavigation() {
                    navigator.stop()
                }
            })
        }
        setupResult.exceptionOrNull()?.let {
            Log.w(TAG, "A host nem kezel navigációs appként: ${it.message}")
        }
        // Both locals are captured by the collector. The flag active holds the last value seen, so
        // only changes are reported: false then true calls navigationStarted once, and true then
        // false calls navigationEnded.
        var navigationHostSupported = setupResult.isSuccess
        var active = false
        lifecycleScope.launch {
            navigator.state.map { it.active }.distinctUntilChanged().collect { nowActive ->
                if (navigationHostSupported) runCatching {
                    if (nowActive && !active) manager.navigationStarted()
                    if (!nowActive && active) manager.navigationEnded()
                }.onFailure {
                    // Hiba után a host már nem kap több jelzést
                    navigationHostSupported = false
                    Log.w(TAG, "Navigáció jelzése a hostnak sikertelen: ${it.message}")
                }
                // Updated even when the host is not signalled, so the tracked state stays in step
                // with the navigator.
                active = nowActive
            }
        }
    }

    private fun startPolling() {
        val repo = carContext.repository
        lifecycleScope.launch {
            // The inner jobs are cancelled when the session drops below STARTED, and they restart
            // when it returns.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch {
                    while (isActive) {
                        repo.refreshLocations()
                        repo.refreshMessages()
                        // Reads locations after refreshLocations, so the prefetched avatar URLs
                        // come from the latest refresh.
                        repo.avatars.prefetch(repo.locations.value.map { it.avatarUrl })
                        CarPosition.update(carContext)
                        // The wait comes after the work, so each cycle lasts the work time plus
                        // POLL_MS.
                        delay(POLL_MS)
                    }
                }
                launch {
                    repo.incoming.collect { msg -> CarBanner.show(lifecycleScope, msg) }
                }
            }
        }
    }
}
