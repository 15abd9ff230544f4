/* Stand-in for the form platform: reads a system property as a configuration value. */
package kd.bos.util;

public class ConfigurationUtil {
    public static int getInteger(String key, int defaultValue) {
        return Integer.getInteger(key, defaultValue);
    }
}
