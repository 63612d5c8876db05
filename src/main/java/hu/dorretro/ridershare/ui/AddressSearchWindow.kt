package hu.dorretro.ridershare.ui

import android.os.Build
import android.view.Window
import android.view.WindowManager

// Configure the address-search screen's own window: the soft keyboard resizes the window instead of
// covering it, the content may extend into the display cutout, and the window fills the whole screen.
internal fun setupAddressSearchWindow(window: Window?) {
    // A null window leaves the screen unchanged.
    val w = window ?: return
    w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
    // The cutout mode field exists only from Android P (API 28), so older devices skip it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        // Reassigning attributes applies the changed layout params to the window.
        w.attributes = w.attributes.apply {
            layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
    }
    w.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
}
