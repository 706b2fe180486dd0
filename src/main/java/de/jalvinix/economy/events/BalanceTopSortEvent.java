package de.jalvinix.economy.events;

import java.util.Set;
import java.util.UUID;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Event carrying a set of player UUIDs to exclude from the balance top.
 *
 * Listeners can add UUIDs to {@link #getExcludedPlayers()} to exclude players
 * from the balance top, or remove them again to include them.
 *
 * <pre>
 * -- Exclude a player from baltop --
 * event.getExcludedPlayers().add(ownerUuid);
 *
 * -- Re-include a previously excluded player --
 * event.getExcludedPlayers().remove(uuid);
 * </pre>
 */
public class BalanceTopSortEvent extends Event implements Cancellable {

    /**
     * Bukkit finds handlers through the static getHandlerList, and getHandlers must return that
     * same list.
     */
    private static final HandlerList HANDLER_LIST = new HandlerList();

    private final Set<UUID> excludedPlayers;
    private boolean cancelled;

    public BalanceTopSortEvent(Set<UUID> excludedPlayers) {
        // The caller's set is kept, not copied, so whatever listeners add or remove is visible in
        // that same set after the event has been called.
        this.excludedPlayers = excludedPlayers;
        this.cancelled = false;
    }

    /**
     * Set of player UUIDs to be excluded from the baltop ranking.
     *
     * @return the exclusion set
     */
    public Set<UUID> getExcludedPlayers() {
        return excludedPlayers;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLER_LIST;
    }

    public static HandlerList getHandlerList() {
        return HANDLER_LIST;
    }
}
