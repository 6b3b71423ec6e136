/*
 * Turns a battle move, or a raw id with remaining PP and disabled state, into the engine's
 * MoveInfo. The id is normalized first and then looked up in Cobblemon's Moves registry. A found
 * template supplies category, type, power, accuracy, priority and target, while hit count and
 * flags come from the hard-coded name sets below, matched against the normalized id. Because
 * matching uses the normalized form, any new set entry must be lowercase letters and digits only,
 * or it will never match. The object keeps no mutable state.
 */
package dev.calnerix.cobblemonbetternpc.ai.adapter

import com.cobblemon.mod.common.api.moves.Moves
import com.cobblemon.mod.common.battles.InBattleMove
import dev.calnerix.cobblemonbetternpc.ai.engine.model.MoveCategory
import dev.calnerix.cobblemonbetternpc.ai.engine.model.MoveFlag
import dev.calnerix.cobblemonbetternpc.ai.engine.model.MoveInfo
import dev.calnerix.cobblemonbetternpc.ai.engine.model.TargetKind
import dev.calnerix.cobblemonbetternpc.ai.engine.model.TypeId

/**
 * Converts Cobblemon move data into [MoveInfo]. Moves unknown to Cobblemon's registry become a
 * zero-power status move that always hits.
 */
object MoveLookup {

    /**
     * Passes the move's id, PP and disabled flag to the string overload, so both entry points
     * share one conversion path.
     */
    fun toMoveInfo(move: InBattleMove): MoveInfo = toMoveInfo(move.id, move.pp, move.disabled)

    fun toMoveInfo(id: String, ppLeft: Int, disabled: Boolean): MoveInfo {
        // The same normalized id is used for the registry lookup, for every name set and as the
        // resulting MoveInfo id.
        val norm = normalizeId(id)
        // Any exception thrown by the registry lookup is turned into null, so a failing lookup and
        // an absent name both take the fallback branch.
        val tmpl = runCatching { Moves.getByName(norm) }.getOrNull()
        if (tmpl == null) {
            // The fallback still carries the caller's PP and disabled values, but type is null and
            // buildFlags is never run, so the flags stay empty.
            return MoveInfo(
                id = norm,
                type = null,
                category = MoveCategory.STATUS,
                basePower = 0,
                accuracy = 1.0,
                bypassAccuracy = true,
                priority = 0,
                ppLeft = ppLeft,
                disabled = disabled,
                targetKind = TargetKind.NORMAL,
                expectedHits = 1.0,
                flags = emptySet(),
            )
        }
        val category = mapCategory(tmpl.damageCategory.name)
        val acc = tmpl.accuracy
        // A negative accuracy means the move never misses.
        val bypassAcc = acc < 0
        // Worked values: accuracy 85 gives 0.85, anything above 100 clamps to 1.0, and -1 gives
        // bypass with 1.0. An accuracy of exactly 0 is not negative, so it yields 0.0 without
        // bypass.
        val accuracy = if (bypassAcc) 1.0 else (acc / 100.0).coerceIn(0.0, 1.0)
        // twoHitMoves is checked first, but the two sets share no names, so the order does not
        // change any result today.
        val expectedHits = when {
            norm in twoHitMoves    -> 2.0
            norm in multiHitMoves  -> 3.167
            else                   -> 1.0
        }
        // toInt drops any fractional part of the template's power. Flags are built from the
        // normalized id and from the category mapped above, not from the raw template.
        return MoveInfo(
            id = norm,
            type = TypeId.fromName(tmpl.elementalType.name),
            category = category,
            basePower = tmpl.power.toInt(),
            accuracy = accuracy,
            bypassAccuracy = bypassAcc,
            priority = tmpl.priority,
            ppLeft = ppLeft,
            disabled = disabled,
            targetKind = mapTarget(tmpl.target.name),
            expectedHits = expectedHits,
            flags = buildFlags(norm, category, expectedHits),
        )
    }

    /**
     * Lowercases the id and strips every non-alphanumeric character, so "U-Turn" becomes "uturn"
     * and "Double Edge" becomes "doubleedge".
     */
    private fun normalizeId(id: String): String =
        id.lowercase().filter { it.isLetterOrDigit() }

    // Name-based move lists used for hit counts and flags.
    private val twoHitMoves = setOf(
        "doublehit", "dualchop", "dualwingbeat", "geargrind", "twineedle", "bonemerang",
        "doublekick", "tachyoncutter", "dragondarts", "doubleironbash",
    )
    /**
     * A name may sit in several sets and then gains every matching flag. For example, cometpunch
     * gets PUNCH and MULTI_HIT, and partingshot gets SOUND and PIVOT.
     */
    private val multiHitMoves = setOf(
        "bulletseed", "rockblast", "iciclespear", "pinmissile", "scaleshot",
        "furyswipes", "furyattack", "armthrust", "barrage", "cometpunch",
        "doubleslap", "spikecannon", "tailslap", "bonerush",
    )
    private val punchMoves = setOf(
        "firepunch", "icepunch", "thunderpunch", "machpunch", "bulletpunch",
        "drainpunch", "megapunch", "cometpunch", "dizzypunch", "focuspunch",
        "poweruppunch", "shadowpunch", "skyuppercut", "dynamicpunch",
        "hammerarm", "icehammer", "meteormash", "plasmafists", "doubleironbash",
        "surgingstrikes", "wickedblow", "ragefist", "jetpunch",
    )
    private val biteMoves = setOf(
        "bite", "crunch", "firefang", "icefang", "thunderfang", "poisonfang",
        "psychicfangs", "hyperfang", "jawlock", "fishiousrend",
    )
    private val sliceMoves = setOf(
        "slash", "nightslash", "leafblade", "psychocut", "xscissor",
        "sacredsword", "solarblade", "aircutter", "airslash", "furycutter",
        "razorshell", "ceaselessedge", "stoneaxe", "bitterblade",
        "kowtowcleave", "aquacutter",
    )
    private val soundMoves = setOf(
        "boomburst", "hypervoice", "bugbuzz", "overdrive", "snarl", "disarmingvoice",
        "echoedvoice", "uproar", "round", "chatter", "clangingscales", "alluringvoice",
        "torchsong", "psychicnoise", "relicsong", "sparklingaria", "eeriespell",
        "roar", "sing", "grasswhistle", "supersonic", "screech", "metalsound",
        "partingshot", "snore", "perishsong",
    )
    private val pivotMoves = setOf(
        "uturn", "voltswitch", "flipturn", "partingshot", "batonpass", "teleport",
        "shedtail", "chillyreception",
    )
    private val recoilMoves = setOf(
        "bravebird", "flareblitz", "doubleedge", "headsmash", "takedown", "submission",
        "woodhammer", "wavecrash", "wildcharge", "volttackle", "headcharge", "lightofruin",
    )
    private val rechargeMoves = setOf(
        "hyperbeam", "gigaimpact", "frenzyplant", "blastburn", "hydrocannon",
        "roaroftime", "meteorassault", "eternabeam", "prismaticlaser",
    )
    /**
     * explosion and selfdestruct also appear in nonContactPhysical, so they get SELF_KO without
     * CONTACT.
     */
    private val selfKoMoves = setOf(
        "explosion", "selfdestruct", "mistyexplosion", "finalgambit", "memento", "healingwish", "lunardance",
    )
    /** Physical moves that do NOT make contact. */
    private val nonContactPhysical = setOf(
        "earthquake", "magnitude", "bulldoze", "fissure", "stoneedge",
        "rockslide", "rockblast", "rockthrow", "rocktomb", "rockwrecker",
        "smackdown", "boneclub", "bonemerang", "bonerush",
        "bulletseed", "seedbomb", "razorleaf", "petalblizzard", "leafage",
        "iciclespear", "iciclecrash", "iceshard", "glaciallance",
        "mountaingale", "freezeshock",
        "pinmissile", "poisonsting", "barbbarrage", "gunkshot", "dragondarts", "scaleshot",
        "payday", "explosion", "selfdestruct", "eggbomb", "spikecannon", "twineedle",
        "magnetbomb", "present", "sandtomb", "attackorder",
        "skyattack", "metalburst",
        "fling", "naturalgift", "poltergeist", "shadowbone", "spiritshackle",
        "thousandarrows", "thousandwaves", "precipiceblades", "diamondstorm",
        "landswrath", "pyroball", "aurawheel", "sacredfire", "saltcure",
    )
    /** Special moves that DO make contact. */
    private val specialContact = setOf(
        "grassknot", "drainingkiss", "infestation",
    )

    /**
     * The match ignores case, and any name other than physical or special, including unexpected
     * ones, becomes STATUS.
     */
    private fun mapCategory(name: String): MoveCategory = when (name.lowercase()) {
        "physical" -> MoveCategory.PHYSICAL
        "special" -> MoveCategory.SPECIAL
        else -> MoveCategory.STATUS
    }

    /**
     * The match is case-sensitive on the camelCase target names, and unknown names fall back to
     * NORMAL. Ally-side and foe-side targets both collapse to SIDE, while adjacentAlly and allies
     * both map to ALLY.
     */
    private fun mapTarget(name: String): TargetKind = when (name) {
        "adjacentAllyOrSelf", "self" -> TargetKind.SELF
        "allyTeam", "allySide" -> TargetKind.SIDE
        "foeSide" -> TargetKind.SIDE
        "allAdjacent" -> TargetKind.ALL_ADJACENT
        "allAdjacentFoes" -> TargetKind.ALL_ADJACENT_FOES
        "adjacentAlly" -> TargetKind.ALLY
        "all" -> TargetKind.FIELD
        "any" -> TargetKind.ANY
        "allies" -> TargetKind.ALLY
        else -> TargetKind.NORMAL
    }

    /**
     * Builds the move's flags. Physical moves make contact unless listed in [nonContactPhysical];
     * special moves make contact only if listed in [specialContact]; status moves never do.
     */
    private fun buildFlags(id: String, category: MoveCategory, expectedHits: Double): Set<MoveFlag> {
        val out = mutableSetOf<MoveFlag>()

        // The when is an exhaustive expression over the enum, so adding a MoveCategory constant
        // will fail to compile here until it is handled.
        val makesContact = when (category) {
            MoveCategory.PHYSICAL -> id !in nonContactPhysical
            MoveCategory.SPECIAL  -> id in specialContact
            MoveCategory.STATUS   -> false
        }
        if (makesContact) out.add(MoveFlag.CONTACT)
        if (id in soundMoves)  out.add(MoveFlag.SOUND)
        if (id in punchMoves)  out.add(MoveFlag.PUNCH)
        if (id in biteMoves)   out.add(MoveFlag.BITE)
        if (id in sliceMoves)  out.add(MoveFlag.SLICE)
        if (id in pivotMoves)    out.add(MoveFlag.PIVOT)
        if (id in recoilMoves)   out.add(MoveFlag.RECOIL)
        if (id in rechargeMoves) out.add(MoveFlag.RECHARGE)
        if (id in selfKoMoves)   out.add(MoveFlag.SELF_KO)
        // Only names in twoHitMoves or multiHitMoves get this flag. For example, bulletseed has
        // 3.167 expected hits and so gets MULTI_HIT, but it is physical and listed in
        // nonContactPhysical, so it gets no CONTACT.
        if (expectedHits > 1.0)  out.add(MoveFlag.MULTI_HIT)

        return out
    }
}
