// Stand-in for Bukkit's org.bukkit.event.HandlerList: one event's handlers, kept in priority order.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

public class HandlerList {
    private static final List<HandlerList> ALL = new ArrayList<>();

    public record Handler(Listener listener, EventPriority priority, Consumer<Event> executor) {
    }

    private final List<Handler> handlers = new ArrayList<>();

    public HandlerList() {
        ALL.add(this);
    }

    public void register(Handler handler) {
        // Unlike Bukkit, which throws IllegalStateException when the same registered listener is
        // added again, this stub keeps duplicates.
        handlers.add(handler);
        handlers.sort(Comparator.comparing(Handler::priority));
    }

    public void unregister(Listener listener) {
        handlers.removeIf(handler -> handler.listener() == listener);
    }

    public List<Handler> getHandlers() {
        return List.copyOf(handlers);
    }

    public static void unregisterAll() {
        ALL.forEach(list -> list.handlers.clear());
    }
}
