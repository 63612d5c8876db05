package hu.dorretro.ridershare.ui

import android.graphics.Bitmap

/** A beküldött logó bájtjainak dekódolása megjelenítéshez. */
private fun decodeBizLogo(bytes: ByteArray): Bitmap? = BizLogo.decode(bytes)
