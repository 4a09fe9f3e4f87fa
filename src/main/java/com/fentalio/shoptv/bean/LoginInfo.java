/*
 * Carries the custId, compId, userName and password of an account bound by QR scan; it has getters
 * only.
 */
package com.fentalio.shoptv.bean;

import java.io.Serializable;

/**
 * 扫码登录绑定的账号
 */
public class LoginInfo implements Serializable {

	private String custId;

	private String compId;

	private String userName;

	private String password;

	public String getCustId() {
		return custId;
	}

	public String getCompId() {
		return compId;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}
}
