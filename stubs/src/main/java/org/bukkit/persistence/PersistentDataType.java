// Stand-in for the Paper server API (stubs/): only the members HorizonsEconomy calls.
package org.bukkit.persistence;

/** A kind of stored value; C is the type callers set and get. */
public interface PersistentDataType<P, C> {
    PersistentDataType<String, String> STRING = () -> String.class;

    Class<C> getComplexType();
}
