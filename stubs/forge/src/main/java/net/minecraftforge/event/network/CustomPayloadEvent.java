// Stand-in for Forge's CustomPayloadEvent: only its Context, handed to packet handlers, is used.
package net.minecraftforge.event.network;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.server.level.ServerPlayer;

public final class CustomPayloadEvent {
    private CustomPayloadEvent() {}

    public static class Context {
        private final ServerPlayer sender;
        private final Executor mainThread;

        public Context(ServerPlayer sender, Executor mainThread) {
            this.sender = sender;
            this.mainThread = mainThread;
        }

        /** Runs the work on the receiving side's main thread. */
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            return CompletableFuture.runAsync(work, mainThread);
        }

        /**
         * This does nothing here; Forge records the handled flag.
         */
        public void setPacketHandled(boolean handled) {
        }

        /** The player who sent a serverbound packet; null on the client. */
        public ServerPlayer getSender() {
            return sender;
        }
    }
}
