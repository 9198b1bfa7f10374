/*
 * Stand-in for the WeChat open SDK (sign-in service), which no registry serves under this
 * package: only the members the app calls. See openapi/LocalWXAPI for how answers arrive.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {

	boolean registerApp(String appId);

	boolean sendReq(BaseReq req);

	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
