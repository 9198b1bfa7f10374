/*
 * Stand-in for the WeChat open SDK (sign-in service), which no registry serves under this
 * package: only the members the app calls. See openapi/LocalWXAPI for how answers arrive.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {

	public interface ErrCode {
		int ERR_OK = 0;
		int ERR_USER_CANCEL = -2;
		int ERR_AUTH_DENIED = -4;
	}

	public int errCode;

	public abstract int getType();
}
