/*
 * Bundles field weather, terrain, trick room and gravity; all default off.
 */
package dev.calnerix.cobblemonbetternpc.ai.engine.model

data class FieldState(
    val weather: Weather = Weather.NONE,
    val terrain: Terrain = Terrain.NONE,
    val trickRoom: Boolean = false,
    val gravity: Boolean = false
)
