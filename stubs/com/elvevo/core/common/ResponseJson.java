// Stand-in for the Core payment SDK class com.elvevo.core.common.ResponseJson (SDK not served by any registry).
package com.elvevo.core.common;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * Base of the SDK's request and response models: renders the model's fields as JSON.
 */
public abstract class ResponseJson {

    /**
     * All non-null fields of this object, by field name.
     */
    public JsonObject getAsJsonObject() {
        return new Gson().toJsonTree(this).getAsJsonObject();
    }
}
