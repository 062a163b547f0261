package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContextBuilder;

/** Stand-in for brigadier's parsed command. */
public class ParseResults<S> {
    private final CommandContextBuilder<S> context;

    /**
     * Context only; no reader or exceptions.
     */
    public ParseResults(CommandContextBuilder<S> context) {
        this.context = context;
    }

    public CommandContextBuilder<S> getContext() {
        return context;
    }
}
