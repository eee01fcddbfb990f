/* Stand-in for the APICloud engine's call context: the JS call's parameters, and its callback. */
package com.uzmap.pkg.uzcore.uzmodule;

import java.util.function.Consumer;

import org.json.JSONObject;

public class UZModuleContext {
    private final JSONObject param;
    private final Consumer<JSONObject> callback;

    public UZModuleContext(JSONObject param, Consumer<JSONObject> callback) {
        this.param = param;
        this.callback = callback;
    }

    public int optInt(String name) {
        return this.param.optInt(name);
    }

    public int optInt(String name, int fallback) {
        return this.param.optInt(name, fallback);
    }

    public String optString(String name) {
        return this.param.optString(name);
    }

    public String optString(String name, String fallback) {
        return this.param.optString(name, fallback);
    }

    /**
     * Ignores deleteCallback; APICloud discards the callback after a success passing true.
     */
    public void success(JSONObject result, boolean deleteCallback) {
        this.callback.accept(result);
    }
}
