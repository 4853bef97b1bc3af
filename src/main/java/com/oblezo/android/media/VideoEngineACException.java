/*
 * Carries one ErrorCode in a checked exception; the enum's description is also the exception
 * message, so getMessage and getErrorDescription return the same text.
 */
package com.oblezo.android.media;

/**
 * Thrown by VideoEngineACAdapter. VideoEngine returns the ordinal of the error code, so NO_ERROR
 * keeps 0 free for success.
 */
public class VideoEngineACException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Declaration order fixes each constant's ordinal, so reordering or inserting constants
	 * changes the numbers VideoEngine returns for them.
	 */
	public enum ErrorCode {
		NO_ERROR("No error"),
		UNKNOWN_ERROR("The video engine returned an error"),
		NOT_INITIALIZED("The video engine is not initialized"),
		NO_CHANNELS_PROVIDED("No video channels were requested"),
		NO_CHANNEL_AVAILABLE("No free video channel"),
		CHANNEL_NOT_FOUND("No such video channel"),
		NO_CAMERA_FOUND("No camera could be allocated");

		private final String description;

		ErrorCode(String description) {
			this.description = description;
		}
	}

	private final ErrorCode errorCode;

	/**
	 * A null errorCode throws NullPointerException here, because the description is read before
	 * super runs.
	 */
	public VideoEngineACException(ErrorCode errorCode) {
		super(errorCode.description);
		this.errorCode = errorCode;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}

	public String getErrorDescription() {
		return errorCode.description;
	}
}
