/*
 * Enumerates the kinds of shared content and maps each one to a display label, file extension,
 * storage folder and share-type prefix. Strings are converted back either by constant name, with
 * OTHER as the fallback, or by share-type prefix.
 */
package com.oblezo.android.pico.contentsharing;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.R;

public enum ContentType {
	IMAGE ,
	AUDIO , 
	AUDIO_RECORDING , 
	VIDEO , 
	VIDEO_RECORDING , 
	LOCATION , 
	OTHER , 
	CROP1 , 
	CROP2 , 
	VCARD;
	/**
	 * valueOf throws for unknown names and for null, and any Throwable maps to OTHER. So "IMAGE"
	 * gives IMAGE but "image" gives OTHER.
	 */
	public static ContentType StringToContentType(String type){
		try {
			return ContentType.valueOf(type);
		} catch (Throwable e) {
			return OTHER;
		}
	}
	/**
	 * Matches only when getMimeType returns an exact constant name. Any other result yields OTHER.
	 */
	public static ContentType extToContentType(String ext){
		return  StringToContentType(CSUtils.getMimeType(ext));
	}
	/**
	 * OTHER, CROP1 and CROP2 have no label and return an empty string.
	 */
	public String getBodyStr() {
		String bodyStr = "";
		switch (this) {
		case IMAGE:
			bodyStr = AndroidAdapter.getContext().getString(R.string.image_title);
			break;
		case VIDEO_RECORDING:
			bodyStr = AndroidAdapter.getContext().getString(R.string.video_title);
			break;
		case VIDEO:
			bodyStr = AndroidAdapter.getContext().getString(R.string.video_title);
			break;
		case AUDIO_RECORDING:
			bodyStr = AndroidAdapter.getContext().getString(R.string.audio_recording_title);
			break;
		case LOCATION:
			bodyStr = AndroidAdapter.getContext().getString(R.string.location_title);
			break;
		case AUDIO:
			bodyStr = AndroidAdapter.getContext().getString(R.string.audio_title);
			break;
		case VCARD:
			bodyStr = AndroidAdapter.getContext().getString(R.string.vcard);
			break;
		default:
		}
		return bodyStr;
	}

	/**
	 * Returns the extension with a leading dot, so LOCATION and OTHER get just ".". Both crop
	 * kinds save as jpg.
	 */
	public String getSurfix() {
		String surfix = "";
		switch (this) {
		case IMAGE:
		case CROP1:
		case CROP2:
			surfix = "jpg";
			break;
		case VIDEO_RECORDING:
			surfix = "mp4";
			break;
		case VIDEO:
			surfix = "mp4";
			break;
		case AUDIO_RECORDING:
			surfix = "mp4a";
			break;
		case LOCATION:
			break;
		case AUDIO:
			surfix = "mp3";
			break;
		case VCARD:
			surfix = "vcf";
			break;
		case OTHER:
			break;
		}
		return "."+surfix;
	}

	public String getFolder() {
		String folder = "";
		switch (this) {
		case IMAGE:
			folder = "images";
			break;
		case VIDEO_RECORDING:
			folder = "video recordings";
			break;
		case VIDEO:
			folder = "video";
			break;
		case AUDIO_RECORDING:
			folder = "audio recordings";
			break;
		case LOCATION:
			folder = "location";
			break;
		case AUDIO:
			folder = "audio";
			break;
		case VCARD:
			folder = "vcard";
			break;
		case OTHER:
			folder = "more";
			break;
		case CROP1:
		case CROP2:
			folder = "crop";
			break;
		}
		return folder;
	}

	/**
	 * Returns null for the seven kinds listed and an empty string only for CROP1, CROP2 and VCARD.
	 */
	public String getCSType() {
		String csType = null;
		switch (this) {
		case IMAGE:
			break;
		case VIDEO_RECORDING:
			break;
		case VIDEO:
			break;
		case AUDIO_RECORDING:
			break;
		case LOCATION:
			break;
		case AUDIO:
			break;
		case OTHER:
			break;
	
		default:
			csType = "";
			break;
		}
		return csType;

	}
	/**
	 * Each recording kind shares the prefix of its plain kind. LOCATION, OTHER and the crop kinds
	 * return an empty string.
	 */
	public String getShareType() {
		String csType = "";
		switch (this) {
		case IMAGE:
			csType = "image";
			break;
		case VIDEO_RECORDING:
			csType = "video";
			break;
		case VIDEO:
			csType = "video";
			break;
		case AUDIO_RECORDING:
			csType = "audio";
			break;
		case AUDIO:
			csType = "audio";
			break;
		case VCARD:
			csType = "vcard";
			break;
		default:
			break;
		}
		return csType;
	}
	/**
	 * Prefixes are tested in the order IMAGE, AUDIO, VIDEO, VCARD, so "video/mp4" gives VIDEO. The
	 * recording kinds are never returned, and an unmatched type gives null.
	 */
	public static ContentType getContentTypeByShareType( String type){
		if (type.startsWith(IMAGE.getShareType())) {
			return IMAGE;
		}else if (type.startsWith(AUDIO.getShareType())) {
			return AUDIO;
		}else if (type.startsWith(VIDEO.getShareType())) {
			return VIDEO;
		}else if (type.startsWith(VCARD.getShareType())) {
			return VCARD;
		}else{
			return null;
		}
	}
}
