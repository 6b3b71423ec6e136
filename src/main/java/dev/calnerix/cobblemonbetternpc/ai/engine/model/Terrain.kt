/*
 * Field terrain states, with NONE meaning no terrain is active.
 */
package dev.calnerix.cobblemonbetternpc.ai.engine.model

enum class Terrain { NONE, ELECTRIC, GRASSY, MISTY, PSYCHIC }
