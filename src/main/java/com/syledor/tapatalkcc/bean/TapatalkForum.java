/*
 * Holds one forum's data and builds it from an untyped map whose keys come in two naming styles,
 * such as forum_name or name. getForum checks the prefixed key first for each field, decodes name
 * and description from UTF-8 bytes, and passes each non-empty icon link to an optional bitmap
 * loader together with the forum itself. The remaining getters and setters only store and return
 * fields.
 */
package com.syledor.tapatalkcc.bean;

import com.syledor.tapatalkcc.Util;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;

public class TapatalkForum extends BaseBean implements Serializable {

    private Integer id;
    private String name;
    private String description;
    private Date creationDate;
    private String iconUrl;
    private String folder;
    private String ext;
    private String url;
    private String admobId;
    private String userName;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getFolder() {
        return folder;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    /**
     * Expects id as Integer, name and description as byte arrays, created as Date and the other
     * fields as String; a value of another type makes its cast throw ClassCastException. Absent
     * optional keys leave their fields null.
     */
    public static TapatalkForum getForum(
            HashMap item,
            Util.BitMapLoader bitMapLoader) {
        TapatalkForum tapatalkForum = new TapatalkForum();

        // A map with neither key gives a null id, because get returns null and casting null to
        // Integer succeeds.
        if (item.containsKey("forum_id")) {
            tapatalkForum.setId((Integer) item.get("forum_id"));
        } else {
            tapatalkForum.setId((Integer) item.get("id"));
        }
        try {
            if (item.containsKey("forum_name")) {
                // If neither name key is present, the byte array is null and the String
                // constructor throws NullPointerException; the same holds for the description
                // keys.
                String name = new String((byte[]) item.get("forum_name"),
                        "UTF-8");
                tapatalkForum.setName(name);
            } else {
                String name = new String((byte[]) item.get("name"), "UTF-8");
                tapatalkForum.setName(name);
            }

            if (item.containsKey("forum_description")) {
                String desc = new String(
                        (byte[]) item.get("forum_description"), "UTF-8");
                tapatalkForum.setDescription(desc);
            } else {
                String desc = new String((byte[]) item.get("description"),
                        "UTF-8");
                tapatalkForum.setDescription(desc);
            }

        } catch (UnsupportedEncodingException e) {
            // If decoding fails, the name or description stays null and the method carries on with
            // the remaining keys.
            e.printStackTrace();
        }
        // Only the created key is read for the date, with no fallback key.
        if (item.containsKey("created"))
            tapatalkForum.setCreationDate((Date) item.get("created"));

        if (item.containsKey("mobiquo_dir")) {
            tapatalkForum.setFolder((String) item.get("mobiquo_dir"));
        }

        if (item.containsKey("extension")) {
            tapatalkForum.setExt((String) item.get("extension"));
        }
        
        if(item.containsKey("admob_android")){
            tapatalkForum.setAdmobId((String)item.get("admob_android"));
        }

        // Falls back to url; when both keys are absent the url stays null.
        if (item.containsKey("forum_url"))
            tapatalkForum.setUrl((String) item.get("forum_url"));
        else
            tapatalkForum.setUrl((String) item.get("url"));

        // Empty strings are skipped, so a blank logo neither sets the icon link nor reaches the
        // loader.
        if (item.get("logo") != null
                && ((String) item.get("logo")).length() > 0) {

            tapatalkForum.setIconUrl((String) item.get("logo"));
            
            // The loader is optional; with null, only the link is stored.
            if(bitMapLoader!=null){
                bitMapLoader.addElement(tapatalkForum, tapatalkForum.getIconUrl());
            }
        }

        // Checked after logo, so when both keys hold text forum_icon_url wins, and the loader
        // receives this forum twice, once per link.
        if (item.get("forum_icon_url") != null
                && ((String) item.get("forum_icon_url")).length() > 0) {

            tapatalkForum.setIconUrl((String) item.get("forum_icon_url"));
            
            if(bitMapLoader!=null){
                bitMapLoader.addElement(tapatalkForum, tapatalkForum.getIconUrl());
            }
        }

        return tapatalkForum;
    }

    /**
     * getForum never sets this, so it stays null until a caller sets it.
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }
    
    public void setAdmobId(String admobId){
        this.admobId = admobId;
    }
    
    public String getAdmobId(){
        return admobId;
    }

}
