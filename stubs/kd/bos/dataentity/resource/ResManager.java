/*
 * Stand-in for the host platform's resource manager. No translations are loaded, so the given text is
 * the text shown.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String key, String project) {
        return text;
    }
}
