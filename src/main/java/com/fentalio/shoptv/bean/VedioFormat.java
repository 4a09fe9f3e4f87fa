/*
 * Holds one file's size in bytes, readable but not settable here.
 */
package com.fentalio.shoptv.bean;

import java.io.Serializable;

public class VedioFormat implements Serializable {

	//文件大小（字节）
	private long size;

	public long getSize() {
		return size;
	}
}
