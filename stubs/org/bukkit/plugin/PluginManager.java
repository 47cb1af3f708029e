// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/** Plugins by name, and the event bus: @EventHandler methods called by priority. */
public class PluginManager {

    private record Handler(Plugin plugin, Listener listener, Method method, Class<?> type,
                           EventPriority priority, boolean ignoreCancelled, int order) {}

    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final Consumer<String> log;

    public PluginManager(Consumer<String> log) { this.log = log; }

    public void addPlugin(Plugin plugin) { plugins.put(plugin.getName().toLowerCase(), plugin); }

    public Plugin getPlugin(String name) { return plugins.get(name.toLowerCase()); }

    public void registerEvents(Listener listener, Plugin plugin) {
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method m : methods) {
            EventHandler h = m.getAnnotation(EventHandler.class);
            if (h == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            m.setAccessible(true);
            handlers.add(new Handler(plugin, listener, m, m.getParameterTypes()[0], h.priority(), h.ignoreCancelled(), handlers.size()));
        }
        // Bukkit writes no log line when a listener is registered; this stub logs one for each
        // call.
        log.accept("[" + plugin.getName() + "] listener " + listener.getClass().getSimpleName() + " registered");
    }

    public void unregisterAll(Plugin plugin) { handlers.removeIf(h -> h.plugin == plugin); }

    public void callEvent(Event event) {
        List<Handler> list = new ArrayList<>();
        // Matching uses isInstance, so a handler that declares any supertype of the event receives
        // it; Bukkit dispatches through the handler list of the declared event class and rejects a
        // class that lacks getHandlerList.
        for (Handler h : handlers) if (h.type.isInstance(event) && h.plugin.isEnabled()) list.add(h);
        list.sort(Comparator.comparing(Handler::priority).thenComparingInt(Handler::order));
        for (Handler h : list) {
            if (h.ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException e) {
                log.accept("[SEVERE] Could not pass event " + event.getEventName() + " to " + h.plugin.getName() + ": " + e.getCause());
                e.getCause().printStackTrace();
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
