// Stand-in for the Paper server API (stubs/): only the members HorizonsEconomy calls.
package org.bukkit;

public enum Sound {
    UI_BUTTON_CLICK, BLOCK_CHEST_OPEN, ENTITY_PLAYER_LEVELUP, ENTITY_VILLAGER_NO,
    ENTITY_EXPERIENCE_ORB_PICKUP, BLOCK_NOTE_BLOCK_BASS
}
