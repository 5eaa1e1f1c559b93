/*
 * Base of the response types. It maps the JSON keys resultCode and resultDesc onto code and
 * message, and subclasses such as ConfigUrlResp add their own fields.
 */
package com.syvafen.wx.family.logic.model.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 所有接口应答的基类：resultCode（"1000" 为成功）与 resultDesc
 */
public class CommonResp implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Gson reads and writes this field under "resultCode", so renaming the Java field does not
	 * change the JSON.
	 */
	@SerializedName("resultCode")
	private String code;

	@SerializedName("resultDesc")
	private String message;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
