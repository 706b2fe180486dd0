// Stand-in for the Paper server (stubs/): runs HorizonsEconomy the way Paper would.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Function;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import me.clip.placeholderapi.PlaceholderAPI;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * A console server in a folder: loads the plug-ins of plugins/, keeps the players in players.yml,
 * ticks 20 times a second and runs console lines in order on the main thread.
 *
 * <p>Every message a player or the console receives is printed as {@code [Alice] text} or
 * {@code [CONSOLE] text}, colour codes dropped; loggers print {@code [INFO] [HorizonsEconomy] text}
 * (the server's own: {@code [INFO] [Server] text}; a logged exception adds {@code " (exception)"}).
 * A sound a player hears prints {@code sound: Alice BLOCK_CHEST_OPEN}; a console line that cannot
 * run prints {@code error: what}. The console lines:
 * <pre>
 * &lt;command&gt; [args]             the console runs it; [CONSOLE] Unknown command: x; when onCommand
 *                                returns false, the usage: [CONSOLE] /balance [player]
 * join &lt;name&gt;                   PlayerJoinEvent, then [INFO] [Server] Alice joined the game
 *                                (banned: [INFO] [Server] Alice is banned)
 * quit &lt;name&gt;                   closes the open inventory, PlayerQuitEvent, then [INFO] [Server] Alice left the game
 * op &lt;name&gt;                     [INFO] [Server] Alice is op
 * perm &lt;name&gt; &lt;node&gt;           [INFO] [Server] Alice node=true  (-node denies: node=false)
 * ban &lt;name&gt;                    [INFO] [Server] Alice is banned (an online player leaves)
 * as &lt;name&gt; &lt;command&gt; [args]    the player runs /command: [Alice] No permission: pay / [Alice] Unknown command: x
 * chat &lt;name&gt; &lt;text&gt;            AsyncPlayerChatEvent off the main thread; unless cancelled each online player gets it: [Bob] &lt;Alice&gt; text
 * click &lt;name&gt; &lt;raw slot&gt;       InventoryClickEvent (LEFT, PICKUP_ALL); unless cancelled a top item moves into the player's inventory
 * close &lt;name&gt;                  closes the open inventory (InventoryCloseEvent)
 * use &lt;name&gt;                    PlayerInteractEvent RIGHT_CLICK_AIR with the main-hand item, HAND
 * die &lt;name&gt;                    PlayerDeathEvent, then [INFO] [Server] Alice died
 * inv &lt;name&gt;                    inv: open "Bank" 45   (or: inv: open none), then each non-empty slot:
 *                                inv: top 13 GOLD_INGOT x1 "Name" [lore 1, lore 2]  /  inv: own 0 PAPER x1 ...
 *                                (name and lore only when set)
 * tab &lt;name|console&gt; &lt;command&gt; [args]   tab: [a, b]  (no args or a trailing space: an empty last argument)
 * papi &lt;name&gt; &lt;text&gt;            papi: text with its placeholders replaced
 * vault &lt;method&gt; &lt;name&gt; [amount] getBalance, has, withdrawPlayer, depositPlayer, createPlayerAccount on
 *                                the registered Economy: vault: 90.0 / vault: true /
 *                                vault: SUCCESS amount=10.0 balance=90.0 error=;  vault format &lt;amount&gt;: vault: 10.00 Euro
 * wait &lt;ticks&gt;                  the next line runs that many ticks later
 * stop                           [INFO] [Server] Stopping; players leave, plug-ins are disabled in reverse order
 * </pre>
 */
public final class StandInServer implements Server, PluginManager, ServicesManager {
    private static final Formatter TEXT = new SimpleFormatter();
    private final List<String> output = new ArrayList<>();
    private final File dir;
    private final Set<String> leftOut = new HashSet<>();
    private final Logger logger = newLogger("Server");
    private final Scheduler scheduler = new Scheduler(logger);
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Set<Plugin> tried = new HashSet<>();
    private final List<Plugin> enabled = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();
    private final Map<HandlerList, List<Handler>> handlers = new IdentityHashMap<>();
    private final List<Service> services = new CopyOnWriteArrayList<>();
    private final Map<String, Profile> profiles = new ConcurrentHashMap<>();
    private final List<Profile> online = new CopyOnWriteArrayList<>();
    private boolean stopped;

    private final CommandSender console = new CommandSender() {
        @Override public void sendMessage(String message) { message.lines().forEach(l -> print("[CONSOLE] " + l)); }
        @Override public boolean hasPermission(String node) { return true; }
    };

    private record Handler(Plugin plugin, Listener listener, Method method, EventPriority priority, boolean ignoreCancelled) {}

    private record Service(Class<?> type, Object provider, Plugin plugin, ServicePriority priority) {}

    /** A console line that cannot run. */
    private static final class Input extends RuntimeException {
        Input(String message) {
            super(message);
        }
    }

    /** Vault or PlaceholderAPI, built in; PlaceholderAPI keeps the registered expansions. */
    public final class BuiltIn implements Plugin {
        public final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();
        private final PluginDescriptionFile description;
        private final Logger log;
        private volatile boolean on;

        BuiltIn(String name) {
            // A built-in has a fixed version and no commands or permissions, and enabling it only
            // sets its flag.
            description = new PluginDescriptionFile(Map.of("name", name, "version", "standin", "main", getClass().getName()));
            log = newLogger(name);
        }

        @Override public String getName() { return description.getName(); }
        @Override public PluginDescriptionFile getDescription() { return description; }
        @Override public File getDataFolder() { return new File(dir, "plugins/" + getName()); }
        @Override public Logger getLogger() { return log; }
        @Override public boolean isEnabled() { return on; }
    }

    /**
     * Makes the folder, reads players.yml, writes plugins/bStats/config.yml (disabled) when missing,
     * becomes Bukkit's server and adds the built-in plug-ins not left out. No tick thread.
     */
    public StandInServer(File dir, String... leftOut) {
        this.dir = dir;
        dir.mkdirs();
        for (String name : leftOut) this.leftOut.add(lower(name));
        Bukkit.setServer(this);
        loadPlayers();
        // Paper leaves this file to the bStats library, whose own default is enabled: true;
        // writing it first with enabled: false means a bundled bStats finds metrics switched off.
        File bStats = new File(dir, "plugins/bStats/config.yml");
        if (!bStats.exists()) {
            YamlConfiguration c = new YamlConfiguration();
            c.set("enabled", false);
            c.set("serverUuid", UUID.randomUUID().toString());
            c.set("logFailedRequests", false);
            c.set("logSentData", false);
            c.set("logResponseStatusText", false);
            save(c, bStats);
        }
        for (String name : List.of("Vault", "PlaceholderAPI")) {
            if (!this.leftOut.contains(lower(name))) plugins.put(lower(name), new BuiltIn(name));
        }
    }

    // ---- plug-ins ----

    /** Loads each jar in plugins/ with a class loader of its own. */
    public void loadPlugins() {
        File[] jars = new File(dir, "plugins").listFiles((d, n) -> n.endsWith(".jar"));
        if (jars == null) return;
        Arrays.sort(jars);
        for (File jar : jars) {
            try {
                URLClassLoader cl = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
                URL yml = cl.findResource("plugin.yml");
                if (yml == null) throw new IOException("no plugin.yml");
                try (InputStream in = yml.openStream()) {
                    load(new PluginDescriptionFile(in), cl, cl::findResource);
                }
            } catch (Exception | LinkageError e) {
                logger.log(Level.SEVERE, "Could not load plugins/" + jar.getName(), e);
            }
        }
    }

    /** Loads the plug-in whose plugin.yml and classes the thread's context class loader has. */
    public void loadPluginFromClasspath() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        try (InputStream in = cl.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalStateException("no plugin.yml on the class path");
            load(new PluginDescriptionFile(in), cl, cl::getResource);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void load(PluginDescriptionFile d, ClassLoader cl, Function<String, URL> resources) throws ReflectiveOperationException {
        if (plugins.containsKey(lower(d.getName()))) {
            logger.severe("Could not load " + d.getName() + ": a plug-in of that name is loaded");
            return;
        }
        JavaPlugin p = (JavaPlugin) Class.forName(d.getMain(), true, cl).getDeclaredConstructor().newInstance();
        p.init(this, d, new File(dir, "plugins/" + d.getName()), newLogger(d.getName()), resources);
        plugins.put(lower(d.getName()), p);
        // Only the plain name is registered; Paper also registers each plugin.yml alias and the
        // form prefixed with the plug-in's name, "name:command".
        d.getCommands().forEach((name, c) -> commands.putIfAbsent(lower(name), new PluginCommand(
                String.valueOf(c.getOrDefault("usage", "/<command>")), (String) c.get("permission"), p)));
        // Only each node's default is kept; plugin.yml children, which Paper grants along with
        // their parent node, are not read.
        d.getPermissions().forEach((node, m) -> permissionDefaults.put(node, String.valueOf(m.getOrDefault("default", "op"))));
        logger.info("Loaded " + d.getName() + " v" + d.getVersion());
    }

    /** Enables every loaded plug-in, each after those it depends on. */
    public void enablePlugins() {
        for (Plugin p : List.copyOf(plugins.values())) enable(p);
        logger.info("Done");
    }

    private boolean enable(Plugin p) {
        if (p.isEnabled()) return true;
        if (!tried.add(p)) return false;
        for (String d : p.getDescription().getDepend()) {
            Plugin dep = getPlugin(d);
            if (dep == null || !enable(dep)) {
                // Paper checks hard dependencies while loading and does not load a plug-in whose
                // dependency is missing; here the plug-in stays loaded, so getPlugin still finds
                // it, but it is not enabled.
                logger.severe("Could not enable " + p.getName() + ": missing dependency " + d);
                return false;
            }
        }
        for (String d : p.getDescription().getSoftDepend()) {
            Plugin dep = getPlugin(d);
            if (dep != null) enable(dep);
        }
        logger.info("Enabling " + p.getName() + " v" + p.getDescription().getVersion());
        enabled.add(p);
        try {
            // No PluginEnableEvent is fired, unlike Paper.
            setEnabled(p, true);
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Error enabling " + p.getName(), t);
            disablePlugin(p);
        }
        return p.isEnabled();
    }

    private static void setEnabled(Plugin p, boolean on) {
        if (p instanceof JavaPlugin j) j.setEnabled(on); else ((BuiltIn) p).on = on;
    }

    /** Runs onDisable, then drops the plug-in's tasks, listeners and services. */
    @Override
    public void disablePlugin(Plugin p) {
        if (!p.isEnabled()) return;
        logger.info("Disabling " + p.getName() + " v" + p.getDescription().getVersion());
        try {
            // No PluginDisableEvent is fired, unlike Paper.
            setEnabled(p, false);
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Error disabling " + p.getName(), t);
        }
        enabled.remove(p);
        scheduler.cancelTasks(p);
        synchronized (handlers) {
            handlers.values().forEach(l -> l.removeIf(h -> h.plugin == p));
        }
        services.removeIf(s -> s.plugin == p);
    }

    @Override public Plugin getPlugin(String name) { return plugins.get(lower(name)); }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin p = getPlugin(name);
        return p != null && p.isEnabled();
    }

    @Override public PluginCommand getPluginCommand(String name) { return commands.get(lower(name)); }

    /** The plugin.yml default of a declared permission node, or null. */
    String permissionDefault(String node) { return permissionDefaults.get(node); }

    // ---- events ----

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Paper throws IllegalPluginAccessException here, which is not an IllegalStateException.
        if (!plugin.isEnabled()) throw new IllegalStateException(plugin.getName() + " registered a listener while disabled");
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method m : methods) {
            EventHandler a = m.getAnnotation(EventHandler.class);
            // Annotated methods with the wrong parameters are skipped silently, whereas Paper logs
            // an invalid EventHandler method signature for each one.
            if (a == null || m.isBridge() || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            m.setAccessible(true);
            HandlerList list = handlerList(m.getParameterTypes()[0]);
            synchronized (handlers) {
                List<Handler> hs = handlers.computeIfAbsent(list, k -> new ArrayList<>());
                hs.add(new Handler(plugin, listener, m, a.priority(), a.ignoreCancelled()));
                hs.sort(Comparator.comparing(Handler::priority));
            }
        }
    }

    private static HandlerList handlerList(Class<?> type) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod("getHandlerList");
                m.setAccessible(true);
                return (HandlerList) m.invoke(null);
            } catch (NoSuchMethodException e) {
                // look in the superclass
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException("No static getHandlerList() for " + type.getName());
    }

    @Override
    public void callEvent(Event event) {
        // Nothing checks the thread. Paper throws IllegalStateException when a synchronous event
        // is called off the main thread, or an asynchronous one on it.
        List<Handler> hs;
        synchronized (handlers) {
            hs = List.copyOf(handlers.getOrDefault(event.getHandlers(), List.of()));
        }
        for (Handler h : hs) {
            if (!h.method.getParameterTypes()[0].isInstance(event)
                    || h.ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException e) {
                logger.log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName() + " to " + h.plugin.getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    // ---- services ----

    @Override
    public <T> void register(Class<T> type, T provider, Plugin plugin, ServicePriority priority) {
        // No ServiceRegisterEvent is fired, unlike Paper; unregister likewise fires no
        // ServiceUnregisterEvent.
        services.add(new Service(type, provider, plugin, priority));
    }

    @Override
    public void unregister(Class<?> type, Object provider) {
        services.removeIf(s -> s.type == type && s.provider == provider);
    }

    @Override
    public <T> T load(Class<T> type) {
        return services.stream().filter(s -> s.type == type).max(Comparator.comparing(Service::priority))
                .map(s -> type.cast(s.provider)).orElse(null);
    }

    // ---- server ----

    @Override public PluginManager getPluginManager() { return this; }
    @Override public ServicesManager getServicesManager() { return this; }
    @Override public BukkitScheduler getScheduler() { return scheduler; }
    @Override public Logger getLogger() { return logger; }
    /**
     * Fixed name; Paper returns its own.
     */
    @Override public String getName() { return "StandIn"; }
    /**
     * Fixed string; Paper reports its build and Minecraft version.
     */
    @Override public String getVersion() { return "standin-1.0"; }
    /**
     * Always false here; Paper reads online-mode from server.properties.
     */
    @Override public boolean getOnlineMode() { return false; }
    /**
     * A snapshot copy; Paper returns a live unmodifiable view that changes as players join and
     * leave.
     */
    @Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(online); }

    @Override
    public Player getPlayer(UUID id) {
        for (Profile p : online) if (p.id.equals(id)) return p;
        return null;
    }

    /** Every player that ever joined. */
    @Override
    public OfflinePlayer[] getOfflinePlayers() {
        return profiles.values().stream().filter(p -> p.played).toArray(OfflinePlayer[]::new);
    }

    /** The known player, else one who never played, with the offline-mode UUID. */
    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        // The name is never looked up over the network, which Paper may do in online mode for a
        // player it does not know.
        Profile p = profiles.get(lower(name));
        return p != null ? p : new Profile(this, name, offlineId(name));
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        for (Profile p : profiles.values()) if (p.id.equals(id)) return p;
        return new Profile(this, null, id);
    }

    /** The player of that name who joined before, or null. */
    @Override
    public OfflinePlayer getOfflinePlayerIfCached(String name) {
        Profile p = profiles.get(lower(name));
        return p != null && p.played ? p : null;
    }

    @Override
    public Inventory createInventory(InventoryHolder holder, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) throw new IllegalArgumentException("Inventory size must be 9, 18, ... 54: " + size);
        return new Inv(holder, size, title);
    }

    /** The online player of that name, or null. */
    public Player player(String name) {
        Profile p = profiles.get(lower(name));
        return p != null && p.online ? p : null;
    }

    // ---- output ----

    /** Prints the line without colour codes and records it. */
    void print(String line) {
        StringBuilder b = new StringBuilder(line.length());
        for (int i = 0; i < line.length(); i++) {
            if (line.charAt(i) == '§') i++; else b.append(line.charAt(i));
        }
        synchronized (output) {
            output.add(b.toString());
            System.out.println(b);
        }
    }

    /** Every line printed so far. */
    public List<String> output() {
        synchronized (output) {
            return new ArrayList<>(output);
        }
    }

    private Logger newLogger(String name) {
        Logger l = Logger.getAnonymousLogger();
        l.setUseParentHandlers(false);
        l.addHandler(new java.util.logging.Handler() {
            @Override
            public void publish(LogRecord r) {
                Throwable t = r.getThrown();
                print("[" + r.getLevel().getName() + "] [" + name + "] " + TEXT.formatMessage(r) + (t == null ? "" : " (" + t + ")"));
                if (t != null) t.printStackTrace();
            }

            @Override public void flush() {}
            @Override public void close() {}
        });
        return l;
    }

    // ---- players ----

    static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private static String lower(String s) { return s.toLowerCase(Locale.ROOT); }

    private Profile profile(String name) {
        return profiles.computeIfAbsent(lower(name), k -> new Profile(this, name, offlineId(name)));
    }

    private Profile onlinePlayer(String name) {
        Profile p = profiles.get(lower(name));
        if (p == null || !p.online) throw new Input(name + " is not online");
        return p;
    }

    private void loadPlayers() {
        YamlConfiguration y = YamlConfiguration.loadConfiguration(new File(dir, "players.yml"));
        for (String name : y.getKeys(false)) {
            Profile p = new Profile(this, name, UUID.fromString(y.getString(name + ".uuid")));
            p.played = y.getBoolean(name + ".played", false);
            p.banned = y.getBoolean(name + ".banned", false);
            p.op = y.getBoolean(name + ".op", false);
            for (String n : y.getStringList(name + ".perms")) p.perms.put(n.replaceFirst("^-", ""), !n.startsWith("-"));
            profiles.put(lower(name), p);
        }
    }

    private synchronized void savePlayers() {
        YamlConfiguration y = new YamlConfiguration();
        for (Profile p : profiles.values()) {
            y.set(p.name + ".uuid", p.id.toString());
            y.set(p.name + ".played", p.played);
            y.set(p.name + ".banned", p.banned);
            y.set(p.name + ".op", p.op);
            y.set(p.name + ".perms", p.perms.entrySet().stream().map(e -> (e.getValue() ? "" : "-") + e.getKey()).toList());
        }
        save(y, new File(dir, "players.yml"));
    }

    private void save(YamlConfiguration y, File f) {
        try {
            y.save(f);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save " + f, e);
        }
    }

    private void join(String name) {
        Profile p = profile(name);
        if (p.online) throw new Input(p.name + " is already online");
        if (p.banned) {
            logger.info(p.name + " is banned");
            return;
        }
        p.firstLogin = !p.played;
        p.played = true;
        p.online = true;
        online.add(p);
        savePlayers();
        // Only the join event runs; Paper fires AsyncPlayerPreLoginEvent and PlayerLoginEvent
        // before PlayerJoinEvent.
        callEvent(new PlayerJoinEvent(p));
        logger.info(p.name + " joined the game");
    }

    private void quit(Profile p) {
        p.closeInventory();
        callEvent(new PlayerQuitEvent(p));
        p.online = false;
        online.remove(p);
        logger.info(p.name + " left the game");
    }

    // ---- console ----

    /** Advances n ticks: each runs the scheduled tasks that are due. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) scheduler.tick();
    }

    /** Runs one console line on the calling thread; "wait n" ticks n times. */
    public void run(String line) {
        String[] a = line.trim().split("\\s+");
        try {
            switch (a[0]) {
                case "" -> { }
                case "wait" -> tick(Integer.parseInt(a[1]));
                case "stop" -> stop();
                case "join" -> join(a[1]);
                case "quit" -> quit(onlinePlayer(a[1]));
                case "op" -> {
                    Profile p = profile(a[1]);
                    p.op = true;
                    savePlayers();
                    logger.info(p.name + " is op");
                }
                case "perm" -> {
                    Profile p = profile(a[1]);
                    boolean grant = !a[2].startsWith("-");
                    p.perms.put(a[2].replaceFirst("^-", ""), grant);
                    savePlayers();
                    logger.info(p.name + " " + a[2].replaceFirst("^-", "") + "=" + grant);
                }
                case "ban" -> {
                    Profile p = profile(a[1]);
                    p.banned = true;
                    savePlayers();
                    logger.info(p.name + " is banned");
                    // The player leaves as on a quit, with no PlayerKickEvent, which Paper fires
                    // when it kicks a player.
                    if (p.online) quit(p);
                }
                case "as" -> command(onlinePlayer(a[1]), a[2], Arrays.copyOfRange(a, 3, a.length));
                case "chat" -> chat(onlinePlayer(a[1]), rest(line, 2));
                case "click" -> click(onlinePlayer(a[1]), Integer.parseInt(a[2]));
                case "close" -> onlinePlayer(a[1]).closeInventory();
                case "use" -> {
                    Profile p = onlinePlayer(a[1]);
                    callEvent(new PlayerInteractEvent(p, Action.RIGHT_CLICK_AIR, p.inventory.getItem(0), EquipmentSlot.HAND));
                }
                case "die" -> {
                    Profile p = onlinePlayer(a[1]);
                    // The inventory is kept and nothing drops; Paper drops the event's items
                    // unless keepInventory is on or a handler keeps the inventory.
                    callEvent(new PlayerDeathEvent(p));
                    logger.info(p.name + " died");
                }
                case "inv" -> inv(onlinePlayer(a[1]));
                case "tab" -> tab(line);
                case "papi" -> print("papi: " + PlaceholderAPI.setPlaceholders(getOfflinePlayer(a[1]), rest(line, 2)));
                case "vault" -> vault(a);
                default -> command(console, a[0], Arrays.copyOfRange(a, 1, a.length));
            }
        } catch (Input | IndexOutOfBoundsException | NumberFormatException e) {
            print("error: " + (e instanceof Input ? e.getMessage() : "bad line: " + line.trim()));
        }
    }

    /** The text after the first n words. */
    private static String rest(String line, int n) {
        String[] w = line.trim().split("\\s+", n + 1);
        return w.length > n ? w[n] : "";
    }

    private void command(CommandSender sender, String label, String[] args) {
        PluginCommand c = getPluginCommand(label);
        if (c == null || !c.getPlugin().isEnabled()) {
            sender.sendMessage("Unknown command: " + label);
            return;
        }
        if (c.getPermission() != null && !sender.hasPermission(c.getPermission())) {
            sender.sendMessage("No permission: " + label);
            return;
        }
        try {
            if (c.getExecutor() == null || !c.getExecutor().onCommand(sender, c, label, args)) {
                c.getUsage().replace("<command>", label).lines().forEach(sender::sendMessage);
            }
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Unhandled exception executing /" + label + " in " + c.getPlugin().getName(), t);
            sender.sendMessage("An internal error occurred while running this command");
        }
    }

    private void tab(String line) {
        String[] w = line.stripLeading().split(" +", -1);
        CommandSender sender = w[1].equalsIgnoreCase("console") ? console : onlinePlayer(w[1]);
        PluginCommand c = getPluginCommand(w[2]);
        if (c == null || !c.getPlugin().isEnabled()) throw new Input("unknown command " + w[2]);
        String[] args = w.length > 3 ? Arrays.copyOfRange(w, 3, w.length) : new String[] {""};
        List<String> r = c.getTabCompleter() == null ? null : c.getTabCompleter().onTabComplete(sender, c, w[2], args);
        if (r == null) {
            String last = lower(args[args.length - 1]);
            r = online.stream().map(p -> p.name).filter(n -> lower(n).startsWith(last)).toList();
        }
        print("tab: " + r);
    }

    private void chat(Profile p, String text) {
        AsyncPlayerChatEvent e = new AsyncPlayerChatEvent(p, text);
        Thread t = new Thread(() -> callEvent(e), "Async Chat Thread");
        t.start();
        while (t.isAlive()) {
            try {
                t.join();
            } catch (InterruptedException ignored) {
                // wait for the chat thread all the same
            }
        }
        // Every online player gets "<name> message"; the event's format and recipients are not
        // used, whereas Paper formats the line with getFormat() and sends it only to
        // getRecipients().
        if (!e.isCancelled()) online.forEach(q -> q.sendMessage("<" + p.name + "> " + e.getMessage()));
    }

    private void click(Profile p, int raw) {
        InventoryView v = p.getOpenInventory();
        Inventory inv = v.getInventory(raw);
        if (inv == null) throw new Input("no raw slot " + raw);
        InventoryClickEvent e = new InventoryClickEvent(v, raw, ClickType.LEFT, InventoryAction.PICKUP_ALL);
        callEvent(e);
        int slot = v.convertSlot(raw);
        ItemStack item = inv.getItem(slot);
        // Unless cancelled, the whole stack goes straight into the player's inventory and only
        // what does not fit stays in the slot, while clicks on the player's own slots change
        // nothing. In Paper, a left click with PICKUP_ALL lifts the stack onto the cursor instead.
        if (!e.isCancelled() && inv != p.inventory && item != null) inv.setItem(slot, p.inventory.addItem(item).get(0));
    }

    private void inv(Profile p) {
        InventoryView v = p.opened;
        print(v == null ? "inv: open none" : "inv: open \"" + v.getTitle() + "\" " + v.getTopInventory().getSize());
        if (v != null) items("top", v.getTopInventory());
        items("own", p.inventory);
    }

    private void items(String where, Inventory inv) {
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (s == null) continue;
            ItemMeta m = s.getItemMeta();
            String name = m.getDisplayName() == null ? "" : " \"" + m.getDisplayName() + "\"";
            print("inv: " + where + " " + i + " " + s.getType() + " x" + s.getAmount() + name + (m.getLore() == null ? "" : " " + m.getLore()));
        }
    }

    private void vault(String[] a) {
        Economy e = load(Economy.class);
        if (e == null) throw new Input("no Economy provider is registered");
        OfflinePlayer p = a[1].equals("format") ? null : getOfflinePlayer(a[2]);
        Object r = switch (a[1]) {
            case "getBalance" -> e.getBalance(p);
            case "has" -> e.has(p, Double.parseDouble(a[3]));
            case "withdrawPlayer" -> e.withdrawPlayer(p, Double.parseDouble(a[3]));
            case "depositPlayer" -> e.depositPlayer(p, Double.parseDouble(a[3]));
            case "createPlayerAccount" -> e.createPlayerAccount(p);
            case "format" -> e.format(Double.parseDouble(a[2]));
            default -> throw new Input("unknown vault method " + a[1]);
        };
        print("vault: " + (r instanceof EconomyResponse x
                ? x.type + " amount=" + x.amount + " balance=" + x.balance + " error=" + x.errorMessage : r));
    }

    /** Players leave, plug-ins are disabled in reverse order, players.yml is saved. */
    public void stop() {
        if (stopped) return;
        stopped = true;
        logger.info("Stopping");
        online.forEach(this::quit);
        List<Plugin> order = new ArrayList<>(enabled);
        Collections.reverse(order);
        order.forEach(this::disablePlugin);
        savePlayers();
    }

    /** java -jar paper-standin-1.0-server.jar [dir] [--without Vault|PlaceholderAPI]... */
    public static void main(String[] args) throws InterruptedException {
        String dir = ".";
        List<String> without = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--without")) without.add(args[++i]); else dir = args[i];
        }
        StandInServer server = new StandInServer(new File(dir), without.toArray(String[]::new));
        server.loadPlugins();
        server.enablePlugins();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String l; (l = in.readLine()) != null; ) lines.add(l);
            } catch (IOException ignored) {
                // end of input
            }
            lines.add("stop");
        }, "Console");
        reader.setDaemon(true);
        reader.start();
        long wait = 0;
        for (long next = System.nanoTime(); ; ) {
            next += 50_000_000L;
            long sleep = next - System.nanoTime();
            if (sleep > 0) Thread.sleep(sleep / 1_000_000, (int) (sleep % 1_000_000)); else next = System.nanoTime();
            server.tick(1);
            if (wait > 0) wait--;
            for (String l; wait == 0 && (l = lines.poll()) != null; ) {
                String[] w = l.trim().split("\\s+");
                try {
                    if (w[0].equals("stop")) {
                        server.stop();
                        System.exit(0);
                    }
                    if (w[0].equals("wait")) {
                        wait = Long.parseLong(w[1]);
                        next = System.nanoTime();
                    } else {
                        server.run(l);
                    }
                } catch (RuntimeException e) {
                    server.print("error: " + e);
                    e.printStackTrace();
                }
            }
        }
    }
}
