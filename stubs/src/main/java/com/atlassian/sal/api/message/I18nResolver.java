// Stand-in for SAL's I18nResolver: reads a plug-in's i18n properties from the classpath.
package com.atlassian.sal.api.message;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Properties;

public class I18nResolver {

    private final Properties texts = new Properties();

    /**
     * @param location the i18n resource's location, as the plug-in descriptor gives it
     */
    public I18nResolver(String location) {
        try (InputStream in = I18nResolver.class.getClassLoader().getResourceAsStream(location + ".properties")) {
            if (in == null) {
                throw new IllegalArgumentException("No i18n properties at " + location);
            }
            texts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * An unknown key comes back as the key.
     */
    public String getText(String key, Serializable... arguments) {
        String pattern = texts.getProperty(key);
        return pattern == null ? key : MessageFormat.format(pattern, (Object[]) arguments);
    }
}
