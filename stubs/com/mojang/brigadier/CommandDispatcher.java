package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Brigadier's CommandDispatcher: parses a line word by word through the registered
 * tree, skipping branches whose requirement the source fails, and runs the command of the node
 * the last word reaches.
 */
public class CommandDispatcher<S> {
    private final List<LiteralArgumentBuilder<S>> roots = new ArrayList<>();

    /** Registers a root command; registering the same literal again replaces it. */
    public LiteralArgumentBuilder<S> register(LiteralArgumentBuilder<S> command) {
        // Registering an existing literal replaces its whole tree in this stub, whereas Brigadier
        // merges the new node's children and command into the node already registered.
        roots.removeIf(root -> root.getLiteral().equals(command.getLiteral()));
        roots.add(command);
        return command;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        String[] words = input.trim().split("\\s+");
        Map<String, Object> parsed = new HashMap<>();
        ArgumentBuilder<S, ?> node = walk(words, words.length, source, parsed);
        if (node.getCommand() == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input.trim());
        return node.getCommand().run(new CommandContext<>(source, parsed));
    }

    /** Completions for the last word of the input, which may be empty, as a client's tab key asks. */
    public List<String> getCompletionSuggestions(String input, S source) {
        // This takes the raw input and returns a finished list, whereas Brigadier's version takes
        // a parse result and returns the suggestions as a future.
        String[] words = input.stripLeading().split(" +", -1);
        Map<String, Object> parsed = new HashMap<>();
        SuggestionsBuilder builder = new SuggestionsBuilder(words[words.length - 1]);
        try {
            List<? extends ArgumentBuilder<S, ?>> children =
                    words.length == 1 ? roots : walk(words, words.length - 1, source, parsed).getArguments();
            CommandContext<S> context = new CommandContext<>(source, parsed);
            for (ArgumentBuilder<S, ?> child : children) {
                if (child.getRequirement().test(source)) child.listSuggestions(context, builder);
            }
        } catch (CommandSyntaxException e) {
            return List.of();
        }
        return builder.build().getList();
    }

    private ArgumentBuilder<S, ?> walk(String[] words, int count, S source, Map<String, Object> parsed)
            throws CommandSyntaxException {
        List<? extends ArgumentBuilder<S, ?>> children = roots;
        ArgumentBuilder<S, ?> node = null;
        for (int i = 0; i < count; i++) {
            node = match(children, words[i], source, parsed);
            children = node.getArguments();
        }
        return node;
    }

    private ArgumentBuilder<S, ?> match(List<? extends ArgumentBuilder<S, ?>> children, String word, S source,
            Map<String, Object> parsed) throws CommandSyntaxException {
        CommandSyntaxException failure = null;
        for (ArgumentBuilder<S, ?> child : children) {
            if (!child.getRequirement().test(source)) continue;
            try {
                if (child.accept(word, parsed)) return child;
            } catch (CommandSyntaxException e) {
                failure = e;
            }
        }
        throw failure != null ? failure : new CommandSyntaxException("Unknown or incomplete command at '" + word + "'");
    }
}
