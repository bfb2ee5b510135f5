package com.torvoria.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Configuration of the PostProcessor
 *
 * Loads postprocessor.properties from the classpath; a Java system property of the same name
 * (-Dkey=value) overrides the value of the file.
 */
public class PropertiesManager {
  private final Properties properties = new Properties();

  /**
   * Loads the shipped configuration
   *
   * @throws IOException
   */
  public void init() throws IOException {
    try (InputStream in = PropertiesManager.class.getResourceAsStream("/postprocessor.properties")) {
      properties.load(in);
    }
  }

  /**
   * @param key the property name
   * @return the system property of that name if set, else the configured value, else null
   */
  public String getProperty(String key) {
    return System.getProperty(key, properties.getProperty(key));
  }
}
