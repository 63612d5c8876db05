@file:JvmName("I18nKt")

package hu.dorretro.ridershare

/**
 * Short top-level alias; every lookup is delegated to I18n.t.
 */
fun tr(text: String): String = I18n.t(text)
