/*
 * Builds a login request and runs it in the background. The constructor sets the os parameter from
 * Utils.getDeviceInfo(). Callers then set login, password, app version and time zone before
 * execute. The base class reports an Authorization entity, or an error, to the RestResult
 * callback.
 */
package com.melnenia.lib.rest.asynctask;

import android.content.Context;

import com.melnenia.lib.beans.Authorization;
import com.melnenia.lib.rest.RestResult;
import com.melnenia.lib.rest.request.AuthorizationRequest;
import com.melnenia.lib.utils.ConvertUtils;
import com.melnenia.lib.utils.Utils;

public class AuthorizationAsyncTask extends
        BaseRestAsyncTask<Authorization, AuthorizationRequest> {

    public AuthorizationAsyncTask(Context context,
            RestResult answer) {
        super(context, AuthorizationRequest.class, answer);
        setParam("os", Utils.getDeviceInfo());
    }

    public void setLogin(String login) {
        setParam("login", login);
    }

    @Override
    public void setAppVersion(String appVersion) {
        setParam("app_version", appVersion);
    }

    public void setPassword(String password) {
        setParam("password", password);
    }

    /**
     * The integer offset is sent as a string through ConvertUtils.objToString.
     */
    public void setTimeZone(int timeZone) {
        setParam("tz", ConvertUtils.objToString(timeZone));
    }

}
