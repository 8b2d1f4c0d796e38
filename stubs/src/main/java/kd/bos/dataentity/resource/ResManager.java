// Stand-in for the host platform: language resources; every text is its own default, no translations are loaded.
package kd.bos.dataentity.resource;

public final class ResManager {
    private ResManager() {
    }

    /** The text itself; with arguments, the text's %s placeholders are filled in. */
    public static String loadKDString(String text, String resourceId, String module, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        return String.format(text, args);
    }
}
