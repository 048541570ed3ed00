package unnamed;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Talks to the Last.fm web service: fetches a reply, parses it as XML and reads element text.
 */
public class LastFmClient {

    /**
     * Opens an HTTP GET on url and returns the reply body.
     */
    public InputStream fetchXml(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("GET");
        connection.setDoInput(true);
        connection.connect();
        return connection.getInputStream();
    }

    /**
     * Parses the whole stream into a DOM document and closes the stream.
     */
    public Document parseXml(InputStream stream) throws IOException, ParserConfigurationException, SAXException {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream);
        } finally {
            stream.close();
        }
    }

    /**
     * The text inside the element, e.g. the image URL of an image element.
     */
    public String getElementValue(Element element) {
        return element.getTextContent();
    }
}
