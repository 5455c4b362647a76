/*
 * Collects the items of an RSS feed as a SAX parser walks it. Text between tags gathers in one
 * shared buffer that startElement clears and endElement reads, and the current item exists only
 * between an item's start and end tags. Elements outside an item are ignored, so channel-level
 * title or link reach no item. Parse the feed with this handler, then read getItems.
 */
package com.syledor.tapatalkcc.rssparser;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;

/**
 * Reads the items of an RSS 2.0 feed: title, pubDate, link, and as content content:encoded, or
 * the description where an item has no content:encoded.
 */
public class RssXMLHandler extends DefaultHandler {
    private ArrayList<RssItem> items = new ArrayList<RssItem>();
    private RssItem item;
    private StringBuilder text = new StringBuilder();

    public ArrayList<RssItem> getItems() {
        return items;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // Clearing at every start tag means the buffer holds only the text since the last tag, so
        // a child's text never leaks into its parent's value.
        text.setLength(0);
        if (name(localName, qName).equals("item")) {
            item = new RssItem();
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        String name = name(localName, qName);
        // Outside an item, e.g. the channel's own title, the element is dropped.
        if (item == null) {
            return;
        }
        String value = text.toString().trim();
        if (name.equals("item")) {
            if (item.getContent().length() == 0) {
                item.setContent(item.getDescription());
            }
            items.add(item);
            item = null;
        } else if (name.equals("title")) {
            item.setTitle(value);
        } else if (name.equals("pubDate")) {
            item.setPubDate(value);
        } else if (name.equals("link")) {
            item.setLink(value);
        } else if (name.equals("description")) {
            item.setDescription(value);
        } else if (qName.equals("content:encoded") || name.equals("encoded")) {
            item.setContent(value);
        }
        text.setLength(0);
    }

    private static String name(String localName, String qName) {
        // A namespace-aware parser gives the local name; otherwise localName is empty and the
        // qualified name is used.
        return localName != null && localName.length() > 0 ? localName : qName;
    }
}
