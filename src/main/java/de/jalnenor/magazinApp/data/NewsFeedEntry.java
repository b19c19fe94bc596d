package de.jalnenor.magazinApp.data;

import de.jalnenor.magazinApp.Utilities.Utilities;

import java.util.Date;

/**
 * One item of a news feed, as the RSS parser reads it and the database stores it.
 */
public class NewsFeedEntry {

	private String author;
	private String content;
	/**
	 * The item's identity; its converted form names the image folder, so entries with the same
	 * guid share one folder.
	 */
	private String guid;
	private String imageCopyright;
	private String imageURL;
	private Date published;
	private String title;
	/**
	 * Named abstractTag because abstract itself cannot be a Java identifier.
	 */
	private String abstractTag;
	/**
	 * Link and imageURL are stored as given; nothing here checks their form.
	 */
	private String link;

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	/**
	 * The guid with the characters that are not allowed in a file name replaced, used for the
	 * entry's image folder.
	 */
	public String getConvertedGuid() {
		return Utilities.getConvertedId(guid);
	}

	public String getImageCopyright() {
		return imageCopyright;
	}

	public void setImageCopyright(String imageCopyright) {
		this.imageCopyright = imageCopyright;
	}

	public String getImageURL() {
		return imageURL;
	}

	public void setImageURL(String imageURL) {
		this.imageURL = imageURL;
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

	public String getAbstractTag() {
		return abstractTag;
	}

	public void setAbstractTag(String abstractTag) {
		this.abstractTag = abstractTag;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}
}
