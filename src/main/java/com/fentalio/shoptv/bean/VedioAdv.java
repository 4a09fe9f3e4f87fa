/*
 * Describes one shop video. sourceId and sourceUrl can only be read here. The local file name,
 * path and byte size also have setters, so they can be set after the object is built.
 */
package com.fentalio.shoptv.bean;

import java.io.Serializable;

/**
 * 门店视频
 */
public class VedioAdv implements Serializable {

	private String sourceId;

	private String sourceUrl;

	//本地文件名
	private String fileName;

	//本地路径
	private String pathName;

	//视频大小（字节）
	private long vsize;

	public String getSourceId() {
		return sourceId;
	}

	public String getSourceUrl() {
		return sourceUrl;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getPathName() {
		return pathName;
	}

	public void setPathName(String pathName) {
		this.pathName = pathName;
	}

	public long getVsize() {
		return vsize;
	}

	public void setVsize(long vsize) {
		this.vsize = vsize;
	}
}
