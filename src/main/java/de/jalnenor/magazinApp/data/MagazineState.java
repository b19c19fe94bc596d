/*
 * Six plain enum constants for magazine states, with no data or behavior.
 */
package de.jalnenor.magazinApp.data;

public enum MagazineState {
	NOT_DOWNLOADED,
	DOWNLOADING,
	READ_ONLY,
	READ_UPDATE,
	FORCED_UPDATE,
	UNZIPPING,
}
