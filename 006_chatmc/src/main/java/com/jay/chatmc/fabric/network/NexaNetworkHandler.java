/*
 * Sends chat messages and action previews from the server to one player over two fixed channels,
 * packing each message's fields into a new buffer in a set order. The canSendChat and
 * canSendAction checks let callers confirm first that the player's side registered the matching
 * channel.
 */
package com.jay.chatmc.fabric.network;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

public final class NexaNetworkHandler {
  /**
   * Both channels share the "nexa" namespace, and the path part alone separates chat from action
   * previews.
   */
  public static final class_2960 CHAT_CHANNEL = new class_2960("nexa", "chat_message");
  public static final class_2960 ACTION_CHANNEL = new class_2960("nexa", "action_preview");

  private NexaNetworkHandler() {}

  public static boolean canSendChat(class_3222 player) {
    return ServerPlayNetworking.canSend(player, CHAT_CHANNEL);
  }

  public static boolean canSendAction(class_3222 player) {
    return ServerPlayNetworking.canSend(player, ACTION_CHANNEL);
  }

  public static void sendChat(class_3222 player, String content, String sender, int channelType) {
    class_2540 buffer = PacketByteBufs.create();
    // Fields go out as content, sender, then channelType, and a receiver must read them in this
    // same order.
    buffer.method_10814(content);
    buffer.method_10814(sender);
    buffer.writeInt(channelType);
    ServerPlayNetworking.send(player, CHAT_CHANNEL, buffer);
  }

  public static void sendActionPreview(
      class_3222 player,
      String toolName,
      String summary,
      String riskLevel,
      int timeoutSeconds,
      boolean cleared) {
    class_2540 buffer = PacketByteBufs.create();
    // Written as toolName, summary, riskLevel, timeoutSeconds, then cleared, and read back in that
    // order.
    buffer.method_10814(toolName);
    buffer.method_10814(summary);
    buffer.method_10814(riskLevel);
    buffer.writeInt(timeoutSeconds);
    buffer.writeBoolean(cleared);
    ServerPlayNetworking.send(player, ACTION_CHANNEL, buffer);
  }

  // An empty preview flagged as cleared.
  public static void sendActionCleared(class_3222 player) {
    sendActionPreview(player, "", "", "", 0, true);
  }

  // The server only sends on these channels, so there are no receivers to register.
  public static void registerServer() {}
}
