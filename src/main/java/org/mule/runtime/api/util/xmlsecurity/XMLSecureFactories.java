package org.mule.runtime.api.util.xmlsecurity;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Creates XML parser factories configured for how far a document may reach outside itself.
 */
public class XMLSecureFactories {

  private final boolean externalEntities;
  private final boolean expandEntities;
  private final boolean allowDoctype;

  private XMLSecureFactories(boolean externalEntities, boolean expandEntities, boolean allowDoctype) {
    this.externalEntities = externalEntities;
    this.expandEntities = expandEntities;
    this.allowDoctype = allowDoctype;
  }

  /**
   * @param externalEntities whether external general and parameter entities are resolved
   * @param expandEntities whether entity references are expanded
   * @param allowDoctype whether a document may have a DOCTYPE declaration
   */
  public static XMLSecureFactories createWithConfig(boolean externalEntities, boolean expandEntities, boolean allowDoctype) {
    return new XMLSecureFactories(externalEntities, expandEntities, allowDoctype);
  }

  /**
   * @return a new {@link DocumentBuilderFactory} with this configuration applied.
   */
  public DocumentBuilderFactory getDocumentBuilderFactory() {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    try {
      factory.setFeature("http://xml.org/sax/features/external-general-entities", externalEntities);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", externalEntities);
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", !allowDoctype);
    } catch (ParserConfigurationException e) {
      throw new IllegalStateException("The XML parser does not support a required feature", e);
    }
    factory.setExpandEntityReferences(expandEntities);
    return factory;
  }
}
