package hu.dorretro.ridershare.ui

import androidx.compose.runtime.MutableState

import hu.dorretro.ridershare.mesh.MeshBridge

/** Elküldi a rádió konfigurációját, majd leveszi a foglaltság jelzését. */
class RadioConfigure(private val bridge: MeshBridge, private val busy: MutableState<Boolean>) {
    suspend fun run() {
        bridge.configure()
        // Cleared only after configure returns; if configure throws, busy stays set.
        busy.value = false
    }
}
