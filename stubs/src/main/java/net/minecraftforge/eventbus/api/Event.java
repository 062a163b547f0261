package net.minecraftforge.eventbus.api;

/** Stand-in for Forge's event base class: the cancel flag that post returns. */
public class Event {
    private boolean canceled;

    public boolean isCanceled() { return canceled; }

    public void setCanceled(boolean cancel) { canceled = cancel; }
}
