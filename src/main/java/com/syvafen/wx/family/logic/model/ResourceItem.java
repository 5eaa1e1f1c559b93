/*
 * Describes one attachment by path and file name, with a size stored apart from its unit.
 */
package com.syvafen.wx.family.logic.model;

import java.io.Serializable;

public class ResourceItem implements Serializable {
	
	private static final long serialVersionUID = -1362203759071239969L;
	public String resourcePath;
	public String fileName;
	public String fileSize;
	public String unit;
}
