/*
 * STAND-IN, not product code: the sign-in service behind the stand-in server's login pages. It
 * accepts exactly the users it was given (name and password), nothing else.
 */
package com.ixravio.stubs.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class StandInSignIn {

    static final class User {
        String username, password, firstName, lastName;
        String globalId;
        /** the tenant the user belongs to (join-any names it) */
        String tenantId;
    }

    private final Map<String, User> users = new ConcurrentHashMap<>();

    void addUser(String username, String password, String firstName, String lastName, String tenantId) {
        User user = new User();
        user.username = username;
        user.password = password;
        user.firstName = firstName;
        user.lastName = lastName;
        user.globalId = "urn:ixravio:user:" + username;
        user.tenantId = tenantId;
        users.put(username.toLowerCase(), user);
    }

    /** The user when the name and password match one given at start, else null. */
    User signIn(String username, String password) {
        User user = username == null ? null : users.get(username.toLowerCase());
        return user != null && user.password.equals(password) ? user : null;
    }

    User user(String username) {
        return username == null ? null : users.get(username.toLowerCase());
    }
}
