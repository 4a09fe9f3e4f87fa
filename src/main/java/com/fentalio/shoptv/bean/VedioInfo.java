/*
 * Serializable holder exposing a single video format value through a getter and setter.
 */
package com.fentalio.shoptv.bean;

import java.io.Serializable;

public class VedioInfo implements Serializable {

	//视频格式
	private VedioFormat format;

	public VedioFormat getFormat() {
		return format;
	}

	public void setFormat(VedioFormat format) {
		this.format = format;
	}
}
