/*
 * Holds MIME type strings; the protected constructor allows no instances outside the package and
 * subclasses.
 */
package ru.lorvalia.common.util;

public class Mime {

	public static final String APPLICATION_JSON = "application/json";

	protected Mime() {
	}
}
