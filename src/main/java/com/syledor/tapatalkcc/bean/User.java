package com.syledor.tapatalkcc.bean;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;

/**
 * One forum user: the profile of get_user_info, or one entry of get_online_users' list. Only
 * user_name, display_name and icon_url are common to both; the others stay null or false when the
 * reply leaves them out.
 */
public class User extends BaseBean implements Serializable {
    private String user_name;
    private String display_name;
    private Integer post_count;
    private Date reg_time;
    private boolean online = false;
    private String icon_url;

    /**
     * Text fields arrive as UTF-8 bytes; every field is optional.
     */
    public static User createUserBean(HashMap data) {
        User user = new User();
        // Both are cast straight from the map and stay null when absent, which is why they are
        // Integer and Date rather than primitives.
        user.post_count = (Integer) data.get("post_count");
        user.reg_time = (Date) data.get("reg_time");
        // An absent or null is_online leaves false.
        if (data.get("is_online") != null) {
            user.online = (Boolean) data.get("is_online");
        }
        // icon_url arrives as a String, unlike the name fields, which arrive as bytes.
        user.icon_url = (String) data.get("icon_url");
        try {
            user.user_name = text(data, "user_name");
            user.display_name = text(data, "display_name");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this branch is never taken.
            e.printStackTrace();
        }
        return user;
    }

    private static String text(HashMap data, String key) throws UnsupportedEncodingException {
        // Returns null for an absent or null key.
        return data.get(key) == null ? null : new String((byte[]) data.get(key), "UTF-8");
    }

    public String getUser_name() {
        return user_name;
    }

    /**
     * null when the server sent no display name.
     */
    public String getDisplay_name() {
        return display_name;
    }

    public Integer getPost_count() {
        return post_count;
    }

    public Date getReg_time() {
        return reg_time;
    }

    public boolean isOnline() {
        return online;
    }

    public String getIcon_url() {
        return icon_url;
    }
}
