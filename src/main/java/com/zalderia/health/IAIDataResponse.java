package com.zalderia.health;

/**
 * Callback through which a single URL result is handed back to the caller.
 */
public interface IAIDataResponse {

    /**
     * 接口回调
     * @param url 回调Url
     */
    void onAIUrlResponse(String url);
}
