/*
 * Major status conditions, with NONE standing for an unafflicted mon.
 */
package dev.calnerix.cobblemonbetternpc.ai.engine.model

enum class StatusCondition { NONE, BURN, PARALYSIS, POISON, TOXIC, SLEEP, FREEZE }
