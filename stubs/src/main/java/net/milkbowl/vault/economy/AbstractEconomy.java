// Stand-in for the Vault API (stubs/): only the members HorizonsEconomy calls.
package net.milkbowl.vault.economy;

/** Base class for economy providers. */
public abstract class AbstractEconomy implements Economy {
}
