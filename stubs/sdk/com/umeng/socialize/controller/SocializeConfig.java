/* Stand-in for the Umeng social SDK: the share board's settings. */
package com.umeng.socialize.controller;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class SocializeConfig {
	SHARE_MEDIA[] platforms = new SHARE_MEDIA[0];
	boolean shareSms = true;
	boolean shareMail = true;

	public void setPlatforms(SHARE_MEDIA... platforms) {
		this.platforms = platforms;
	}

	public void setShareSms(boolean shareSms) {
		this.shareSms = shareSms;
	}

	public void setShareMail(boolean shareMail) {
		this.shareMail = shareMail;
	}
}
