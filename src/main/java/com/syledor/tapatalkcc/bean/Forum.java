package com.syledor.tapatalkcc.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One forum of a forum tree (get_forum, get_subscribed_forum), with its sub-forums.
 */
public class Forum extends BaseBean implements Serializable {
    private String id;
    private String name;
    private String parentId;
    private String logoURL;
    private String url;
    private boolean subOnly = false;
    private boolean isProtected = false;
    private boolean canSubscribe = true;
    private ArrayList<Forum> childForums;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getLogoURL() {
        return logoURL;
    }

    public void setLogoURL(String logoURL) {
        this.logoURL = logoURL;
    }

    /**
     * A non-empty url makes the forum an outside link.
     */
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isSubOnly() {
        return subOnly;
    }

    public void setSubOnly(boolean subOnly) {
        this.subOnly = subOnly;
    }

    public boolean isProtected() {
        return isProtected;
    }

    public void setProtected(boolean isProtected) {
        this.isProtected = isProtected;
    }

    public boolean isCanSubscribe() {
        return canSubscribe;
    }

    public void setCanSubscribe(boolean canSubscribe) {
        this.canSubscribe = canSubscribe;
    }

    /**
     * Null until a child is added.
     */
    public ArrayList<Forum> getChildForums() {
        return childForums;
    }

    public void addChildForum(Forum forum) {
        if (childForums == null) {
            childForums = new ArrayList<Forum>();
        }
        childForums.add(forum);
    }
}
