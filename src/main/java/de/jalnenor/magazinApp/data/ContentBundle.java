/*
 * Serializable, mutable record of one content bundle: its id, local and remote version numbers,
 * remote package size, URL, index file, media type, mandatory flag and app version. Each setter
 * stores its argument without checks, and each getter returns it unchanged.
 */
package de.jalnenor.magazinApp.data;

import java.io.Serializable;

public class ContentBundle implements Serializable {

	/**
	 * Fixed serialization id; changing it makes instances serialized earlier fail to deserialize
	 * with InvalidClassException.
	 */
	private static final long serialVersionUID = -2761726530317303821L;
	
	private long id;
	/**
	 * The version and package size fields are boxed Integers that start as null, so an unset value
	 * is distinct from zero; unboxing one into an int before it is set throws
	 * NullPointerException.
	 */
	private Integer localVersion = null;
	private Integer remoteVersion = null;
	private Integer remotePackageSize = null;
	private String url;
	private String indexFile;
	private String mediaType;
	private boolean mandatory;
	private float appVersion;
	
	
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
	
	public Integer getRemotePackageSize() {
		return remotePackageSize;
	}

	public void setRemotePackageSize(Integer remotePackageSize) {
		this.remotePackageSize = remotePackageSize;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getIndexFile() {
		return indexFile;
	}

	public void setIndexFile(String indexFile) {
		this.indexFile = indexFile;
	}

	public String getMediaType() {
		return mediaType;
	}

	public void setMediaType(String mediaType) {
		this.mediaType = mediaType;
	}

	public boolean isMandatory() {
		return mandatory;
	}

	public void setMandatory(boolean mandatory) {
		this.mandatory = mandatory;
	}

	public float getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(float appVersion) {
		this.appVersion = appVersion;
	}

}
