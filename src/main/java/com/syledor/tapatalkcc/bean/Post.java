/*
 * Builds a search-hit bean from one reply entry, given as a key-to-value map whose text fields
 * arrive as UTF-8 byte arrays and whose other fields arrive already typed. createPostBean copies
 * the typed values by cast, decodes the text fields, directly or through text, and picks fallback
 * keys where the reply may use either a topic or a post variant. Only subscribe has a setter; the
 * other fields are filled once by the factory and then only read.
 */
package com.syledor.tapatalkcc.bean;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;

/**
 * One hit of a post search (search_topic).
 */
public class Post extends BaseBean implements Serializable {
    private String forumId;
    private String forumName;
    private String topicId;
    private String topicTitle = "";
    private String shortContent = "";
    private String authorName;
    private String authorDisplayName;
    private String authorIconUrl;
    private Date postTime;
    private int replyCount = 0;
    private boolean newPost = false;
    private boolean subscribe = false;
    private int attachFlag = 0;

    /**
     * topic_title and short_content are required; the topic author is preferred to the post
     * author, and the last reply time to the post time.
     */
    public static Post createPostBean(HashMap data) {
        Post post = new Post();
        post.forumId = (String) data.get("forum_id");
        post.topicId = (String) data.get("topic_id");
        // The value is cast to Date, so whichever key is chosen must hold a Date object, not a
        // string.
        post.postTime = (Date) (data.get("last_reply_time") != null ? data.get("last_reply_time") : data.get("post_time"));
        if (data.get("reply_number") != null) {
            // Cast and unboxed, so reply_number must map to an Integer when present; when absent
            // the count stays 0.
            post.replyCount = (Integer) data.get("reply_number");
        }
        if (data.get("new_post") != null) {
            post.newPost = (Boolean) data.get("new_post");
        }
        if (data.get("issubscribed") != null) {
            post.subscribe = (Boolean) data.get("issubscribed");
        }
        if (data.get("attachment") != null) {
            // attachment arrives as a string and is parsed, e.g. "1" gives 1; a non-numeric string
            // throws NumberFormatException out of the factory.
            post.attachFlag = Integer.parseInt((String) data.get("attachment"));
        }
        post.authorIconUrl = (String) data.get("icon_url");
        try {
            // These two are decoded without the null check that text makes, which is why the entry
            // must carry both keys.
            post.topicTitle = new String((byte[]) data.get("topic_title"), "UTF-8");
            post.shortContent = new String((byte[]) data.get("short_content"), "UTF-8");
            post.forumName = text(data, "forum_name");
            // containsKey picks the topic key even when its value is null; text then returns null
            // instead of falling back to the post author.
            post.authorName = text(data, data.containsKey("topic_author_name") ? "topic_author_name" : "post_author_name");
            post.authorDisplayName = text(data, data.containsKey("topic_author_display_name") ? "topic_author_display_name"
                    : "post_author_display_name");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to run; if it did, the bean would still be returned with later text fields unset.
            e.printStackTrace();
        }
        return post;
    }

    /**
     * Returns null for a missing key or a null value, otherwise the bytes decoded as UTF-8.
     */
    private static String text(HashMap data, String key) throws UnsupportedEncodingException {
        return data.get(key) == null ? null : new String((byte[]) data.get(key), "UTF-8");
    }

    public String getForumId() {
        return forumId;
    }

    public String getForumName() {
        return forumName;
    }

    public String getTopicId() {
        return topicId;
    }

    public String getTopicTitle() {
        return topicTitle;
    }

    /**
     * Returns the same field as getTopicTitle.
     */
    public String getTitle() {
        return topicTitle;
    }

    public String getShortContent() {
        return shortContent;
    }

    public String getAuthorName() {
        return authorName;
    }

    public String getAuthorDisplayName() {
        return authorDisplayName;
    }

    public String getAuthorIconUrl() {
        return authorIconUrl;
    }

    public Date getPostTime() {
        return postTime;
    }

    public int getReplyCount() {
        return replyCount;
    }

    public boolean getNewPost() {
        return newPost;
    }

    public boolean isSubscribe() {
        return subscribe;
    }

    public void setSubscribe(boolean subscribe) {
        this.subscribe = subscribe;
    }

    public int getAttachFlag() {
        return attachFlag;
    }
}
