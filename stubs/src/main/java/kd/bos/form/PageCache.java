// Stand-in for the platform's page cache: string values kept per page id, so an opener can fill
// the cache of a form it is about to show (new PageCache(showParameter.getPageId())).
package kd.bos.form;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PageCache implements IPageCache {
    private static final Map<String, Map<String, String>> PAGES = new ConcurrentHashMap<>();

    private final Map<String, String> values;

    public PageCache(String pageId) {
        this.values = PAGES.computeIfAbsent(pageId, key -> new ConcurrentHashMap<>());
    }

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public void put(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }
}
