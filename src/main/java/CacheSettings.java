/**
 * Holds the cache settings. A static initializer enables caching unless the Glu-Disable-Cache
 * property is true or the max-songs property fails to parse. checkCacheSupport then disables
 * caching if the FileConnection API version property is absent or cannot be queried, and records
 * the reason in cacheErrMsg.
 */
public abstract class CacheSettings {
    public static String cacheStatus = "";
    public static boolean cacheEnable = false;
    public static String cacheErrMsg = "";

    static {
        // A null midlet leaves cacheEnable at its false default.
        if (GameMidlet.midlet != null) {
            CacheSettings.cacheEnable = !GameMidlet.isTrue(GameMidlet.getProperty("Glu-Disable-Cache", "false"));
            if (CacheSettings.cacheEnable) {
                try {
                    Integer.parseInt(GameMidlet.getProperty("Glu-SoundCache-MaxSongs", "40"));
                }
                catch (Exception ex) {
                    // a max-songs value that is not a number disables caching; the value is not kept
                    CacheSettings.cacheEnable = false;
                }
            }
        }
    }

    public static void checkCacheSupport() {
        if (CacheSettings.cacheEnable) {
            try {
                if (System.getProperty("microedition.io.file.FileConnection.version") == null) {
                    CacheSettings.cacheErrMsg = "Cache libraries not present";
                    CacheSettings.cacheEnable = false;
                }
            }
            catch (Exception ex) {
                CacheSettings.cacheErrMsg = "Cant query cache libs. - disabled";
                CacheSettings.cacheEnable = false;
            }
            return;
        }
        CacheSettings.cacheErrMsg = "Cache disabled via JAD";
    }
}
