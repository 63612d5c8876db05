/*
 * States of the dash link, from idle through streaming to error.
 */
package hu.dorretro.ridershare.dash

/**
 * A dashkapcsolat állapota.
 */
enum class LinkState {
    IDLE,

    SEARCHING,

    CONNECTED,

    STREAMING,

    RECONNECTING,

    ERROR,
}
