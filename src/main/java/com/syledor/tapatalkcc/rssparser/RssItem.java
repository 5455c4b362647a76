/*
 * Holds one RSS feed entry as seven strings, all starting empty, filled either through the
 * package-private constructors or through the setters. getContentUTF prepares the content HTML for
 * display: it forces image widths to 100% and heights to auto, then re-decodes the text as UTF-8.
 * toString flattens every field except content into one pipe-separated line.
 */
package com.syledor.tapatalkcc.rssparser;

import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RssItem {
    private String _name = "";
    private String _title = "";
    private String _link = "";
    private String _description = "";
    private String _category = "";
    private String _pubDate = "";
    private String _content = "";

    /**
     * Package-private, so items can be constructed only by classes in the rssparser package.
     */
    RssItem() {
    }

    RssItem(String nName, String nTitle, String nLink, String nDescription, String nCategory, String nPubDate,
            String content) {
        this._name = nName;
        this._title = nTitle;
        this._link = nLink;
        this._description = nDescription;
        this._category = nCategory;
        this._pubDate = nPubDate;
        this._content = content;
    }

    public String getName() {
        return _name;
    }

    public String getTitle() {
        return _title;
    }

    public String getLink() {
        return _link;
    }

    public String getDescription() {
        return _description;
    }

    public String getContent() {
        return _content;
    }

    public String getContentUTF() {
        String content = _content;
        // Matches from an <img to the nearest width= whose value is quoted digits, and because .
        // skips newlines the match must sit on one line. For example, width="320" becomes
        // width="100%", while unquoted or non-numeric values are left alone.
        String partten = "(<img.+?width=)(\"\\d+\")";
        String replace = "$1\"100%\"";
        // The same rewrite applies to height, so height="240" becomes height="auto".
        String partten1 = "(<img.+?height=)(\"\\d+\")";
        String replace1 = "$1\"auto\"";
        Pattern pattern = Pattern.compile(partten);
        Matcher matcher = pattern.matcher(content);
        content = matcher.replaceAll(replace);
        pattern = Pattern.compile(partten1);
        matcher = pattern.matcher(content);
        content = matcher.replaceAll(replace1);
        try {
            // Encodes with the platform default charset and decodes as UTF-8. If this throws, the
            // regex-rewritten content is still returned.
            content = new String(content.getBytes(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return content;
    }

    public String getCategory() {
        return _category;
    }

    public String getPubDate() {
        return _pubDate;
    }

    public void setName(String value) {
        _name = value;
    }

    public void setTitle(String value) {
        _title = value;
    }

    public void setLink(String value) {
        _link = value;
    }

    public void setDescription(String value) {
        _description = value;
    }

    public void setContent(String value) {
        _content = value;
    }

    public void setCategory(String value) {
        _category = value;
    }

    public void setPubDate(String value) {
        _pubDate = value;
    }

    @Override
    public String toString() {
        // The line starts with "D", then adds name, title, link, description, category and
        // pubDate, each after a "|". With only the title "T" set, the result is "D||T||||".
        String ret = "D";

        ret += "|" + _name;
        ret += "|" + _title;
        ret += "|" + _link;
        ret += "|" + _description;
        ret += "|" + _category;
        ret += "|" + _pubDate;
        return ret;
    }
}
