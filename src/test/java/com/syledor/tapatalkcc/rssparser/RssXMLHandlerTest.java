/*
 * Tests that RssXMLHandler, driven by a JDK SAX parser, collects one RssItem per item element of a
 * two-item RSS 2.0 feed. Parsing runs with namespace awareness both off and on. SAX reports
 * element names differently in the two modes, and content:encoded must be recognised either way.
 */
package com.syledor.tapatalkcc.rssparser;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.xml.sax.InputSource;

public class RssXMLHandlerTest {
    /**
     * The first item has both a description and content:encoded with markup inside CDATA. The
     * second has only a description and a title with an escaped ampersand.
     */
    private static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<rss version=\"2.0\" xmlns:content=\"http://purl.org/rss/1.0/modules/content/\">"
            + "<channel><title>School news</title><link>http://news.example/</link>"
            + "<item><title>Open day</title><link>http://news.example/1</link>"
            + "<pubDate>Mon, 07 Dec 2026 10:00:00 +0000</pubDate><description>Short</description>"
            + "<content:encoded><![CDATA[<p>Come <b>in</b></p>]]></content:encoded></item>"
            + "<item><title>Exams &amp; dates</title><link>http://news.example/2</link>"
            + "<pubDate>Tue, 08 Dec 2026 10:00:00 +0000</pubDate><description>Only a description</description></item>"
            + "</channel></rss>";

    private static ArrayList<RssItem> parse(boolean namespaceAware) throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(namespaceAware);
        RssXMLHandler handler = new RssXMLHandler();
        factory.newSAXParser().parse(new InputSource(new StringReader(FEED)), handler);
        return handler.getItems();
    }

    @Test
    public void readsItemsWithTheirContent() throws Exception {
        for (boolean namespaceAware : new boolean[] {false, true}) {
            ArrayList<RssItem> items = parse(namespaceAware);
            assertEquals(2, items.size());
            assertEquals("Open day", items.get(0).getTitle());
            assertEquals("http://news.example/1", items.get(0).getLink());
            assertEquals("Mon, 07 Dec 2026 10:00:00 +0000", items.get(0).getPubDate());
            // When both are present, content:encoded wins over the description, and the CDATA
            // markup is kept as text.
            assertEquals("<p>Come <b>in</b></p>", items.get(0).getContent());
            assertEquals("Exams & dates", items.get(1).getTitle());
            // Without content:encoded, the content falls back to the description.
            assertEquals("Only a description", items.get(1).getContent());
        }
    }
}
