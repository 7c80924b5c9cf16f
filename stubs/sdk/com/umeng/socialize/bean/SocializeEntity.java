/* Stand-in for the Umeng social SDK: the shared content's record, handed to share listeners. */
package com.umeng.socialize.bean;

public class SocializeEntity {
	public final String shareContent;

	public SocializeEntity(String shareContent) {
		this.shareContent = shareContent;
	}
}
