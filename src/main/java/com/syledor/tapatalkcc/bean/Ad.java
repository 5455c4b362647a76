/*
 * Holds one advertisement's id, text, image and target URLs, width and height, all as unparsed
 * strings, on top of the icon, cookie and extra data inherited from BaseBean.
 */
package com.syledor.tapatalkcc.bean;

import java.io.Serializable;

/**
 * BaseBean is not Serializable, so its fields are not written out; after deserialization icon,
 * cookies and extra are null and size is back to 1.
 */
public class Ad extends BaseBean implements Serializable  {
	/**
	 * Overrides the base localIconUri getter and setter with this field, so for an Ad the BaseBean
	 * copy stays null.
	 */
	private String localIconUri = null;
	public String getLocalIconUri() {
			return localIconUri;
	}
	public void setLocalIconUri(String localIconUri) {
		this.localIconUri = localIconUri;
	}
	private String adsId;
	private String adsText;
	private String adsImgUrl;
	private String adsTargetUrl;
	private String adsWidth;
	private String adsHeight;
	
	public String getAdsId() {
		return adsId;
	}
	public void setAdsId(String adsId) {
		this.adsId = adsId;
	}
	public String getAdsText() {
		return adsText;
	}
	public void setAdsText(String adsText) {
		this.adsText = adsText;
	}
	public String getAdsImgUrl() {
		return adsImgUrl;
	}
	public void setAdsImgUrl(String adsImgUrl) {
		this.adsImgUrl = adsImgUrl;
	}
	public String getAdsTargetUrl() {
		return adsTargetUrl;
	}
	public void setAdsTargetUrl(String adsTargetUrl) {
		this.adsTargetUrl = adsTargetUrl;
	}
	public String getAdsWidth() {
		return adsWidth;
	}
	public void setAdsWidth(String adsWidth) {
		this.adsWidth = adsWidth;
	}
	public String getAdsHeight() {
		return adsHeight;
	}
	public void setAdsHeight(String adsHeight) {
		this.adsHeight = adsHeight;
	}
}
