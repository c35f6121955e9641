/*
 * Pairs the parsed JSON reply of a GET with the URL it came from and an optional caller object, so
 * results can be matched to their requests. The two-argument constructor leaves the optional
 * object null.
 */
package com.ixtanix.picstatistics.Utils;

import org.json.JSONObject;

public class HttpRequestResult {

    private JSONObject jsonObject;
    private String url;
    private Object optionalParam;

    public HttpRequestResult(JSONObject jsonObject, String url, Object optionalParam) {
        this.jsonObject = jsonObject;
        this.url = url;
        this.optionalParam = optionalParam;
    }

    public HttpRequestResult(JSONObject jsonObject, String url) {
        this.jsonObject = jsonObject;
        this.url = url;
    }

    public JSONObject getJsonObject() {
        return jsonObject;
    }

    public String getUrl() {
        return url;
    }

    public Object getOptionalParam() {
        return optionalParam;
    }
}
