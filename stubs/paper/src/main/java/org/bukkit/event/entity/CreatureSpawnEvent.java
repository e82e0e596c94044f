// Stand-in for Bukkit's CreatureSpawnEvent: only its nested SpawnReason is used.
package org.bukkit.event.entity;

public class CreatureSpawnEvent {
    public enum SpawnReason {
        NATURAL, COMMAND
    }
}
