/*
 * Stand-in for the WeChat open SDK (sign-in service), which no registry serves under this
 * package: only the members the app calls. See openapi/LocalWXAPI for how answers arrive.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {

	public abstract int getType();
}
