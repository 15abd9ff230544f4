/* Stand-in for the form platform: a form's page cache, text values by key. */
package kd.bos.form;

import java.util.Map;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void put(Map<String, String> values);

    void remove(String key);

    default void batchRemove(java.util.List<String> keys) {
        keys.forEach(this::remove);
    }

    Map<String, String> getAll();

    void saveChanges();
}
