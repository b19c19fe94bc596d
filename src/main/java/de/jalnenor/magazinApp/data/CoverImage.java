/*
 * Serializable, mutable record tying an image URL to a magazine id, with its own numeric id and
 * local and remote version numbers; accessors only store and return values.
 */
package de.jalnenor.magazinApp.data;

import java.io.Serializable;

public class CoverImage implements Serializable {
	private static final long serialVersionUID = -457257600409973321L;

	private long id;
	
	private String magazineId;
	private String url;
	
	/**
	 * Both start as null, so an unset version differs from zero and needs a null check before
	 * unboxing or comparing.
	 */
	private Integer localVersion = null;
	private Integer remoteVersion = null;

	
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public Integer getLocalVersion() {
		return localVersion;
	}

	public void setLocalVersion(Integer localVersion) {
		this.localVersion = localVersion;
	}

	public Integer getRemoteVersion() {
		return remoteVersion;
	}

	public void setRemoteVersion(Integer remoteVersion) {
		this.remoteVersion = remoteVersion;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
	
	public String getMagazineId() {
		return magazineId;
	}

	public void setMagazineId(String mId) {
		this.magazineId = mId;
	}


}
