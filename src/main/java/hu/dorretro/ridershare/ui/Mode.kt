/*
 * Four module-internal values naming the login, register, verify and reset modes.
 */
package hu.dorretro.ridershare.ui

internal enum class Mode { LOGIN, REGISTER, VERIFY, RESET }
