/*
 * Holds one private message as plain mutable state set field by field; nothing here parses a
 * reply. Recipients accumulate in a list that setMsgTo appends to and getMsgToString joins for
 * display, while every other field is replaced by its setter.
 */
package com.syledor.tapatalkcc.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One private message of a PM box (get_box, get_message).
 */
public class PrivateMessage extends BaseBean implements Serializable {
    private String msgId;
    /**
     * Starts at 0 until a setter replaces it; being an Integer, it can also be set to null.
     */
    private Integer msgState = 0;
    private Date sentDate;
    private String msgFrom;
    private String msg_from_display;
    /**
     * Created with the object so setMsgTo and getMsgToString never meet a null list; getMsgTo
     * hands out this same list, so a caller's changes to it show here.
     */
    private List<String> msgTo = new ArrayList<String>();
    private String msgSubject;
    private String shortContent;
    private String textBody;
    private String iconUrl;

    public String getMsgId() {
        return msgId;
    }

    public void setMsgid(String msgId) {
        this.msgId = msgId;
    }

    public Integer getMsgState() {
        return msgState;
    }

    public void setMsgState(Integer msgState) {
        this.msgState = msgState;
    }

    public Date getSentDate() {
        return sentDate;
    }

    public void setSentDate(Date sentDate) {
        this.sentDate = sentDate;
    }

    public String getMsgFrom() {
        return msgFrom;
    }

    public void setMsgFrom(String msgFrom) {
        this.msgFrom = msgFrom;
    }

    public String getMsg_from_display() {
        return msg_from_display;
    }

    public void setMsg_from_display(String msg_from_display) {
        this.msg_from_display = msg_from_display;
    }

    public List<String> getMsgTo() {
        return msgTo;
    }

    /**
     * Adds one recipient.
     */
    public void setMsgTo(String user) {
        // Duplicates are kept: adding the same user twice lists the name twice in getMsgToString.
        msgTo.add(user);
    }

    /**
     * The recipients joined with ", ", or null when there are none.
     */
    public String getMsgToString() {
        if (msgTo.isEmpty()) {
            return null;
        }
        StringBuilder to = new StringBuilder();
        for (String user : msgTo) {
            // The separator goes before every entry but the first, e.g. ["ann", "bob"] gives "ann,
            // bob".
            if (to.length() > 0) {
                to.append(", ");
            }
            to.append(user);
        }
        return to.toString();
    }

    public String getMsgSubject() {
        return msgSubject;
    }

    public void setMsgSubject(String msgSubject) {
        this.msgSubject = msgSubject;
    }

    public String getShortContent() {
        return shortContent;
    }

    public void setShortContent(String shortContent) {
        this.shortContent = shortContent;
    }

    public String getTextBody() {
        return textBody;
    }

    public void setTextBody(String textBody) {
        this.textBody = textBody;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }
}
