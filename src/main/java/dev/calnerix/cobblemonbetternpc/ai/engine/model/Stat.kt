/*
 * Names the six stats that StatBlock.get maps to its fields.
 */
package dev.calnerix.cobblemonbetternpc.ai.engine.model

enum class Stat { HP, ATK, DEF, SPA, SPD, SPE }
