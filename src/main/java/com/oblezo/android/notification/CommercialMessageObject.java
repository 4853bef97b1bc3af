/*
 * Holds one commercial push message: the constructor sets all six fields once, and the getters
 * return them unchanged. description has no getter and shows up only in toString, which prints
 * every field for logs.
 */
package com.oblezo.android.notification;

/**
 * A commercial (marketing) push message kept in preferences until its popup is tapped: the title
 * and text the popup shows, the address it opens and the id its acknowledgement carries.
 */
public class CommercialMessageObject {

	/**
	 * Which kind of sender the message comes from; nothing in this class branches on it.
	 */
	public enum CommercialMessageType {
		BEZEQ,
		OTHER
	}

	private CommercialMessageType commercialMessageType;
	private String id;
	private String url;
	private String title;
	private String msg;
	private String description;

	public CommercialMessageObject(CommercialMessageType commercialMessageType, String id, String url, String title,
			String msg, String description) {
		this.commercialMessageType = commercialMessageType;
		this.id = id;
		this.url = url;
		this.title = title;
		this.msg = msg;
		this.description = description;
	}

	public CommercialMessageType getCommercialMessageType() {
		return commercialMessageType;
	}

	public String getId() {
		return id;
	}

	public String getUrl() {
		return url;
	}

	public String getTitle() {
		return title;
	}

	public String getMsg() {
		return msg;
	}

	@Override
	public String toString() {
		// The url, title and text appear verbatim, so the logged line carries whatever the push
		// delivered.
		return "CommercialMessageObject [type=" + commercialMessageType + ", id=" + id + ", url=" + url
				+ ", title=" + title + ", msg=" + msg + ", description=" + description + "]";
	}
}
