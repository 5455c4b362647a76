/*
 * Holds one forum topic's listing data as a serializable bean that is filled through setters and
 * read through getters. The data covers the forum, the author, the last poster and reply time,
 * reply and view counts, title, preview text, icon URL, and subscription and attachment flags.
 * Most string fields start empty rather than null, but the author, last-poster, display-name, icon
 * and home-data strings start null. getReplyString is the one method with logic: it turns the two
 * counters into a short label.
 */
package com.syledor.tapatalkcc.bean;

import android.app.Activity;

import java.io.Serializable;
import java.util.Date;

/**
 * Serializable, so any field added here must also be serializable, or serializing a Topic fails at
 * run time.
 */
public class Topic extends BaseBean implements Serializable {
    private String forumId = "";
    private String forumName = "";
    private String authorName;
    private String authorId;
    /**
     * The setter stores the caller's Date reference as it is, and the getter returns that same
     * reference.
     */
    private Date lastReplyTime;
    private String lastPosterId;
    private String lastPosterName;
    private String lastPosterDisplayName;
    /**
     * Both counters start at 0, and a view count of 0 hides the view part of getReplyString.
     */
    private int replyCount = 0;
    private int viewCount = 0;
    private String shortContent = "";
    private String title = "";
    private String icon_url;
    private String id = "";
    private boolean isSubscribe = false;
    private boolean newPost;
    private String authorDisplayName;
    private String home_data_firsttime;
    private String home_data_lasttime;
    /**
     * Starts true, so a topic counts as subscribable until setCanSubscribe(false) is called.
     */
    private boolean canSubscribe = true;

    public void setAttachFlag(int f) {
        attachment_flag = f;
    }

    public int getAttachFlag() {
        return attachment_flag;
    }

    /**
     * Read and written only through getAttachFlag and setAttachFlag, and starts at 0.
     */
    private int attachment_flag = 0;

    public String getHome_data_firsttime() {
        return home_data_firsttime;
    }

    public void setHome_data_firsttime(String home_data_firsttime) {
        this.home_data_firsttime = home_data_firsttime;
    }

    public String getHome_data_lasttime() {
        return home_data_lasttime;
    }

    public void setHome_data_lasttime(String home_data_lasttime) {
        this.home_data_lasttime = home_data_lasttime;
    }

    public String getAuthorDisplayName() {
        return authorDisplayName;
    }

    public void setAuthorDisplayName(String authorDisplayName) {
        this.authorDisplayName = authorDisplayName;
    }

    public void setSubscribe(boolean isSubscribe) {
        this.isSubscribe = isSubscribe;
    }

    public boolean isSubscribe() {
        return isSubscribe;
    }

    public String getLastPosterDisplayName() {
        return lastPosterDisplayName;
    }

    public void setLastPosterDisplayName(String lastPosterDisplayName) {
        this.lastPosterDisplayName = lastPosterDisplayName;
    }

    public String getIconUrl() {
        return icon_url;
    }

    public void setIconUrl(String icon_url) {
        this.icon_url = icon_url;
    }

    public String getForumId() {
        return forumId;
    }

    public void setForumId(String forumId) {
        this.forumId = forumId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAuthorId() {
        return authorId;
    }

    public void setAuthorId(String authorId) {
        this.authorId = authorId;
    }

    public Date getLastReplyTime() {
        return lastReplyTime;
    }

    public void setLastReplyTime(Date lastReplyTime) {
        this.lastReplyTime = lastReplyTime;
    }

    public int getReplyCount() {
        return replyCount;
    }

    public void setReplyCount(int replyCount) {
        this.replyCount = replyCount;
    }

    /**
     * Builds a "replies/views" label with each count shortened. Above 1,000,000 a count becomes
     * whole millions plus "M", above 1,000 whole thousands plus "K", and otherwise it stays the
     * plain number. Integer division truncates, so 2,500 replies and 1,500,000 views give "2K/1M".
     * Exactly 1000 stays "1000" because the tests are strict.
     */
    public String getReplyString(Activity mContext) {
        String replyStr = replyCount + "";
        String viewStr = viewCount + "";
        // The million test must run first, because 2,000,000 also exceeds 1,000 and would
        // otherwise read "2000K".
        if (viewCount > 1000000) {
            viewStr = (viewCount / 1000000) + "M";
        } else if (viewCount > 1000) {
            viewStr = (viewCount / 1000) + "K";
        }
        if (replyCount > 1000000) {
            replyStr = (replyCount / 1000000) + "M";
        } else if (replyCount > 1000) {
            replyStr = (replyCount / 1000) + "K";
        }
        // With 0 views only the reply part is returned, so 12 replies and 0 views give "12".
        if (viewCount != 0) {
            return replyStr + "/" + viewStr;
        } else {
            return replyStr;
        }
    }

    public int getViewCount() {
        return viewCount;
    }

    public void setViewCount(int viewCount) {
        this.viewCount = viewCount;
    }

    public String getShortContent() {
        return shortContent;
    }

    public void setShortContent(String shortContent) {
        this.shortContent = shortContent;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLastPosterId() {
        return lastPosterId;
    }

    public void setLastPosterId(String lastPosterId) {
        this.lastPosterId = lastPosterId;
    }

    public String getLastPosterName() {
        return lastPosterName;
    }

    public void setLastPosterName(String lastPosterName) {
        this.lastPosterName = lastPosterName;
    }

    public String getForumName() {
        return forumName;
    }

    public void setForumName(String forumName) {
        this.forumName = forumName;
    }

    public String getAuthorName() {
        return authorName;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    /**
     * newPost has no initializer, so this returns false until setNewPost(true) is called.
     */
    public boolean getNewPost() {
        return newPost;
    }

    public void setNewPost(boolean newPost) {
        this.newPost = newPost;
    }

    public void setCanSubscribe(boolean canSubscribe) {
        this.canSubscribe = canSubscribe;
    }

    public boolean isCanSubscribe() {
        return canSubscribe;
    }
}
