/*
 * Part of the Backendless stand-in: sign-in. Users are rows of the Users table; the username is
 * the login name, and passwords are kept in the row but never answered back. A login that asks to
 * stay logged in keeps the user's objectId on this device until logout.
 */
package com.backendless;

import com.backendless.async.callback.AsyncCallback;

import java.util.HashMap;
import java.util.Map;

public class UserService {

    private String loggedInUser = "";

    UserService() {
    }

    public void register(BackendlessUser user, AsyncCallback<BackendlessUser> callback) {
        Object name = user.getProperty("username");
        Object password = user.getProperty("password");
        if (password == null || String.valueOf(password).isEmpty()) {
            Backendless.fault(callback, "Password is required", "3011");
        } else if (Store.findRow(Store.USERS, "username", name) != null) {
            Backendless.fault(callback, "User already exists", "3033");
        } else {
            user.properties.remove("objectId");
            Store.save(user);
            Backendless.answer(callback, user);
        }
    }

    public void login(String login, String password, AsyncCallback<BackendlessUser> callback, boolean stayLoggedIn) {
        Map<String, Object> row = Store.findRow(Store.USERS, "username", login);
        if (row == null || password == null || !password.equals(row.get("password"))) {
            Backendless.fault(callback, "Invalid login or password", "3003");
        } else {
            if (stayLoggedIn) {
                loggedInUser = (String) row.get("objectId");
            }
            Backendless.answer(callback, (BackendlessUser) Store.read(Store.USERS, (String) row.get("objectId"), new HashMap<String, Object>()));
        }
    }

    /** The objectId of the user kept logged in on this device, or "" when there is none. */
    public String loggedInUser() {
        return loggedInUser;
    }

    /** Merges the user's properties into the stored user; a password set on it changes the password. */
    public void update(BackendlessUser user, AsyncCallback<BackendlessUser> callback) {
        if (user.getObjectId() == null || !Store.rows(Store.USERS).containsKey(user.getObjectId())) {
            Backendless.fault(callback, "User not found", "3018");
        } else {
            Store.save(user);
            Backendless.answer(callback, user);
        }
    }

    public void logout(AsyncCallback<Void> callback) {
        loggedInUser = "";
        Backendless.answer(callback, null);
    }

    public void restorePassword(String login, AsyncCallback<Void> callback) {
        if (Store.findRow(Store.USERS, "username", login) != null) {
            Backendless.answer(callback, null);
        } else {
            Backendless.fault(callback, "User not found", "3020");
        }
    }
}
