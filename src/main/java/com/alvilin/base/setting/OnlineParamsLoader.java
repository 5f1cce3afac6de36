/*
 * Reads the properties resource lazily on the first getInt call, under the class lock, then parses
 * the requested value as a trimmed int.
 */
package com.alvilin.base.setting;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The online parameters, read once from the classpath resource online_params.properties.
 */
public class OnlineParamsLoader {

    private static final String PARAMS_FILE = "/online_params.properties";

    private static Properties sParams;

    public static synchronized int getInt(String key, int defaultValue) {
        if (sParams == null) {
            sParams = new Properties();
            try (InputStream in = OnlineParamsLoader.class.getResourceAsStream(PARAMS_FILE)) {
                // A missing resource leaves the table empty, so every key yields its default.
                if (in != null) {
                    sParams.load(in);
                }
            } catch (IOException e) {
                // A failed read is not retried, because sParams is already set.
                e.printStackTrace();
            }
        }
        try {
            return Integer.parseInt(sParams.getProperty(key, "").trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
