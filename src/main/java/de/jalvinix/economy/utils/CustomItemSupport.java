/*
 * Resolves item identifiers such as "oraxen:ruby" into Bukkit ItemStacks by calling up to eight
 * optional item plugins purely through reflection. init() probes each plugin once, caches the
 * reflected methods and receiver objects in static fields, and sets that plugin's flag only after
 * all of its lookups succeed. getCustomItem() matches the identifier's prefix, checks the matching
 * flag and invokes the cached methods. getItemOrMaterial() builds on it, falling back to a vanilla
 * Material and then to a barrier. init() must run before any lookup; until then every flag is
 * false and getCustomItem() returns null.
 */
package de.jalvinix.economy.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Optional;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * Utility class for custom item plugin integration
 * All third-party plugins are accessed via reflection to ensure:
 * - The plugin can compile without these dependencies
 * - Plugin works even if custom item plugins are not installed
 * - No NoClassDefFoundError when plugins are missing
 */
public class CustomItemSupport {
    
    /**
     * Availability flags start false and only init() sets them to true; getCustomItem() checks
     * them first, so cached reflection members are only invoked once all of their plugin's lookups
     * have succeeded.
     */
    private static boolean itemsAdderAvailable = false;
    private static boolean oraxenAvailable = false;
    private static boolean headDatabaseAvailable = false;
    private static boolean mmoItemsAvailable = false;
    private static boolean slimefunAvailable = false;
    private static boolean nexoAvailable = false;
    private static boolean executableItemsAvailable = false;
    private static boolean ecoItemsAvailable = false;
    
    // Cached reflection methods
    private static Method iaGetCustomItem, iaGetItemStack;
    private static Method oraxenGetItemById;
    private static Method hdbGetItemHead;
    /**
     * Receiver for hdbGetItemHead, created once in init() with the API class's no-argument
     * constructor.
     */
    private static Object hdbApiInstance;
    /**
     * MMOItems object read from the static field "plugin" and used as the receiver for mmoGetItem;
     * mmoTypeManager, taken from its getTypes(), is the receiver for mmoGetType.
     */
    private static Object mmoPlugin;
    private static Object mmoTypeManager;
    private static Method mmoGetType, mmoGetItem;
    private static Method sfGetById, sfGetItem;
    private static Method nexoItemFromId;
    private static Method eiGetManager, eiGetExecutableItem;
    /**
     * Value of the EcoItems class's static INSTANCE field; receiver for ecoGetByID.
     */
    private static Object ecoItemsInstance;
    private static Method ecoGetByID;
    
    /**
     * Static-only holder; the private constructor prevents instances.
     */
    private CustomItemSupport() {}
    
    /**
     * Initialize all plugin integrations via reflection
     */
    public static void init() {
        // Try to initialize ItemsAdder
        try {
            // Each block first asks Bukkit whether the plugin is loaded, so Class.forName is only
            // tried when it is. Each block has its own try/catch, so one failing integration does
            // not stop the rest.
            if (Bukkit.getPluginManager().getPlugin("ItemsAdder") != null) {
                Class<?> iaStack = Class.forName("dev.lone.itemsadder.api.CustomStack");
                // getInstance is static, so getCustomItem invokes it with a null receiver.
                iaGetCustomItem = iaStack.getMethod("getInstance", String.class);
                // getCustomItem invokes getItemStack on the instance returned by getInstance.
                iaGetItemStack = iaStack.getMethod("getItemStack");
                // The flag is set last, so any lookup failure above leaves this integration
                // disabled.
                itemsAdderAvailable = true;
            }
        } catch (Exception e) {
            // Missing or incompatible APIs are logged at FINE, which is below the INFO level that
            // java.util.logging shows by default.
            Bukkit.getLogger().log(Level.FINE, "ItemsAdder not available", e);
        }
        
        // Try to initialize Oraxen
        try {
            if (Bukkit.getPluginManager().getPlugin("Oraxen") != null) {
                Class<?> oraxenItems = Class.forName("io.th0rgal.oraxen.api.OraxenItems");
                oraxenGetItemById = oraxenItems.getMethod("getItemById", String.class);
                oraxenAvailable = true;
            }
        } catch (Exception e) {
            Bukkit.getLogger().log(Level.FINE, "Oraxen not available", e);
        }
        
        // Try to initialize HeadDatabase
        try {
            if (Bukkit.getPluginManager().getPlugin("HeadDatabase") != null) {
                Class<?> hdbApi = Class.forName("me.arcaniax.hdb.api.HeadDatabaseAPI");
                hdbApiInstance = hdbApi.getDeclaredConstructor().newInstance();
                hdbGetItemHead = hdbApi.getMethod("getItemHead", String.class);
                headDatabaseAvailable = true;
            }
        } catch (Exception e) {
            Bukkit.getLogger().log(Level.FINE, "HeadDatabase not available", e);
        }
        
        // Try to initialize MMOItems
        try {
            if (Bukkit.getPluginManager().getPlugin("MMOItems") != null) {
                Class<?> mmoClass = Class.forName("net.Indyuce.mmoitems.MMOItems");
                Field pluginField = mmoClass.getDeclaredField("plugin");
                // Passing null to Field.get reads the static field.
                mmoPlugin = pluginField.get(null);
                
                // The type manager is fetched once here and reused by every later MMOItems lookup.
                mmoTypeManager = mmoPlugin.getClass().getMethod("getTypes").invoke(mmoPlugin);
                mmoGetType = mmoTypeManager.getClass().getMethod("get", String.class);
                // The parameter type is loaded by name so that the exact getItem(Type, String)
                // overload is found.
                mmoGetItem = mmoPlugin.getClass().getMethod("getItem", 
                    Class.forName("net.Indyuce.mmoitems.api.Type"), String.class);
                mmoItemsAvailable = true;
            }
        } catch (Exception e) {
            Bukkit.getLogger().log(Level.FINE, "MMOItems not available", e);
        }
        
        // Try to initialize Slimefun
        try {
            if (Bukkit.getPluginManager().getPlugin("Slimefun") != null) {
                Class<?> sfClass = Class.forName("io.github.thebusybiscuit.slimefun4.api.items.SlimefunItem");
                sfGetById = sfClass.getMethod("getById", String.class);
                sfGetItem = sfClass.getMethod("getItem");
                slimefunAvailable = true;
            }
        } catch (Exception e) {
            Bukkit.getLogger().log(Level.FINE, "Slimefun not available", e);
        }
        
        // Try to initialize Nexo
        try {
            if (Bukkit.getPluginManager().getPlugin("Nexo") != null) {
                Class<?> nexoClass = Class.forName("com.nexomc.nexo.api.NexoItems");
                nexoItemFromId = nexoClass.getMethod("itemFromId", String.class);
                nexoAvailable = true;
            }
        } catch (Exception e) {
            Bukkit.getLogger().log(Level.FINE, "Nexo not available", e);
        }
        
        // Try to initialize ExecutableItems
        try {
            if (Bukkit.getPluginManager().getPlugin("ExecutableItems") != null) {
                Class<?> eiApiClass = Class.forName("com.ssomar.score.api.executableitems.ExecutableItemsAPI");
                eiGetManager = eiApiClass.getMethod("getExecutableItemsManager");
                // The manager is fetched here only to find getExecutableItem on its runtime class;
                // getCustomItem fetches it again on each call.
                Object manager = eiGetManager.invoke(null);
                eiGetExecutableItem = manager.getClass().getMethod("getExecutableItem", String.class);
                executableItemsAvailable = true;
            }
        } catch (Exception e) {
            Bukkit.getLogger().log(Level.FINE, "ExecutableItems not available", e);
        }
        
        // Try to initialize EcoItems
        try {
            if (Bukkit.getPluginManager().getPlugin("EcoItems") != null) {
                Class<?> ecoClass = Class.forName("com.willfp.ecoitems.items.EcoItems");
                ecoItemsInstance = ecoClass.getField("INSTANCE").get(null);
                // getByID is looked up on the instance's runtime class and later invoked on
                // ecoItemsInstance.
                ecoGetByID = ecoItemsInstance.getClass().getMethod("getByID", String.class);
                ecoItemsAvailable = true;
            }
        } catch (Exception e) {
            Bukkit.getLogger().log(Level.FINE, "EcoItems not available", e);
        }
    }
    
    /**
     * Get a custom item from any supported plugin
     * @param identifier The item identifier (with optional prefix like "itemsadder:", "oraxen:", etc.)
     * @return The ItemStack or null if not found
     */
    public static ItemStack getCustomItem(String identifier) {
        // Null or empty identifiers return null without any reflection.
        if (identifier == null || identifier.isEmpty()) {
            return null;
        }
        
        // One try covers every branch, so any reflective call or cast failure ends in the warning
        // below and a null result.
        try {
            // Handle ItemsAdder
            if (identifier.startsWith("itemsadder:") && itemsAdderAvailable) {
                String id = identifier.substring("itemsadder:".length());
                // The prefix is stripped first, so "itemsadder:ruby" becomes "ruby"; a null
                // CustomStack yields null without calling getItemStack.
                Object customStack = iaGetCustomItem.invoke(null, id);
                return customStack != null ? (ItemStack) iaGetItemStack.invoke(customStack) : null;
            }
            
            // Handle Oraxen
            if (identifier.startsWith("oraxen:") && oraxenAvailable) {
                String id = identifier.substring("oraxen:".length());
                Object builder = oraxenGetItemById.invoke(null, id);
                if (builder != null) {
                    // Oraxen returns a builder object; build() is looked up on its runtime class
                    // on every call and produces the stack.
                    Method build = builder.getClass().getMethod("build");
                    return (ItemStack) build.invoke(builder);
                }
                return null;
            }
            
            // Handle HeadDatabase
            if ((identifier.startsWith("hdb:") || identifier.startsWith("head-database:")) && headDatabaseAvailable) {
                // Takes everything after the first colon, so both "hdb:abc" and
                // "head-database:abc" pass "abc" to getItemHead.
                String id = identifier.contains(":") ? identifier.substring(identifier.indexOf(':') + 1) : identifier;
                return (ItemStack) hdbGetItemHead.invoke(hdbApiInstance, id);
            }
            
            // Handle MMOItems
            if (identifier.startsWith("mmoitems:") && mmoItemsAvailable) {
                String rest = identifier.substring("mmoitems:".length());
                // The remainder must be "type:id". For example, "mmoitems:SWORD:BLADE" splits at
                // the first colon into type SWORD and id BLADE. Without a second colon, or when
                // the type lookup returns null, the result is null.
                int sep = rest.indexOf(':');
                if (sep != -1) {
                    String typePart = rest.substring(0, sep);
                    String idPart = rest.substring(sep + 1);
                    Object type = mmoGetType.invoke(mmoTypeManager, typePart);
                    if (type != null) {
                        Object result = mmoGetItem.invoke(mmoPlugin, type, idPart);
                        // Only an actual ItemStack is returned; null or any other object yields
                        // null.
                        if (result instanceof ItemStack) {
                            return (ItemStack) result;
                        }
                    }
                }
                return null;
            }
            
            // Handle Slimefun
            if (identifier.startsWith("slimefun:") && slimefunAvailable) {
                String id = identifier.substring("slimefun:".length());
                Object sfItem = sfGetById.invoke(null, id);
                // A null SlimefunItem yields null instead of calling getItem on it.
                return sfItem != null ? (ItemStack) sfGetItem.invoke(sfItem) : null;
            }
            
            // Handle Nexo
            if (identifier.startsWith("nexo:") && nexoAvailable) {
                String id = identifier.substring("nexo:".length());
                Object builder = nexoItemFromId.invoke(null, id);
                if (builder != null) {
                    // Same builder pattern as Oraxen: build() is resolved on the returned object's
                    // class on each call.
                    Method build = builder.getClass().getMethod("build");
                    return (ItemStack) build.invoke(builder);
                }
                return null;
            }
            
            // Handle ExecutableItems
            if (identifier.startsWith("executableitems:") && executableItemsAvailable) {
                String id = identifier.substring("executableitems:".length());
                // Unlike the other integrations, the manager is fetched on every call rather than
                // cached.
                Object manager = eiGetManager.invoke(null);
                Object optional = eiGetExecutableItem.invoke(manager, id);
                // A non-Optional result or an empty Optional yields null.
                if (optional instanceof Optional && ((Optional<?>) optional).isPresent()) {
                    Object eiItem = ((Optional<?>) optional).get();
                    // Build a single item via buildItem(int, Optional) with an empty Optional
                    Method buildItem = eiItem.getClass().getMethod("buildItem", 
                        int.class, Optional.class);
                    return (ItemStack) buildItem.invoke(eiItem, 1, Optional.empty());
                }
                return null;
            }
            
            // Handle EcoItems
            if (identifier.startsWith("ecoitems:") && ecoItemsAvailable) {
                String id = identifier.substring("ecoitems:".length());
                Object ecoItem = ecoGetByID.invoke(ecoItemsInstance, id);
                // A null item ends the lookup before getItemStack is resolved.
                if (ecoItem == null) return null;
                
                Method getItemStack = ecoItem.getClass().getMethod("getItemStack");
                return (ItemStack) getItemStack.invoke(ecoItem);
            }
            
        } catch (Exception e) {
            // Logged at WARNING with the full identifier and the stack trace.
            Bukkit.getLogger().log(Level.WARNING, "Failed to get custom item: " + identifier, e);
        }
        
        // Reached when no known prefix matches, when the matching plugin's flag is false, or after
        // a caught exception.
        return null;
    }
    
    /**
     * Get an ItemStack from either a custom plugin or a Material
     * If the identifier is not a valid custom item or material, returns BARRIER
     * 
     * @param identifier The custom item identifier with optional plugin prefix or Material name
     * @return The ItemStack, or Barrier if not found
     */
    public static ItemStack getItemOrMaterial(String identifier) {
        // Null or empty input yields a barrier stack, so this method never returns null.
        if (identifier == null || identifier.isEmpty()) {
            return new ItemStack(Material.BARRIER);
        }
        
        // Try to get as custom item first
        ItemStack custom = getCustomItem(identifier);
        // A custom item takes priority over a Material of the same name.
        if (custom != null) {
            return custom;
        }
        
        // Try to get as material
        try {
            // The name is upper-cased first, so "diamond" matches Material.DIAMOND; a null match
            // or any exception drops through to the barrier.
            Material mat = Material.matchMaterial(identifier.toUpperCase());
            if (mat != null) {
                return new ItemStack(mat);
            }
        } catch (Exception ignored) {
        }
        
        // Return barrier as fallback
        return new ItemStack(Material.BARRIER);
    }
    
    // ==================== Availability Checkers ====================
    
    public static boolean isItemsAdderAvailable() {
        // Each checker returns the flag that init() set; all are false before init() runs.
        return itemsAdderAvailable;
    }
    
    public static boolean isOraxenAvailable() {
        return oraxenAvailable;
    }
    
    public static boolean isHeadDatabaseAvailable() {
        return headDatabaseAvailable;
    }
    
    public static boolean isMmoItemsAvailable() {
        return mmoItemsAvailable;
    }
    
    public static boolean isSlimefunAvailable() {
        return slimefunAvailable;
    }
    
    public static boolean isNexoAvailable() {
        return nexoAvailable;
    }
    
    public static boolean isExecutableItemsAvailable() {
        return executableItemsAvailable;
    }
    
    public static boolean isEcoItemsAvailable() {
        return ecoItemsAvailable;
    }
}
