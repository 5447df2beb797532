/* Stand-in for the platform's API, which no registry serves: see README, "stubs/". */
package kd.bos.dataentity.resource;

/**
 * Multi-language resources: the text itself is the only language here.
 */
public class ResManager {

    public static String loadKDString(String text, String key, String app, Object... args) {
        return text;
    }
}
