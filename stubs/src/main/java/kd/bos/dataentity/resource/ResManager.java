/*
 * Stand-in for the host platform's ResManager: the host looks the text up under its key for the
 * user's language; here every text is its own translation.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
