/*
 * Serializable popup-menu entry that carries only its display name.
 */
package com.syvafen.wx.family.logic.model;

import java.io.Serializable;

/** 弹出菜单的一项 */
public class PopuItem implements Serializable {
	private static final long serialVersionUID = 1L;

	/** 显示的名称 */
	public String name;
}
