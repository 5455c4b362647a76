/*
 * Shared base for bean types, holding an icon bitmap, a cookie string, a local icon URI, an extra
 * string and an integer size, each behind a plain getter and setter.
 */
package com.syledor.tapatalkcc.bean;

import android.graphics.Bitmap;

public class BaseBean {
	private Bitmap icon;
	public Bitmap getIcon() {
		return icon;
	}
	public void setIcon(Bitmap icon) {
		this.icon = icon;
	}
	private String cookies;
	public String getCookies() {
		return cookies;
	}
	public void setCookies(String cookies) {
		this.cookies = cookies;
	}
	private String localIconUri = null;
	public String getLocalIconUri() {
			return localIconUri;
	}
	public void setLocalIconUri(String localIconUri) {
		this.localIconUri = localIconUri;
	}
	private String extra;
	public String getExtra() {
		return extra;
	}
	public void setExtra(String extra) {
		this.extra = extra;
	}
	
	/**
	 * Starts at 1 rather than 0, so a bean whose setSize is never called reports a size of one.
	 */
	private int size = 1;
	
	public int getSize() {
		return size;
	}
	public void setSize(int size) {
		this.size = size;
	}	
}
