package hu.dorretro.ridershare.dash

/**
 * A kijelző képkocka-ideje (ms), ~20 Hz.
 */
private const val FRAME_MS = 50L

/**
 * A virtuális kijelző dpi-je a rövidebb oldalból: 330 px-enként 160 dpi,
 * 120 és 320 közé szorítva.
 */
fun dashDpi(width: Int, height: Int) =
    (minOf(width, height) * 160 / 330).coerceIn(120, 320)
