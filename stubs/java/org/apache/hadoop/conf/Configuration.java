// Stand-in for Hadoop's Configuration: the settings of core-site.xml, then yarn-site.xml, read
// from the class path.
package org.apache.hadoop.conf;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Configuration {

  private final Map<String, String> properties = new HashMap<>();

  public Configuration() {
    load("core-site.xml");
    load("yarn-site.xml");
  }

  /** Reads each {@code <property><name/><value/></property>} of the resource, when present. */
  private void load(String resource) {
    URL url = Configuration.class.getClassLoader().getResource(resource);
    if (url == null) {
      return;
    }
    try (InputStream in = url.openStream()) {
      NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
          .getElementsByTagName("property");
      for (int i = 0; i < list.getLength(); i++) {
        Element property = (Element) list.item(i);
        set(property.getElementsByTagName("name").item(0).getTextContent().trim(),
            property.getElementsByTagName("value").item(0).getTextContent().trim());
      }
    } catch (Exception e) {
      throw new IllegalArgumentException("Cannot read settings from " + url, e);
    }
  }

  /**
   * Unlike Hadoop's Configuration, this stub expands no ${...} variables in the value it returns.
   */
  public String get(String name) {
    return properties.get(name);
  }

  public String get(String name, String defaultValue) {
    return properties.getOrDefault(name, defaultValue);
  }

  public int getInt(String name, int defaultValue) {
    String value = get(name);
    return value == null ? defaultValue : Integer.parseInt(value);
  }

  public boolean getBoolean(String name, boolean defaultValue) {
    String value = get(name);
    // Any text but "true" gives false here, where Hadoop gives the default for anything other than
    // true or false.
    return value == null ? defaultValue : Boolean.parseBoolean(value);
  }

  public void set(String name, String value) {
    properties.put(name, value);
  }
}
