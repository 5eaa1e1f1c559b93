/*
 * Response carrying one configuration URL on top of the common result code and message.
 */
package com.syvafen.wx.family.logic.model.response;

/** getConfigureUrl 的应答 */
public class ConfigUrlResp extends CommonResp {
	private static final long serialVersionUID = 1L;

	private String url;

	public String getUrl() {
		return url;
	}
}
