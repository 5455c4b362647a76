package com.syledor.tapatalkcc.bean;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * State of one open forum: where it is, who is logged in, what its get_config reply allows and the
 * session cookies. Serializable so it travels with the intents between the forum screens.
 */
public class ForumStatus implements Serializable {
    public static boolean isSearch = false;
    public static String searchQuery = null;
    public static ForumStatus currentForumStatus = null;
    public static int adNumber = 0;

    public String admob_id;
    public HashMap<String, String> cookies = new HashMap<String, String>();

    private String url;
    private String forumId;
    private String forumName;
    private String actionId;
    private String folder;
    private String ext;
    private String user = "";
    private String password = "";
    private boolean login = false;
    private boolean canPm = false;
    private boolean canSendPm = false;
    private int maxAttachments = 0;
    private boolean lightTheme = false;
    private boolean useOldLogin = false;
    private HashSet<String> newPostForums = new HashSet<String>();

    private int apiLevel = 0;
    private String version = "";
    private boolean disableLatest = false;
    private boolean markForum = false;
    private boolean reportPost = false;
    private boolean disableBBCode = false;
    private boolean gotoUnread = false;

    /**
     * Takes the get_config reply. Flags come as "0"/"1" strings, as Booleans or as Integers.
     */
    public void setConfig(HashMap config) {
        Object level = config.get("api_level");
        if (level != null) {
            try {
                apiLevel = Integer.parseInt(level.toString().trim());
            } catch (NumberFormatException e) {
                apiLevel = 0;
            }
        }
        version = config.get("version") == null ? "" : config.get("version").toString();
        disableLatest = flag(config.get("disable_latest"));
        markForum = flag(config.get("mark_forum"));
        reportPost = flag(config.get("report_post"));
        disableBBCode = flag(config.get("disable_bbcode"));
        gotoUnread = flag(config.get("goto_unread"));
    }

    public static boolean flag(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof byte[]) {
            value = new String((byte[]) value);
        }
        return value != null && !value.toString().trim().equals("0") && !value.toString().trim().equals("")
                && !value.toString().trim().equalsIgnoreCase("false");
    }

    public int getApiLevel() {
        return apiLevel;
    }

    public String getAuthroizeUserFunction() {
        return apiLevel >= 3 && !useOldLogin ? "login" : "authorize_user";
    }

    /**
     * The params of getAuthroizeUserFunction() for the saved account, as ForumRootAdapter sends
     * them: the name as UTF-8 bytes, the password too from api level 3 unless old login is forced,
     * else as text.
     */
    public ArrayList getLoginParams() {
        ArrayList params = new ArrayList();
        params.add(user.getBytes(StandardCharsets.UTF_8));
        params.add(apiLevel >= 3 && !useOldLogin ? password.getBytes(StandardCharsets.UTF_8) : password);
        return params;
    }

    public String getNewTopicFunction() {
        return "new_topic";
    }

    public boolean isUseOldLogin() {
        return useOldLogin;
    }

    public boolean isVB() {
        return version.toLowerCase().startsWith("vb");
    }

    public boolean isIP() {
        return version.toLowerCase().startsWith("ip");
    }

    public boolean isPB() {
        return version.toLowerCase().startsWith("pb");
    }

    public boolean isSMF() {
        return version.toLowerCase().startsWith("smf");
    }

    public boolean isDisableLatest() {
        return disableLatest;
    }

    public boolean isMarkSubForum() {
        return markForum;
    }

    public boolean isReportPost() {
        return reportPost;
    }

    public boolean isDisableBBCode() {
        return disableBBCode;
    }

    public boolean isSupportGoUnread() {
        return gotoUnread;
    }

    public boolean hasAd() {
        return admob_id != null && admob_id.length() > 0;
    }

    /**
     * The Cookie header for this session, e.g. "sid=1; user=2".
     */
    public String getCookie() {
        StringBuilder header = new StringBuilder();
        for (Iterator<Map.Entry<String, String>> it = cookies.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, String> cookie = it.next();
            header.append(cookie.getKey()).append('=').append(cookie.getValue());
            if (it.hasNext()) {
                header.append("; ");
            }
        }
        return header.toString();
    }

    public void addNewPostForForum(String id) {
        newPostForums.add(id);
    }

    public boolean checkNewPost(String id) {
        return newPostForums.contains(id);
    }

    public void cleanNewPost(String id) {
        newPostForums.remove(id);
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * The forum address with one trailing slash, ready for a page name.
     */
    public String getPrefectUrl() {
        return url.endsWith("/") ? url : url + "/";
    }

    public String getForumId() {
        return forumId;
    }

    public String getforumId() {
        return forumId;
    }

    public void setforumId(String forumId) {
        this.forumId = forumId;
    }

    public String getforumName() {
        return forumName;
    }

    public void setforumName(String forumName) {
        this.forumName = forumName;
    }

    public String getActionId() {
        return actionId;
    }

    public String getActivityID() {
        return actionId;
    }

    public void setActionId(String actionId) {
        this.actionId = actionId;
    }

    public String getFolder() {
        return folder == null || folder.length() == 0 ? "mobiquo" : folder;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public String getExt() {
        return ext == null || ext.length() == 0 ? "php" : ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassWord() {
        return password;
    }

    public String getRawPassWord() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isLogin() {
        return login;
    }

    public void setLogin(boolean login) {
        this.login = login;
    }

    public boolean isCanPm() {
        return canPm;
    }

    public void setCanPm(boolean canPm) {
        this.canPm = canPm;
    }

    public boolean isCanSendPm() {
        return canSendPm;
    }

    public void setCanSendPm(boolean canSendPm) {
        this.canSendPm = canSendPm;
    }

    public void setMaxAttachments(Integer maxAttachments) {
        this.maxAttachments = maxAttachments;
    }

    public boolean isLightTheme() {
        return lightTheme;
    }

    public void setTheme(boolean lightTheme) {
        this.lightTheme = lightTheme;
    }
}
