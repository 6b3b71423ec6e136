/*
 * Mixin accessor onto Cobblemon's AIBattleActor that lets other code read and replace the actor's
 * battleAI field; remap = false makes Mixin use the field name as written, not a mapped name.
 */
package dev.calnerix.cobblemonbetternpc.mixin;

import com.cobblemon.mod.common.api.battles.model.actor.AIBattleActor;
import com.cobblemon.mod.common.api.battles.model.ai.BattleAI;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = AIBattleActor.class, remap = false)
public interface AIBattleActorAccessor {

    @Accessor("battleAI")
    BattleAI betternpc$getBattleAI();

    /**
     * Mutable lets this setter assign battleAI even if the field is declared final.
     */
    @Mutable
    @Accessor("battleAI")
    void betternpc$setBattleAI(BattleAI battleAI);
}
