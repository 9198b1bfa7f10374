/*
 * Stand-in for the WeChat open SDK (sign-in service), which no registry serves under this
 * package: only the members the app calls. See openapi/LocalWXAPI for how answers arrive.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendAuth;

import java.util.ArrayList;
import java.util.List;

/**
 * No WeChat app is here: sendReq records the request, and an answer intent carries the extras
 * errCode, code and state, which handleIntent turns into a SendAuth.Resp for onResp.
 */
public class LocalWXAPI implements IWXAPI {

	public static final String EXTRA_ERR_CODE = "errCode";
	public static final String EXTRA_CODE = "code";
	public static final String EXTRA_STATE = "state";

	public final List<BaseReq> sentRequests = new ArrayList<>();
	private String appId;

	LocalWXAPI(String appId) {
		this.appId = appId;
	}

	@Override
	public boolean registerApp(String appId) {
		this.appId = appId;
		return true;
	}

	@Override
	public boolean sendReq(BaseReq req) {
		Log.i("LocalWXAPI", "sendReq " + appId + " type " + req.getType());
		sentRequests.add(req);
		return true;
	}

	@Override
	public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
		// Every answer intent here becomes a SendAuth.Resp, and onReq is never called; the WeChat
		// SDK instead reads the command type from the intent to choose the request or response.
		if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
			return false;
		}
		SendAuth.Resp resp = new SendAuth.Resp();
		resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, 0);
		resp.code = intent.getStringExtra(EXTRA_CODE);
		resp.state = intent.getStringExtra(EXTRA_STATE);
		handler.onResp(resp);
		return true;
	}
}
