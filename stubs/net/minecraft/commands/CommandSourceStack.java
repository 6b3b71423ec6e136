package net.minecraft.commands;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Stand-in for who runs a command: server, player (null for the console), op level, and what it was told. */
public class CommandSourceStack {
    /** One message sent back to the source. */
    public static final class Sent {
        private final String text;
        private final boolean failure;

        Sent(String text, boolean failure) {
            this.text = text;
            this.failure = failure;
        }

        public String getText() {
            return text;
        }

        public boolean isFailure() {
            return failure;
        }
    }

    private final MinecraftServer server;
    private final ServerPlayer player;
    private final int permissionLevel;
    private final List<Sent> sent = new ArrayList<>();

    public CommandSourceStack(MinecraftServer server, ServerPlayer player, int permissionLevel) {
        this.server = server;
        this.player = player;
        this.permissionLevel = permissionLevel;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        sent.add(new Sent(message.get().getString(), false));
    }

    public void sendFailure(Component message) {
        sent.add(new Sent(message.getString(), true));
    }

    /** Everything sent since the last call, which clears it. */
    public List<Sent> takeSent() {
        List<Sent> out = List.copyOf(sent);
        sent.clear();
        return out;
    }
}
