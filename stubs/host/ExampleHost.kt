// Example host: stands in for the mod loader and a game server, so the mod can be started and
// used from a console. It does the host's part only; every decision and answer is the mod's.
package host

import com.cobblemon.mod.common.api.battles.model.BattleFormat
import com.cobblemon.mod.common.api.battles.model.BattleType
import com.cobblemon.mod.common.api.battles.model.PokemonBattle
import com.cobblemon.mod.common.api.battles.model.actor.AIBattleActor
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor
import com.cobblemon.mod.common.api.events.CobblemonEvents
import com.cobblemon.mod.common.api.events.battles.BattleStartedEvent
import com.cobblemon.mod.common.api.moves.DamageCategory
import com.cobblemon.mod.common.api.moves.MoveTarget
import com.cobblemon.mod.common.api.moves.MoveTemplate
import com.cobblemon.mod.common.api.moves.Moves
import com.cobblemon.mod.common.api.pokemon.stats.Stats
import com.cobblemon.mod.common.battles.BattleSide
import com.cobblemon.mod.common.battles.ShowdownActionResponse
import com.cobblemon.mod.common.battles.SwitchActionResponse
import com.cobblemon.mod.common.entity.npc.NPCBattleActor
import com.cobblemon.mod.common.entity.npc.NPCClass
import com.cobblemon.mod.common.entity.npc.NPCEntity
import com.cobblemon.mod.common.pokemon.ElementalType
import com.cobblemon.mod.common.pokemon.Pokemon
import com.cobblemon.mod.common.pokemon.Species
import com.mojang.brigadier.exceptions.CommandSyntaxException
import dev.calnerix.cobblemonbetternpc.neoforge.CobblemonBetterNpcNeoForge
import java.nio.file.Path
import net.minecraft.commands.CommandSourceStack
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.entity.Entity
import net.minecraft.world.phys.Vec3
import net.neoforged.fml.ModContainer
import net.neoforged.fml.common.Mod
import net.neoforged.fml.loading.FMLPaths
import net.neoforged.neoforge.common.NeoForge
import net.neoforged.neoforge.event.RegisterCommandsEvent
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent

/** Usage: `[game folder]` (default `run`); console lines are read from standard input. */
fun main(args: Array<String>) {
    FMLPaths.setGameDir(Path.of(args.firstOrNull() ?: "run"))
    val server = MinecraftServer(emptyMap())
    CobblemonBetterNpcNeoForge(modContainer(CobblemonBetterNpcNeoForge::class.java))
    // The event is posted once, before any console line runs, whereas NeoForge posts
    // RegisterCommandsEvent when the server starts and again on each reload.
    NeoForge.EVENT_BUS.post(RegisterCommandsEvent(server.commands.dispatcher))
    MOVES.values.forEach(Moves::register)

    val level = server.overworld()
    val player = level.addEntity(ServerPlayer(level, "Player", Vec3(0.0, 64.0, 0.0)))
    val ben = level.addEntity(NPCEntity(level, "Ben", Vec3(0.0, 64.0, 5.0), NPCClass(ResourceLocation("cobblemon", "youngster"), 1)))
    level.addEntity(NPCEntity(level, "Mia", Vec3(6.0, 64.0, 0.0), NPCClass(ResourceLocation("cobblemon", "veteran"), 5)))
    player.lookAt(ben.position().add(Vec3(0.0, 1.0, 0.0)))
    val source = CommandSourceStack(server, player, 4)

    // Only leading blanks are dropped: a trailing space asks `complete` for the next word.
    generateSequence(::readLine).map { it.trimStart().removePrefix("/") }.filter { it.isNotBlank() }.forEach { line ->
        println("> $line")
        val (word, rest) = line.split(" ", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
        when (word) {
            "battle", "remove" -> {
                val npc = level.allEntities.filterIsInstance<NPCEntity>().firstOrNull { it.name.string.equals(rest.substringBefore(" "), true) }
                when {
                    npc == null -> println("!! no NPC named '${rest.substringBefore(" ")}'")
                    word == "battle" -> battle(player, npc, doubles = rest.endsWith(" doubles"))
                    else -> {
                        npc.remove(Entity.RemovalReason.DISCARDED)
                        // NeoForge posts EntityLeaveLevelEvent itself when a removed entity leaves
                        // its level, so this host posts it by hand right after removing the NPC,
                        // so that the mod's listeners see the removal.
                        NeoForge.EVENT_BUS.post(EntityLeaveLevelEvent(npc, level))
                        println("${npc.name.string} removed")
                    }
                }
            }
            "complete" -> println(server.commands.dispatcher.getCompletionSuggestions(rest, source).joinToString(" "))
            else -> runCommand(server, source, line)
        }
    }
}

/** The container the loader would make: mod id from `@Mod`, version from the mod's `neoforge.mods.toml`. */
private fun modContainer(modClass: Class<*>): ModContainer {
    val modId = modClass.getAnnotation(Mod::class.java).value
    val toml = modClass.getResource("/META-INF/neoforge.mods.toml")!!.readText()
    // A regex search stands in for the loader's TOML parsing: it takes the first quoted version
    // after the matching modId and before the next table bracket, and keeps a placeholder such as
    // ${file.jarVersion} as written, while the loader replaces it with the jar's version.
    val entry = Regex("""modId\s*=\s*"${Regex.escape(modId)}"[^\[]*?version\s*=\s*"([^"]+)"""").find(toml)
        ?: error("no [[mods]] entry with a version for $modId")
    return ModContainer(modId, entry.groupValues[1])
}

private fun runCommand(server: MinecraftServer, source: CommandSourceStack, line: String) {
    try {
        server.commands.dispatcher.execute(line, source)
    } catch (e: CommandSyntaxException) {
        println("!! ${e.message}")
    }
    source.takeSent().forEach { println((if (it.isFailure) "!! " else "") + it.text) }
}

/** Starts a battle of the player's team against the NPC's, posting BATTLE_STARTED_PRE as the game does. */
internal fun startBattle(npc: NPCEntity, npcTeam: List<Pokemon>, playerTeam: List<Pokemon>, doubles: Boolean = false): NPCBattleActor {
    val npcActor = NPCBattleActor(npc, npcTeam)
    val battle = PokemonBattle(
        BattleFormat(if (doubles) BattleType.DOUBLES else BattleType.SINGLES),
        BattleSide(listOf(BattleActor(playerTeam))),
        BattleSide(listOf(npcActor)),
    )
    CobblemonEvents.BATTLE_STARTED_PRE.post(BattleStartedEvent.Pre(battle))
    return npcActor
}

/** Starts a battle with the NPC, then asks its AI for a normal turn and for a send-in after a faint. */
private fun battle(player: ServerPlayer, npc: NPCEntity, doubles: Boolean) {
    val npcActor = startBattle(npc, team(npc.name.string), team(player.name.string), doubles)
    val active = npcActor.activePokemon.first()
    val lead = active.battlePokemon!!.effectedPokemon
    println("${npc.name.string}'s ${lead.species.name} chooses: ${describe(npcActor, npcActor.choose(active, forceSwitch = false))}")
    lead.currentHealth = 0
    println("${lead.species.name} fainted; ${npc.name.string} sends in: ${describe(npcActor, npcActor.choose(active, forceSwitch = true))}")
}

private fun describe(actor: AIBattleActor, response: ShowdownActionResponse): String =
    if (response is SwitchActionResponse) {
        "switch to " + actor.pokemonList.first { it.uuid == response.newPokemonId }.effectedPokemon.species.name
    } else response.toString()

private fun move(name: String, type: String, category: DamageCategory, power: Int, accuracy: Int, target: MoveTarget, priority: Int = 0) =
    name to MoveTemplate(name, ElementalType(type), category, power.toDouble(), accuracy.toDouble(), priority, target, 15)

internal val MOVES = mapOf(
    move("thunderbolt", "electric", DamageCategory.SPECIAL, 90, 100, MoveTarget.normal),
    move("quickattack", "normal", DamageCategory.PHYSICAL, 40, 100, MoveTarget.normal, priority = 1),
    move("surf", "water", DamageCategory.SPECIAL, 90, 100, MoveTarget.allAdjacent),
    move("icebeam", "ice", DamageCategory.SPECIAL, 90, 100, MoveTarget.normal),
    move("flamethrower", "fire", DamageCategory.SPECIAL, 90, 100, MoveTarget.normal),
    move("earthquake", "ground", DamageCategory.PHYSICAL, 100, 100, MoveTarget.allAdjacent),
    move("rockslide", "rock", DamageCategory.PHYSICAL, 75, 90, MoveTarget.allAdjacentFoes),
    move("thunderwave", "electric", DamageCategory.STATUS, 0, 90, MoveTarget.normal),
    move("swordsdance", "normal", DamageCategory.STATUS, 0, -1, MoveTarget.self),
)

internal fun mon(name: String, types: String, stats: List<Int>, weight: Float, vararg moves: String) = Pokemon(
    Species(name, types.split("/").map(::ElementalType), Stats.entries.zip(stats).toMap(), weight),
    level = 50,
    moves = moves.map(MOVES::getValue),
)

/** A fresh team of three, by trainer. */
private fun team(trainer: String): List<Pokemon> = when (trainer) {
    "Ben" -> listOf(
        mon("geodude", "rock/ground", listOf(40, 80, 100, 30, 30, 20), 200f, "rockslide", "earthquake"),
        mon("growlithe", "fire", listOf(55, 70, 45, 70, 50, 60), 190f, "flamethrower", "quickattack"),
        mon("staryu", "water", listOf(30, 45, 55, 70, 55, 85), 345f, "surf", "thunderwave"),
    )
    "Mia" -> listOf(
        mon("gyarados", "water/flying", listOf(95, 125, 79, 60, 100, 81), 2350f, "surf", "icebeam", "swordsdance"),
        mon("magneton", "electric/steel", listOf(50, 60, 95, 120, 70, 70), 600f, "thunderbolt", "thunderwave"),
        mon("dugtrio", "ground", listOf(35, 100, 50, 50, 70, 120), 333f, "earthquake", "rockslide"),
    )
    else -> listOf(
        mon("pikachu", "electric", listOf(35, 55, 40, 50, 50, 90), 60f, "thunderbolt", "quickattack"),
        mon("squirtle", "water", listOf(44, 48, 65, 50, 64, 43), 90f, "surf", "icebeam"),
        mon("charmander", "fire", listOf(39, 52, 43, 60, 50, 65), 85f, "flamethrower", "quickattack"),
    )
}
