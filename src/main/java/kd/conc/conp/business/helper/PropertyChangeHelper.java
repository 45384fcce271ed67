/*
 * Keeps a page-cache flag that suppresses property-change handling: stop writes "true", release
 * writes "false", and the check is true only for exactly "true", so a missing key reads as not
 * stopped.
 */
package kd.conc.conp.business.helper;

import kd.bos.form.IPageCache;

public class PropertyChangeHelper {
    public static final String STOP = "stopChange";

    public static void stopPropertyChange(IPageCache pageCache) {
        pageCache.put(STOP, "true");
    }
    public static void releasePropertyChange(IPageCache pageCache) {
        pageCache.put(STOP, "false");
    }
    public static boolean isStopPropertyChange(IPageCache pageCache) {
        if ("true".equals(pageCache.get(STOP))){
            return true;
        }
        return false;
    }
}
