/*
 * Carries no data of its own; callers must catch or declare it.
 */
package com.oblezo.android.pico.genericlogin.gvt;

/**
 * A redirect address of the portal could not be read as an OAuth answer.
 */
public class UrlParseException extends Exception {

	private static final long serialVersionUID = 1L;
}
