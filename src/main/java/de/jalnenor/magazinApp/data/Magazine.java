/*
 * Holds one kiosk issue: its id, language and publishing date, its display texts, server
 * availability, content bundle, cover image and the state the kiosk assigns. Only getters and
 * setters are here; nothing is checked. The one derived value is getConvertedId, recomputed
 * through Utilities on each call.
 */
package de.jalnenor.magazinApp.data;

import de.jalnenor.magazinApp.Utilities.Utilities;

import java.io.Serializable;
import java.util.Date;

/**
 * One issue of the kiosk. Serializable, since the kiosk intent carries the list of magazines.
 */
public class Magazine implements Serializable {

	/**
	 * A fixed value, so serialized magazines read back only while this number and the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 4410736620283562941L;

	private String id;
	private String language;
	private Date published;
	private String title;
	private String text;
	private String description;
	private boolean availableOnServer;
	/**
	 * ContentBundle and CoverImage must be Serializable as well when set, or writing a magazine
	 * into an intent throws NotSerializableException.
	 */
	private ContentBundle contentBundle;
	private CoverImage coverImage;
	/**
	 * Null until something sets it; Utilities.getLanguageSpecificMagazines is one caller that
	 * does.
	 */
	private MagazineState magazineState;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * The id with the characters that are not allowed in a file name replaced, used for folders.
	 */
	public String getConvertedId() {
		return Utilities.getConvertedId(id);
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public Date getPublished() {
		return published;
	}

	public void setPublished(Date published) {
		this.published = published;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isAvailableOnServer() {
		return availableOnServer;
	}

	public void setAvailableOnServer(boolean availableOnServer) {
		this.availableOnServer = availableOnServer;
	}

	public ContentBundle getContentBundle() {
		return contentBundle;
	}

	public void setContentBundle(ContentBundle contentBundle) {
		this.contentBundle = contentBundle;
	}

	public CoverImage getCoverImage() {
		return coverImage;
	}

	public void setCoverImage(CoverImage coverImage) {
		this.coverImage = coverImage;
	}

	public MagazineState getMagazineState() {
		return magazineState;
	}

	public void setMagazineState(MagazineState magazineState) {
		this.magazineState = magazineState;
	}
}
