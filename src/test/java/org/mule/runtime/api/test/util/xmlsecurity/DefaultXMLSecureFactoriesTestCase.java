/*
 * Checks that the DocumentBuilderFactory returned by XMLSecureFactories.createWithConfig parses
 * according to its three boolean flags. With the third flag false an inline DOCTYPE is rejected,
 * and with it true the DOCTYPE is accepted. External entities are tested with a SYSTEM entity that
 * points at a file created by the TemporaryFolder rule, which removes the file after each test.
 * The xml helper turns string literals into UTF-8 streams, so none of the tests touch the network.
 */
package org.mule.runtime.api.test.util.xmlsecurity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mule.runtime.api.util.xmlsecurity.XMLSecureFactories;
import org.w3c.dom.Document;
import org.xml.sax.SAXParseException;

public class DefaultXMLSecureFactoriesTestCase {

  /**
   * Only an internal entity is declared and then used in an attribute, so parsing this document
   * needs DOCTYPE support but no external reads.
   */
  private static final String DOCTYPE_DOC =
      "<?xml version=\"1.0\"?>"
          + "<!DOCTYPE root [ <!ENTITY ns \"urn:example:namespace\"> ]>"
          + "<root attr=\"&ns;\">text</root>";

  @Rule
  public TemporaryFolder temporaryFolder = new TemporaryFolder();

  private static InputStream xml(String content) {
    return new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
  }

  @Test
  public void allowsDoctypeWhenConfigured() throws Exception {
    DocumentBuilderFactory dbf =
        XMLSecureFactories.createWithConfig(false, false, true)
            .getDocumentBuilderFactory();
    // The parse succeeds only if DOCTYPE is allowed, and the tag check confirms that a whole
    // document was returned.
    Document doc = dbf.newDocumentBuilder().parse(xml(DOCTYPE_DOC));
    MatcherAssert.assertThat(doc.getDocumentElement().getTagName(), Matchers.is("root"));
  }

  @Test
  public void rejectsDoctypeWhenNotAllowed() throws ParserConfigurationException, IOException {
    DocumentBuilderFactory dbf =
        XMLSecureFactories.createWithConfig(false, false, false)
            .getDocumentBuilderFactory();
    DocumentBuilder documentBuilder = dbf.newDocumentBuilder();
    try (InputStream input = xml(DOCTYPE_DOC)) {
      // assertThrows requires the parse to fail with a SAXParseException, and the message check
      // ties that failure to the DOCTYPE rule rather than to some other parse error.
      SAXParseException exception =
          Assert.assertThrows(SAXParseException.class, () -> documentBuilder.parse(input));
      MatcherAssert.assertThat(exception.getMessage(), Matchers.containsString("DOCTYPE is disallowed"));
    }
  }

  @Test
  public void resolvesExternalEntitiesOnlyWhenConfigured() throws Exception {
    // The first two flags together decide whether the external file's text reaches the document.
    File external = temporaryFolder.newFile("external.txt");
    Files.write(external.toPath(), "secret".getBytes(StandardCharsets.UTF_8));
    String doc = "<?xml version=\"1.0\"?>"
        + "<!DOCTYPE root [ <!ENTITY ext SYSTEM \"" + external.toURI() + "\"> ]>"
        + "<root>&ext;</root>";

    // With all three flags true the entity is expanded, and the root text becomes the file's
    // content.
    Document resolved = XMLSecureFactories.createWithConfig(true, true, true)
        .getDocumentBuilderFactory().newDocumentBuilder().parse(xml(doc));
    MatcherAssert.assertThat(resolved.getDocumentElement().getTextContent(), Matchers.is("secret"));

    Document unresolved = XMLSecureFactories.createWithConfig(false, false, true)
        .getDocumentBuilderFactory().newDocumentBuilder().parse(xml(doc));
    // DOCTYPE is still allowed here, so the parse must succeed, and the check passes whether the
    // entity is dropped or left unexpanded, as long as the file text is absent.
    MatcherAssert.assertThat(unresolved.getDocumentElement().getTextContent(), Matchers.not(Matchers.containsString("secret")));
  }
}
