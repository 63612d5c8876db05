/*
 * Lists the four top-level tabs in declaration order: map, tours, POIs and team.
 */
package hu.dorretro.ridershare.ui

internal enum class Tab { MAP, TOURS, POIS, TEAM }
