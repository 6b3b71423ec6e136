/*
 * Starts the mod once per JVM in a temporary game folder, registers the host move fixtures and
 * supplies servers, NPCs, Pokémon and engine snapshots. TestWorld is an object, so its init runs
 * on first access. Server touches it, which means any server is created after the mod has started.
 * resetConfig writes a config and reloads it through ConfigManager; each test class calls it after
 * every case so config changes do not leak. The top-level move, monState and snapshot helpers
 * build engine inputs without a server.
 */
package dev.calnerix.cobblemonbetternpc

import com.cobblemon.mod.common.api.moves.Moves
import com.cobblemon.mod.common.entity.npc.NPCClass
import com.cobblemon.mod.common.entity.npc.NPCEntity
import dev.calnerix.cobblemonbetternpc.ai.engine.model.BattleSnapshot
import dev.calnerix.cobblemonbetternpc.ai.engine.model.FieldState
import dev.calnerix.cobblemonbetternpc.ai.engine.model.MonState
import dev.calnerix.cobblemonbetternpc.ai.engine.model.MoveCategory
import dev.calnerix.cobblemonbetternpc.ai.engine.model.MoveInfo
import dev.calnerix.cobblemonbetternpc.ai.engine.model.SideState
import dev.calnerix.cobblemonbetternpc.ai.engine.model.StatBlock
import dev.calnerix.cobblemonbetternpc.ai.engine.model.TargetKind
import dev.calnerix.cobblemonbetternpc.ai.engine.model.TypeId
import dev.calnerix.cobblemonbetternpc.config.BetterNpcConfig
import dev.calnerix.cobblemonbetternpc.config.ConfigManager
import dev.calnerix.cobblemonbetternpc.neoforge.CobblemonBetterNpcNeoForge
import host.MOVES
import host.mon
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.serialization.json.Json
import net.minecraft.commands.CommandSourceStack
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.phys.Vec3
import net.neoforged.fml.ModContainer
import net.neoforged.fml.loading.FMLPaths
import net.neoforged.neoforge.common.NeoForge
import net.neoforged.neoforge.event.RegisterCommandsEvent

/** The mod started once per test run, as the example host starts it, in a temporary game folder. */
object TestWorld {
    val gameDir: Path = Files.createTempDirectory("betternpc")
    /**
     * The config path the mod uses under the game folder. resetConfig and writeConfig overwrite
     * this file.
     */
    val configFile: Path = gameDir.resolve("config/cobblemon-better-npc/config.json")

    init {
        // The game folder is set before the mod starts, so the mod's config lands in the temporary
        // folder.
        FMLPaths.setGameDir(gameDir)
        CobblemonBetterNpcNeoForge(ModContainer(CobblemonBetterNpc.MOD_ID, "1.0.0"))
        // Registers every host move fixture before any battle uses it.
        MOVES.values.forEach(Moves::register)
        resetConfig()
    }

    /**
     * Writes the default config with no mistakes and the largest deadline, so no decision depends
     * on chance or timing, after [edit], and reloads it.
     */
    fun resetConfig(edit: (BetterNpcConfig) -> BetterNpcConfig = { it }): List<String> {
        // Every default tier gets epsilon 0.0 and deadlineMs 100. edit runs on top of this, so it
        // can still change any field, including these.
        val deterministic = BetterNpcConfig(tiers = BetterNpcConfig.defaultTiers().mapValues { it.value.copy(epsilon = 0.0, deadlineMs = 100) })
        return writeConfig(Json.encodeToString(BetterNpcConfig.serializer(), edit(deterministic)))
    }

    /**
     * The text is written unchecked, so broken JSON can be used to test reload errors. The return
     * value is ConfigManager.reload's issue list.
     */
    fun writeConfig(text: String): List<String> {
        Files.writeString(configFile, text)
        return ConfigManager.reload()
    }

    /** A server whose commands the mod registered, with an op player at the origin looking along +z. */
    class Server(saved: MinecraftServer? = null) {
        /**
         * Reading TestWorld forces the mod to start before this server exists.
         */
        private val mod = TestWorld // the mod starts before the first server does
        /**
         * With saved, the new server starts from the old one's saved data, which mimics a restart.
         * Otherwise it starts empty.
         */
        val server = MinecraftServer(saved?.saveAll() ?: emptyMap())
        val level = server.overworld()
        val player = level.addEntity(ServerPlayer(level, "Player", Vec3(0.0, 64.0, 0.0)))
        /**
         * Permission level 2 reaches the op-only command branches.
         */
        val op = CommandSourceStack(server, player, 2)

        init {
            // Each server has its own dispatcher, so the commands are registered again for every
            // server.
            NeoForge.EVENT_BUS.post(RegisterCommandsEvent(server.commands.dispatcher))
            player.lookAt(Vec3(0.0, 65.62, 10.0))
        }

        /**
         * The default position lies on the player's view ray, five blocks ahead. skill null leaves
         * the NPC without its own skill, so the class skill is used.
         */
        fun npc(name: String, classSkill: Int = 2, skill: Int? = null, at: Vec3 = Vec3(0.0, 64.0, 5.0), classId: String = "trainer") =
            level.addEntity(NPCEntity(level, name, at, NPCClass(ResourceLocation("cobblemon", classId), classSkill), skill))

        /** Runs a command line; returns what was sent back, failures and syntax errors marked `!!`. */
        fun run(line: String, source: CommandSourceStack = op): List<String> {
            // runCatching keeps dispatcher exceptions, such as unknown commands, from ending the
            // test.
            val error = runCatching { server.commands.dispatcher.execute(line, source) }.exceptionOrNull()
            // Sent messages come first, then the exception message if there was one, both marked
            // "!!" on failure.
            return source.takeSent().map { (if (it.isFailure) "!! " else "") + it.text } + listOfNotNull(error?.let { "!! ${it.message}" })
        }
    }

    // The Pokémon the tests battle with, level 50, stats hp/atk/def/spa/spd/spe.
    fun pikachu() = mon("pikachu", "electric", listOf(35, 55, 40, 50, 50, 90), 60f, "thunderbolt", "quickattack")
    fun squirtle() = mon("squirtle", "water", listOf(44, 48, 65, 50, 64, 43), 90f, "surf", "icebeam")
    fun charmander() = mon("charmander", "fire", listOf(39, 52, 43, 60, 50, 65), 85f, "flamethrower", "quickattack")
    fun geodude() = mon("geodude", "rock/ground", listOf(40, 80, 100, 30, 30, 20), 200f, "rockslide", "earthquake")
    fun gyarados() = mon("gyarados", "water/flying", listOf(95, 125, 79, 60, 100, 81), 2350f, "surf", "icebeam")
    fun dugtrio() = mon("dugtrio", "ground", listOf(35, 100, 50, 50, 70, 120), 333f, "earthquake", "rockslide")
}

/** Engine-level fixtures: plain mons and snapshots without a live battle. */
fun move(id: String, type: TypeId?, power: Int, category: MoveCategory = MoveCategory.PHYSICAL, priority: Int = 0, accuracy: Double = 1.0) =
    MoveInfo(id, type, category, power, accuracy, false, priority, 10, false, TargetKind.NORMAL, 1.0, emptySet())

/**
 * The uuid is also passed as the second argument. Every stat but hp equals stat, and current hp
 * equals max hp, so the mon starts at full health at level 50.
 */
fun monState(
    uuid: String,
    vararg types: TypeId,
    stat: Int = 100,
    hp: Int = 100,
    moves: List<MoveInfo> = emptyList(),
    partyIndex: Int = 0,
) = MonState(uuid, uuid, types.toList(), 50, StatBlock(hp, stat, stat, stat, stat, stat), hp, hp, moves = moves, partyIndex = partyIndex)

/**
 * My side holds one active plus the bench. The foe has no bench and, when theirs is null, no
 * active. The moves offered are mine.moves.
 */
fun snapshot(mine: MonState, bench: List<MonState>, theirs: MonState?, forceSwitch: Boolean = false, turn: Int = 5) = BattleSnapshot(
    turn, 1, FieldState(), SideState(listOf(mine), bench), SideState(listOfNotNull(theirs), emptyList()),
    0, mine.moves, forceSwitch, false,
)
