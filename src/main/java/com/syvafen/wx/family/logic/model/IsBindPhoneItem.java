/*
 * Serializable holder for the phone-binding data of an IsBindPhoneResp; it declares no fields.
 */
package com.syvafen.wx.family.logic.model;

import java.io.Serializable;

/** 手机绑定状态（IsBindPhoneResp 的 data） */
public class IsBindPhoneItem implements Serializable {
	private static final long serialVersionUID = 1L;
}
