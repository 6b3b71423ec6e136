/*
 * The weather states the engine models, with NONE for clear.
 */
package dev.calnerix.cobblemonbetternpc.ai.engine.model

enum class Weather { NONE, RAIN, SUN, SAND, SNOW }
