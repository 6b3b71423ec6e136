/*
 * Turns a JSON file on disk into the mod's active settings and a map of per-tier AI profiles. A
 * call to load stores the file path, writes a default file when none exists, then hands off to
 * reload. reload parses the file, rebuilds the profiles on top of the built-in presets and then
 * checks tier references. Every problem goes into one string list that is both logged and
 * returned. Only a parse failure stops the update, and it leaves the previous values in place.
 */
package dev.calnerix.cobblemonbetternpc.config

import dev.calnerix.cobblemonbetternpc.CobblemonBetterNpc
import dev.calnerix.cobblemonbetternpc.ai.engine.profile.EstimationLevel
import dev.calnerix.cobblemonbetternpc.ai.engine.profile.SendInPolicy
import dev.calnerix.cobblemonbetternpc.ai.engine.profile.SwitchPolicy
import dev.calnerix.cobblemonbetternpc.ai.engine.profile.TierProfile
import dev.calnerix.cobblemonbetternpc.ai.engine.profile.Tiers
import dev.calnerix.cobblemonbetternpc.tier.Tier
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.serialization.json.Json

/**
 * Loads `cobblemon-better-npc/config.json` (written with defaults on first run) and
 * exposes per-tier [TierProfile]s. Loading is lenient: bad enum values or a bad
 * `defaultTier` only add entries to the reload error list and fall back to tier presets.
 *
 * Writers ([load]/[reload]) publish snapshot values ([current], [profiles]) via `@Volatile`.
 */
object ConfigManager {

    private const val DIR_NAME = "cobblemon-better-npc"
    private const val FILE_NAME = "config.json"
    /**
     * Upper bound for a tier's deadlineMs; larger values are clamped down with an error entry,
     * e.g. 250 becomes 100.
     */
    private const val MAX_DEADLINE_MS = 100L

    /**
     * ignoreUnknownKeys lets a file with extra keys still parse, and encodeDefaults makes the
     * first-run file list every field with its default.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        prettyPrint = true
        encodeDefaults = true
    }

    /** Last successfully loaded config (defaults until [load] runs). */
    @Volatile
    var current: BetterNpcConfig = BetterNpcConfig()
        private set

    /** Resolved per-tier profiles snapshot. */
    @Volatile
    var profiles: Map<Tier, TierProfile> = defaultProfiles()
        private set

    /**
     * Set by load and read by reload; reload only reports an error until load has run.
     */
    @Volatile
    private var configFile: Path? = null

    /** Reads the config file from [configDir], writing a default one if absent, then [reload]s. */
    fun load(configDir: Path) {
        val dir = configDir.resolve(DIR_NAME)
        val file = dir.resolve(FILE_NAME)
        // Stored before the default write, so reload still targets this file even if that write
        // fails.
        configFile = file
        if (!Files.exists(file)) {
            runCatching {
                Files.createDirectories(dir)
                Files.writeString(file, json.encodeToString(BetterNpcConfig.serializer(), BetterNpcConfig()))
            }.onFailure { CobblemonBetterNpc.LOGGER.error("Could not write default config to {}", file, it) }
        }
        reload()
    }

    /** Re-reads and re-resolves the config; returns the human-readable error list (empty = clean). */
    fun reload(): List<String> {
        val file = configFile ?: return listOf("config path not initialized")
        val errors = mutableListOf<String>()
        val loaded = runCatching {
            json.decodeFromString(BetterNpcConfig.serializer(), Files.readString(file))
        }.getOrElse {
            errors += "config.json: parse failed (${it.message}); keeping previous values"
            CobblemonBetterNpc.LOGGER.error("config.json: parse failed; keeping previous values", it)
            // Returning here skips the assignments below, so an unparsable file never replaces a
            // working configuration.
            return errors
        }
        current = loaded
        // current is written before profiles, so a reader between the two writes can see the new
        // config alongside the old profiles.
        profiles = buildProfiles(loaded, errors)
        // These checks only add messages; they change neither loaded nor the profiles already
        // built.
        validateReferences(loaded, errors)
        errors.forEach { CobblemonBetterNpc.LOGGER.error("config.json: {}", it) }
        CobblemonBetterNpc.LOGGER.info("Config loaded ({} tier profiles)", profiles.size)
        return errors
    }

    /** Tier-name lookup; returns null (and records an [errors] entry) when invalid. */
    fun resolveTierName(raw: String, context: String, errors: MutableList<String>?): Tier? =
        Tier.parse(raw).also { if (it == null) errors?.add("$context = '$raw' is not a tier (expected BEGINNER|INTERMEDIATE|ADVANCED|COMPETITIVE|VANILLA); entry ignored") }

    private fun buildProfiles(config: BetterNpcConfig, errors: MutableList<String>): Map<Tier, TierProfile> {
        // Starting from the presets keeps the built-in profile for every tier absent from the
        // file; if two keys parse to the same tier, the one iterated later wins.
        val result = defaultProfiles().toMutableMap()
        for ((name, tierCfg) in config.tiers) {
            val tier = resolveTierName(name, "tiers['$name']", errors) ?: continue
            if (tier == Tier.VANILLA) {
                errors += "tiers['$name']: VANILLA is not configurable; entry ignored"
                continue
            }
            result[tier] = tierCfg.toProfile(tier, errors)
        }
        return result
    }

    private fun TierProfileConfig.toProfile(tier: Tier, errors: MutableList<String>): TierProfile {
        // Used only for the enum fallbacks; a tier name with no preset falls back to the
        // INTERMEDIATE values.
        val preset = Tiers.preset(tier.name) ?: Tiers.INTERMEDIATE
        // Matches the trimmed raw string case-insensitively against the constant names; with no
        // match it records an error and returns the preset's value.
        fun <T : Enum<T>> enum(raw: String, values: Array<T>, fallback: T, field: String): T =
            values.firstOrNull { it.name.equals(raw.trim(), ignoreCase = true) } ?: fallback.also {
                errors += "tiers['${tier.name}'].$field = '$raw' is invalid (expected ${values.joinToString("|")}); using tier preset value"
            }
        // Out-of-range numbers are clamped and reported, e.g. epsilon 1.5 becomes 1.0 and
        // deadlineMs 0 becomes 1. searchDepth, by contrast, is clamped to 0..2 with no error
        // entry, so 5 silently becomes 2.
        val eps = epsilon.coerceIn(0.0, 1.0)
        if (eps != epsilon) errors += "tiers['${tier.name}'].epsilon = $epsilon clamped to $eps"
        val deadline = deadlineMs.coerceIn(1L, MAX_DEADLINE_MS)
        if (deadline != deadlineMs) errors += "tiers['${tier.name}'].deadlineMs = $deadlineMs clamped to $deadline (choose() blocks the server tick)"
        return TierProfile(
            name = tier.name,
            epsilon = eps,
            badMoveFilter = badMoveFilter,
            useTypeEffectiveness = useTypeEffectiveness,
            koAnalysis = koAnalysis,
            switchPolicy = enum<SwitchPolicy>(switchPolicy, SwitchPolicy.values(), preset.switchPolicy, "switchPolicy"),
            sendInPolicy = enum<SendInPolicy>(sendInPolicy, SendInPolicy.values(), preset.sendInPolicy, "sendInPolicy"),
            searchDepth = searchDepth.coerceIn(0, 2),
            deadlineMs = deadline,
            acePreservation = acePreservation,
            statEstimation = enum<EstimationLevel>(statEstimation, EstimationLevel.values(), preset.statEstimation, "statEstimation"),
            omniscient = omniscient,
            pivotAwareness = pivotAwareness,
        )
    }

    private fun validateReferences(config: BetterNpcConfig, errors: MutableList<String>) {
        val mode = config.doublesMode.trim()
        if (!mode.equals("ENGINE", ignoreCase = true) && !mode.equals("VANILLA", ignoreCase = true)) {
            errors += "doublesMode = '${config.doublesMode}' is invalid (expected ENGINE|VANILLA); doubles battles use vanilla AI"
        }
        resolveTierName(config.defaultTier, "defaultTier", errors)
        for ((classId, tierName) in config.classTiers) {
            resolveTierName(tierName, "classTiers['$classId']", errors)
        }
        for ((skill, tierName) in config.skillMapping.bySkill) {
            // A non-numeric key is reported, but its tier name is still checked, so both problems
            // show up in one reload.
            if (skill.toIntOrNull() == null) errors += "skillMapping.bySkill key '$skill' is not a number; entry ignored"
            resolveTierName(tierName, "skillMapping.bySkill['$skill']", errors)
        }
    }

    /**
     * VANILLA has no entry, matching buildProfiles, which refuses to configure it.
     */
    private fun defaultProfiles(): Map<Tier, TierProfile> = mapOf(
        Tier.BEGINNER to Tiers.BEGINNER,
        Tier.INTERMEDIATE to Tiers.INTERMEDIATE,
        Tier.ADVANCED to Tiers.ADVANCED,
        Tier.COMPETITIVE to Tiers.COMPETITIVE,
    )
}
