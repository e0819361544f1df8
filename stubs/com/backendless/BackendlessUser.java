/* Stand-in for the Backendless SDK's user: a map of properties; the password is only sent. */
package com.backendless;

import java.util.HashMap;
import java.util.Map;

public class BackendlessUser {

    final Map<String, Object> properties = new HashMap<>();

    public Object getProperty(String key) {
        return properties.get(key);
    }

    public void setProperty(String key, Object value) {
        properties.put(key, value);
    }

    public String getObjectId() {
        return (String) properties.get("objectId");
    }

    public void setPassword(String password) {
        properties.put("password", password);
    }

    public void setEmail(String email) {
        properties.put("email", email);
    }
}
