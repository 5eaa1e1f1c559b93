/*
 * Serializable holder for the "about us" data of an AboutResp; it declares no fields.
 */
package com.syvafen.wx.family.logic.model;

import java.io.Serializable;

/** 关于我们（AboutResp 的 data） */
public class AboutItem implements Serializable {
	private static final long serialVersionUID = 1L;
}
