/*
 * Keeps one process-wide config, set by init, from which callers read the application context and
 * the external "download" folder. Both getters return null until init has run. The builder stores
 * the application context of whatever Context it is given, so the static field never holds the
 * caller's own activity.
 */
package com.velnero.gamefolder;

import android.content.Context;

import java.io.File;

/**
 * Holds the application context and the folder that game zips are downloaded into.
 */
public class AppContextHolder {
    /**
     * Static and set only by init, so the last call wins for every caller.
     */
    private static GameCacheConfig sConfig;

    public static void init(GameCacheConfig config) {
        sConfig = config;
    }

    public static Context getContext() {
        return sConfig == null ? null : sConfig.context;
    }

    /**
     * Null before init, or while the app's external storage is not available.
     */
    public static File getDownloadDir() {
        return sConfig == null ? null : sConfig.context.getExternalFilesDir("download");
    }

    public static class GameCacheConfig {
        private final Context context;

        private GameCacheConfig(Context context) {
            this.context = context;
        }
    }

    public static class GameCacheConfigBuilder {
        private final Context context;

        public GameCacheConfigBuilder(Context context) {
            this.context = context.getApplicationContext();
        }

        public GameCacheConfig build() {
            return new GameCacheConfig(context);
        }
    }
}
