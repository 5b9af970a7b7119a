/*
 * Stand-in for the platform's kernel configuration reader: parses a configuration file (components
 * with key, type and init-params; external-component-plugins) with the JDK's DOM parser, putting
 * the system property of each ${name} in values in its place.
 */
package org.welvelix.container.configuration;

import java.io.InputStream;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.welvelix.container.xml.Component;
import org.welvelix.container.xml.ComponentPlugin;
import org.welvelix.container.xml.Configuration;
import org.welvelix.container.xml.InitParams;
import org.welvelix.container.xml.PropertiesParam;
import org.welvelix.container.xml.ValueParam;

/**
 * Reads kernel configuration files.
 */
public class ConfigurationUnmarshaller {

  private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)}");

  /**
   * @param url the configuration file
   * @return its components and component plugins
   * @throws Exception when the file can't be read or parsed
   */
  public Configuration unmarshall(URL url) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setIgnoringComments(true);
    Document document;
    try (InputStream in = url.openStream()) {
      document = factory.newDocumentBuilder().parse(in, url.toString());
    }
    Element root = document.getDocumentElement();
    List<Component> components = new ArrayList<>();
    for (Element component : children(root, "component")) {
      components.add(new Component(text(component, "key"), text(component, "type"), initParams(component)));
    }
    List<ComponentPlugin> plugins = new ArrayList<>();
    for (Element external : children(root, "external-component-plugins")) {
      for (Element plugin : children(external, "component-plugin")) {
        plugins.add(new ComponentPlugin(text(external, "target-component"),
                                        text(plugin, "name"),
                                        text(plugin, "set-method"),
                                        text(plugin, "type"),
                                        initParams(plugin)));
      }
    }
    StringWriter xml = new StringWriter();
    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(xml));
    return new Configuration(components, plugins, xml.toString());
  }

  private InitParams initParams(Element parent) {
    List<Element> found = children(parent, "init-params");
    if (found.isEmpty()) {
      return null;
    }
    InitParams params = new InitParams();
    for (Element value : children(found.get(0), "value-param")) {
      ValueParam param = new ValueParam();
      param.setName(text(value, "name"));
      param.setValue(text(value, "value"));
      params.addParameter(param);
    }
    for (Element properties : children(found.get(0), "properties-param")) {
      PropertiesParam param = new PropertiesParam();
      param.setName(text(properties, "name"));
      for (Element property : children(properties, "property")) {
        param.setProperty(property.getAttribute("name"), resolve(property.getAttribute("value")));
      }
      params.addParameter(param);
    }
    return params;
  }

  private List<Element> children(Element parent, String name) {
    List<Element> children = new ArrayList<>();
    for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
      if (node instanceof Element element && name.equals(element.getTagName())) {
        children.add(element);
      }
    }
    return children;
  }

  private String text(Element parent, String name) {
    List<Element> found = children(parent, name);
    return found.isEmpty() ? null : resolve(found.get(0).getTextContent().trim());
  }

  private String resolve(String value) {
    return VARIABLE.matcher(value).replaceAll(variable -> Matcher.quoteReplacement(System.getProperty(variable.group(1),
                                                                                                       variable.group())));
  }
}
