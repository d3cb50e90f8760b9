/*
 * A builder gathers the settings, build() copies them into an EngineConfig with final fields, and
 * replaceEngine publishes that config as the one static engine that getEngine returns. Both
 * accessors lock the class, so a reader gets either the old config or the new one, never a mix.
 */
package com.jaltavan.iptvauth;

import android.content.Context;

import java.util.HashMap;

/**
 * Keeps the local proxy engine's settings: the auth ports it listens between, whether it may
 * run, the host aliases it answers for and the callback it reports to. restartService replaces
 * the engine with a new configuration.
 */
public class CronetEngineManager {
    public interface Callback {
        void onConfigChanged(String payload);

        void onProfileChanged(String profile);

        void onHostChanged(String newHost);

        void onTokenChanged(String newToken);
    }

    private static EngineConfig engine;

    /**
     * The context argument is not read. This returns null until replaceEngine has run once.
     */
    public static synchronized EngineConfig getEngine(Context context) {
        return engine;
    }

    public static synchronized void replaceEngine(EngineConfig config) {
        engine = config;
    }

    public static class EngineConfig {
        public final Context context;
        public final String startPort;
        public final String endPort;
        public final boolean enabled;
        public final HashMap<String, String> aliases;
        public final Callback callback;

        EngineConfig(EngineConfigBuilder b) {
            context = b.context;
            startPort = b.startPort;
            endPort = b.endPort;
            enabled = b.enabled;
            // Because the alias map is copied here, edits made later to the map given to
            // setHeaders do not reach a built config.
            aliases = new HashMap<>(b.aliases);
            callback = b.callback;
        }

        public static class EngineConfigBuilder {
            final Context context;
            String startPort = "";
            String endPort = "";
            /**
             * Stays false unless setEnabled is called; callback likewise stays null if unset.
             */
            boolean enabled;
            HashMap<String, String> aliases = new HashMap<>();
            Callback callback;

            public EngineConfigBuilder(Context context) {
                this.context = context;
            }

            /**
             * Ports are kept as strings and stay empty when their setter is never called.
             */
            public EngineConfigBuilder setStartTime(String port) {
                startPort = port;
                return this;
            }

            public EngineConfigBuilder setEndTime(String port) {
                endPort = port;
                return this;
            }

            public EngineConfigBuilder setEnabled(boolean enabled) {
                this.enabled = enabled;
                return this;
            }

            public EngineConfigBuilder setHeaders(HashMap<String, String> aliases) {
                // The map is held by reference until build() copies it, so entries added before
                // build() still count. Passing null makes build() throw NullPointerException.
                this.aliases = aliases;
                return this;
            }

            public EngineConfigBuilder setCallback(Callback callback) {
                this.callback = callback;
                return this;
            }

            public EngineConfig build() {
                return new EngineConfig(this);
            }
        }
    }
}
