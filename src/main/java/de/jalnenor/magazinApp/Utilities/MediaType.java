/*
 * Lists the two media kinds handled: ZIP and PDF.
 */
package de.jalnenor.magazinApp.Utilities;

public enum MediaType {

	ZIP, PDF;
}
