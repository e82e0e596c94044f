package com.jay.chatmc.fabric.client;

import com.jay.chatmc.fabric.network.NexaScreenshotResponsePayload;
import com.mojang.blaze3d.platform.NativeImage;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;

import javax.imageio.ImageIO;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Answers the server's screenshot request with the current frame as a base64 JPEG, scaled down
 * until it fits in one client-to-server payload.
 */
public final class ScreenshotHelper {
    private static final Logger LOGGER = LoggerFactory.getLogger("nexa-client");
    /** Leaves room for the request id inside the 32767-byte serverbound payload limit. */
    static final int MAX_BASE64_LENGTH = 30000;
    private static final int START_WIDTH = 640;

    private ScreenshotHelper() {
    }

    public static void captureScreenshotAndSend(Minecraft client, String requestId) {
        // try (image) closes the native image after encoding, also when encoding throws.
        Screenshot.takeScreenshot(client.getMainRenderTarget(), image -> {
            try (image) {
                String data = encode(image);
                ClientPlayNetworking.send(new NexaScreenshotResponsePayload(requestId, data));
                LOGGER.info("Sent screenshot {}: {} base64 chars", requestId, data.length());
            } catch (IOException | RuntimeException e) {
                // Nothing is sent, so the server's request runs into its timeout.
                LOGGER.warn("Screenshot capture failed for {}", requestId, e);
            }
        });
    }

    /** Halves the width from START_WIDTH until the JPEG's base64 fits MAX_BASE64_LENGTH. */
    static String encode(NativeImage image) throws IOException {
        // TYPE_INT_RGB drops alpha, which ImageIO's JPEG writer cannot store.
        BufferedImage frame = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                frame.setRGB(x, y, image.getPixel(x, y));
            }
        }
        // For a 1920x1080 frame the tries are 640x360, 320x180, 160x90, 80x45, 40x22, 20x11. A
        // frame narrower than 640 starts at its own width.
        for (int w = Math.min(START_WIDTH, frame.getWidth()); ; w /= 2) {
            // Height keeps the aspect ratio and is never below 1.
            int h = Math.max(1, frame.getHeight() * w / frame.getWidth());
            BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = scaled.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(frame, 0, 0, w, h, null);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(scaled, "jpg", out);
            String data = Base64.getEncoder().encodeToString(out.toByteArray());
            // Once the width is 32 or less the data is returned even if it is still over the
            // limit.
            if (data.length() <= MAX_BASE64_LENGTH || w <= 32) return data;
        }
    }
}
