// Stand-in for the Paper server API (stubs/): only the members HorizonsEconomy calls.
package org.bukkit;

/** Where a player stands; the stand-in has no worlds or positions. */
public final class Location {
}
