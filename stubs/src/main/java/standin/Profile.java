// Stand-in for the Paper server (stubs/): runs HorizonsEconomy the way Paper would.
package standin;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/** A player the server knows, online or not, with the inventory and view it has while online. */
final class Profile implements Player {
    final StandInServer server;
    final String name;
    final UUID id;
    final Map<String, Boolean> perms = new ConcurrentHashMap<>();
    final Inv.Own inventory = new Inv.Own(this);
    private final InventoryView crafting = new InventoryView(new Inv(this, 5, "Crafting"), inventory, this, "Crafting");
    /** The inventory the player opened, or null for the player's own crafting view. */
    InventoryView opened;
    /** played: has ever joined; firstLogin: this session is the first. */
    volatile boolean online, played, firstLogin, banned, op;

    Profile(StandInServer server, String name, UUID id) {
        this.server = server;
        this.name = name;
        this.id = id;
    }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return id; }
    @Override public boolean isOnline() { return online; }
    @Override public boolean hasPlayedBefore() { return online ? !firstLogin : played; }
    @Override public boolean isBanned() { return banned; }
    @Override public Player getPlayer() { return online ? this : null; }

    /** A granted (or denied) node, else the plugin.yml default; undeclared nodes: ops only. */
    @Override
    public boolean hasPermission(String node) {
        Boolean granted = perms.get(node);
        if (granted != null) return granted;
        String d = server.permissionDefault(node);
        if (d == null) return op;
        return switch (d.toLowerCase()) {
            case "true" -> true;
            case "op" -> op;
            case "not op", "!op", "notop" -> !op;
            default -> false;
        };
    }

    /** Printed as "[Name] text", one line each. */
    @Override
    public void sendMessage(String message) {
        if (online) message.lines().forEach(l -> server.print("[" + name + "] " + l));
    }

    @Override public Inv.Own getInventory() { return inventory; }
    @Override public InventoryView getOpenInventory() { return opened != null ? opened : crafting; }

    /** Closes what is open first (InventoryCloseEvent), then shows the inventory above the player's. */
    @Override
    public InventoryView openInventory(Inventory inv) {
        closeInventory();
        opened = new InventoryView(inv, inventory, this, inv instanceof Inv i ? i.title : "");
        return opened;
    }

    @Override
    public void closeInventory() {
        InventoryView v = opened;
        if (v == null) return;
        server.getPluginManager().callEvent(new InventoryCloseEvent(v));
        if (opened == v) opened = null;
    }

    @Override public Location getLocation() { return new Location(); }
    @Override public void playSound(Location at, Sound sound, float volume, float pitch) { playSound(at, sound.name(), volume, pitch); }

    /** Printed as "sound: Name SOUND". */
    @Override
    public void playSound(Location at, String sound, float volume, float pitch) {
        if (online) server.print("sound: " + name + " " + sound);
    }

    @Override public boolean equals(Object o) { return o instanceof Profile p && p.id.equals(id); }
    @Override public int hashCode() { return id.hashCode(); }
}
