/*
 * Checks ByokConfig validation and ProviderType id lookup. A config is built up one setter at a
 * time and validate() is called after each step, so each assertion pins which missing setting is
 * reported first.
 */
package com.jay.chatmc.common.provider;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ByokConfigTest {
    @Test
    void validationReportsTheFirstMissingSettingInOrder() {
        ByokConfig config = new ByokConfig();
        // A fresh config is not enabled, so it reports disabled rather than a missing provider.
        assertTrue(config.validate().isDisabled());

        config.setEnabled(true);
        assertTrue(config.validate().errorMessage().startsWith("Provider not selected"));

        config.setProviderId("openai");
        assertTrue(config.validate().errorMessage().startsWith("API key required for OpenAI"));

        config.setApiKey("sk-test");
        assertTrue(config.validate().errorMessage().startsWith("Model not selected"));

        config.setModel("gpt-4o");
        assertTrue(config.validate().isValid());
        assertEquals("https://api.openai.com/v1", config.getEffectiveEndpoint());
    }

    @Test
    void customProviderNeedsAnEndpointButNoKey() {
        ByokConfig config = new ByokConfig();
        config.setEnabled(true);
        config.setProviderId("custom");
        config.setModel("my-model");
        assertTrue(config.validate().errorMessage().startsWith("Custom provider requires an endpoint"));
        config.setEndpoint("http://127.0.0.1:9/v1");
        assertTrue(config.validate().isValid());
    }

    @Test
    void providerIdsResolveCaseInsensitivelyAndUnknownIsNull() {
        assertEquals(ProviderType.LMSTUDIO, ProviderType.fromId("LMStudio"));
        assertEquals(ProviderType.GOOGLE, ProviderType.fromId("google"));
        // An id with no matching provider gives null rather than an exception, and null input does
        // the same.
        assertNull(ProviderType.fromId("anthropic"));
        assertNull(ProviderType.fromId(null));
    }
}
