// Stand-in for Brigadier's CommandDispatcher: holds the command tree, parses and runs typed lines, offers completions.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final LiteralArgumentBuilder<S> root = LiteralArgumentBuilder.literal("");

    /** Adds a root command; registering a root of the same name again merges the two trees. */
    public void register(LiteralArgumentBuilder<S> command) {
        // Nothing is returned, unlike Brigadier's register, which returns the built literal node.
        root.then(command);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        if (parse.getException() != null) {
            throw parse.getException();
        }
        if (parse.getCommand() == null) {
            String input = parse.getContext().getInput();
            throw new CommandSyntaxException("Unknown or incomplete command", input, input.length());
        }
        return parse.getCommand().run(parse.getContext());
    }

    /**
     * Walks the tree token by token (input without the leading slash). Nodes whose requires
     * predicate fails for the source are invisible; a matching literal wins over argument siblings.
     */
    public ParseResults<S> parse(String input, S source) {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new LinkedHashMap<>();
        CommandContext<S> context = new CommandContext<>(source, input, arguments);
        ArgumentBuilder<S, ?> node = root;
        ArgumentBuilder<S, ?> parent = root;
        int nodeStart = 0;
        while (true) {
            if (node != root) {
                if (!reader.canRead()) {
                    return new ParseResults<>(context, node.getCommand(), null, parent, nodeStart);
                }
                reader.skip(); // the space that ends the previous token
            }
            int start = reader.getCursor();
            if (!reader.canRead()) {
                return new ParseResults<>(context, node.getCommand(), null, node, start);
            }
            ArgumentBuilder<S, ?> next = null;
            for (ArgumentBuilder<S, ?> child : node.getChildren()) {
                String name = child.getName();
                int end = start + name.length();
                if (child instanceof LiteralArgumentBuilder && child.canUse(source) && input.startsWith(name, start)
                        && (end == input.length() || input.charAt(end) == ' ')) {
                    next = child;
                    reader.setCursor(end);
                    break;
                }
            }
            CommandSyntaxException error = null;
            for (ArgumentBuilder<S, ?> child : node.getChildren()) {
                if (next != null) {
                    break;
                }
                if (child instanceof RequiredArgumentBuilder<?, ?> argument && child.canUse(source)) {
                    reader.setCursor(start);
                    try {
                        Object value = argument.getType().parse(reader);
                        if (reader.canRead() && reader.peek() != ' ') {
                            throw new CommandSyntaxException("Expected a space after the argument, found trailing data", input, reader.getCursor());
                        }
                        arguments.put(argument.getName(), value);
                        next = child;
                    } catch (CommandSyntaxException e) {
                        if (error == null) {
                            error = e;
                        }
                    }
                }
            }
            if (next == null) {
                if (error == null) {
                    error = new CommandSyntaxException(node == root ? "Unknown command" : "Unknown or incomplete command", input, start);
                }
                return new ParseResults<>(context, null, error, node, start);
            }
            parent = node;
            node = next;
            nodeStart = start;
        }
    }

    /**
     * Completions for the token being typed at the end of the parsed line: the visible literals
     * that start with it, plus whatever the visible arguments' suggestion providers offer.
     */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        CommandContext<S> context = parse.getContext();
        String input = context.getInput();
        int start = parse.suggestStart;
        String typed = input.substring(start);
        List<Suggestion> list = new ArrayList<>();
        for (ArgumentBuilder<S, ?> child : parse.suggestParent.getChildren()) {
            if (!child.canUse(context.getSource())) {
                continue;
            }
            if (child instanceof RequiredArgumentBuilder<?, ?> argument) {
                @SuppressWarnings("unchecked") // the child hangs in a tree of this source type
                SuggestionProvider<S> provider = (SuggestionProvider<S>) argument.getSuggestionsProvider();
                // An argument without a provider adds nothing here, whereas Brigadier falls back
                // to the argument type's own suggestions.
                if (provider != null) {
                    try {
                        // Each provider is joined in turn, and the results keep tree order with no
                        // sorting and no removal of duplicates; Brigadier waits on all the futures
                        // together, then sorts and dedupes the merged list.
                        list.addAll(provider.getSuggestions(context, new SuggestionsBuilder(input, start)).join().getList());
                    } catch (CommandSyntaxException ignored) {
                        // a provider that cannot suggest here adds nothing
                    }
                }
            } else if (child.getName().startsWith(typed)) {
                // The literal match is case-sensitive, whereas Brigadier compares the lowercased
                // text.
                list.add(new Suggestion(start, child.getName(), null));
            }
        }
        return CompletableFuture.completedFuture(new Suggestions(list));
    }
}
