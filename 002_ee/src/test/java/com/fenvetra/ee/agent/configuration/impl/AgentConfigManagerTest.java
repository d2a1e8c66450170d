/*
 * Registers a listener object whose setters carry NodeProperty annotations and checks that
 * registering calls each setter, with the annotation's default or with a value set through a
 * system property.
 */
package com.fenvetra.ee.agent.configuration.impl;

import com.fenvetra.ee.agent.appagent.kernel.AgentProperties;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class AgentConfigManagerTest
{
    public static class Listener
    {
        boolean reportPerUrl;
        int urlLimit;

        @NodeProperty(key = "test-report-per-url", defaultValue = "true")
        public void setReportPerUrl(boolean reportPerUrl) {
            this.reportPerUrl = reportPerUrl;
        }

        @NodeProperty(key = "test-url-limit", defaultValue = "50")
        public void setUrlLimit(int urlLimit) {
            this.urlLimit = urlLimit;
        }
    }

    @Test
    void nodePropertySettersGetTheirDefaultOrTheValueSetWithASystemProperty() {
        // The system property key is "fenvetra." followed by the node property key, and its value
        // 7 takes the place of the default 50.
        System.setProperty("fenvetra.test-url-limit", "7");
        try {
            Listener listener = new Listener();
            new AgentConfigManager(AgentProperties.create(null), null).registerConfigPropertyChangeListener(listener);
            // No system property is set for this key, so the setter gets its default "true".
            assertTrue(listener.reportPerUrl);
            assertEquals(7, listener.urlLimit);
        } finally {
            // Cleared in finally so the value does not reach later tests even when an assertion
            // fails.
            System.clearProperty("fenvetra.test-url-limit");
        }
    }
}
