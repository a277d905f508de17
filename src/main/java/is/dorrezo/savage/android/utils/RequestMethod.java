/*
 * Only GET exists; RestClient passes its name() straight to setRequestMethod.
 */
package is.dorrezo.savage.android.utils;

/**
 * The HTTP methods that RestClient sends.
 */
public enum RequestMethod {
	GET
}
