package unnamed;

import android.graphics.Bitmap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.net.URLEncoder;

import javax.xml.parsers.ParserConfigurationException;

/**
 * Finds an image of an artist through Last.fm's artist.getinfo and downloads it.
 */
public class ImageFetcher {

    /**
     * The artist's "extralarge" image, or null when Last.fm knows no image for the artist.
     */
    public static Bitmap fetchBitmap(String artist) throws IOException, ParserConfigurationException, SAXException {
        StringBuilder urlBuilder = new StringBuilder("http://ws.audioscrobbler.com/2.0/");
        urlBuilder.append("?method=artist.getinfo").append("&api_key=").append("YOUR_LASTFM_API_KEY");
        urlBuilder.append("&artist=").append(URLEncoder.encode(artist, "UTF-8"));
        LastFmClient client = new LastFmClient();
        Document document = client.parseXml(client.fetchXml(urlBuilder.toString()));
        // only the image elements right under the first artist count; the similar artists
        // further down carry image elements of their own
        Node artistNode = document.getElementsByTagName("artist").item(0);
        if (artistNode == null)
            return null;
        String imageUrl = null;
        NodeList children = artistNode.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i) instanceof Element) {
                Element child = (Element) children.item(i);
                // a later "extralarge" image overwrites an earlier one, so the last match wins
                if (child.getTagName().equals("image") && child.getAttribute("size").contentEquals("extralarge"))
                    imageUrl = client.getElementValue(child);
            }
        }
        if (imageUrl == null || imageUrl.length() == 0)
            return null;
        return MediaUtils.downloadBitmap(imageUrl);
    }
}
