// Stand-in of the platform's resource manager: answers the given text in the code's own language,
// formatted with its arguments when there are any.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        // Ignores resourceId and project, which the platform uses to find the translated text.
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
