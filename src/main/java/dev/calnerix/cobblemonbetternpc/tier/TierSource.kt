/*
 * Names which resolution step produced a tier, from live override to default.
 */
package dev.calnerix.cobblemonbetternpc.tier

enum class TierSource { ENTITY, CLASS, SKILL, DEFAULT }
