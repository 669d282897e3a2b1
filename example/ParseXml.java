import java.io.File;

import javax.xml.parsers.DocumentBuilder;

import org.mule.runtime.api.util.xmlsecurity.XMLSecureFactories;

/**
 * Parses each file with a parser configured by the three flags and prints its root element's name, or the parser's error.
 */
public class ParseXml {

  public static void main(String[] args) throws Exception {
    DocumentBuilder builder = XMLSecureFactories.createWithConfig(Boolean.parseBoolean(args[0]),
                                                                  Boolean.parseBoolean(args[1]),
                                                                  Boolean.parseBoolean(args[2]))
        .getDocumentBuilderFactory().newDocumentBuilder();
    // Keeps the parser's own report off the standard error stream; the message is printed below.
    builder.setErrorHandler(null);
    for (int i = 3; i < args.length; i++) {
      try {
        System.out.println(args[i] + ": " + builder.parse(new File(args[i])).getDocumentElement().getTagName());
      } catch (Exception e) {
        System.out.println(args[i] + ": error: " + e.getMessage());
      }
    }
  }
}
