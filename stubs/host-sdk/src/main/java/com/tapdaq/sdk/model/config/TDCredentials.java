// Replacement for the host mediation SDK, which is not in this repository.
package com.tapdaq.sdk.model.config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A network's credentials by key ("app_key", "app_id", "ad_unit_ids", placement ids, ...). A missing
 * key reads null.
 */
public class TDCredentials extends HashMap<String, Object> {

    public TDCredentials(Map<String, Object> credentials) {
        super(credentials);
    }

    public String getCredentialsString(String key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }

    public String getAppId() {
        return getCredentialsString("app_id");
    }

    public String getAppKey() {
        return getCredentialsString("app_key");
    }

    @SuppressWarnings("unchecked")
    public List<String> getAdUnitIDs() {
        return (List<String>) get("ad_unit_ids");
    }
}
