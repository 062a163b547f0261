package com.mojang.brigadier.context;

/** Stand-in for brigadier's command context: who runs the command. */
public class CommandContextBuilder<S> {
    private final S source;

    public CommandContextBuilder(S source) {
        this.source = source;
    }

    public S getSource() {
        return source;
    }
}
