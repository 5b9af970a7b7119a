/*
 * Stand-in for the platform's resource bundles: reads every properties file under the folder of
 * value-param "resources-folder" (the webapp's resource files), a file named "..._<language>.properties"
 * giving the strings of that language, and answers a key in a locale's language, else from the
 * files without a language.
 */
package org.welvelix.services.resources;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.welvelix.container.xml.InitParams;
import org.welvelix.container.xml.ValueParam;

/**
 * The resource strings of the platform.
 */
public class ResourceBundleService {

  private static final Pattern          LANGUAGE = Pattern.compile("_([a-z]{2})\\.properties$");

  private final Map<String, Properties> strings  = new HashMap<>();

  /**
   * @param initParams value-param "resources-folder"; without it there are no strings
   */
  public ResourceBundleService(InitParams initParams) {
    ValueParam folder = initParams.getValueParam("resources-folder");
    if (folder == null) {
      return;
    }
    try (Stream<Path> files = Files.walk(Path.of(folder.getValue()))) {
      for (Path file : files.filter(f -> f.toString().endsWith(".properties")).toList()) {
        Matcher language = LANGUAGE.matcher(file.getFileName().toString());
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
          strings.computeIfAbsent(language.find() ? language.group(1) : "", l -> new Properties()).load(reader);
        }
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /**
   * @param key a resource key
   * @param locale the locale
   * @return the string of the key, or null
   */
  public String getSharedString(String key, Locale locale) {
    String text = strings.getOrDefault(locale.getLanguage(), new Properties()).getProperty(key);
    return text != null ? text : strings.getOrDefault("", new Properties()).getProperty(key);
  }
}
