// Stand-in for Fabric API's PacketSender: handed to join listeners; nothing here calls it.
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSender {
}
