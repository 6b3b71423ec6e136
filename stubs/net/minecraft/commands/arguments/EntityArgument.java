package net.minecraft.commands.arguments;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.entity.Entity;

/**
 * Stand-in for Minecraft's entity selector argument: {@code @e} (every entity), an entity's UUID,
 * or its name.
 */
public final class EntityArgument implements ArgumentType<EntityArgument.Selector> {
    /** A parsed selector, resolved against the source when the command runs. */
    public static final class Selector {
        private final String text;

        Selector(String text) {
            this.text = text;
        }

        List<Entity> select(CommandSourceStack source) {
            List<Entity> all = source.getServer().overworld().getAllEntities();
            return text.equals("@e") ? all : all.stream().filter(e -> matches(e, text)).toList();
        }

        private static boolean matches(Entity entity, String text) {
            // Any entity matches by name here; in Minecraft a bare name selects only players.
            return entity.getUUID().toString().equalsIgnoreCase(text) || entity.getName().getString().equals(text);
        }
    }

    private EntityArgument() {
    }

    public static EntityArgument entities() {
        return new EntityArgument();
    }

    public static List<Entity> getEntities(CommandContext<CommandSourceStack> context, String name) {
        // An empty list is returned here when nothing matches, whereas Minecraft's getEntities
        // throws.
        return context.getArgument(name, Selector.class).select(context.getSource());
    }

    @Override
    public Selector parse(String word) throws CommandSyntaxException {
        if (word.startsWith("@") && !word.equals("@e")) {
            throw new CommandSyntaxException("Unknown selector type '" + word + "'");
        }
        return new Selector(word);
    }
}
