// Stand-in for the Minecraft server API (org.bukkit), not part of the plugin.
package org.bukkit.inventory;

public enum EquipmentSlot { HAND, OFF_HAND, FEET, LEGS, CHEST, HEAD }
