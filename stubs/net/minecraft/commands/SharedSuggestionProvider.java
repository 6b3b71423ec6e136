package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

/** Stand-in for Minecraft's suggestion helper: offers the candidates that start with what was typed. */
public final class SharedSuggestionProvider {
    private SharedSuggestionProvider() {
    }

    /**
     * Only prefixes match here; Minecraft also matches text following an underscore within a
     * candidate.
     */
    public static CompletableFuture<Suggestions> suggest(Iterable<String> candidates, SuggestionsBuilder builder) {
        String typed = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (String candidate : candidates) {
            if (candidate.toLowerCase(Locale.ROOT).startsWith(typed)) builder.suggest(candidate);
        }
        return builder.buildFuture();
    }
}
