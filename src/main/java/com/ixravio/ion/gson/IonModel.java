package com.ixravio.ion.gson;

/**
 * Base class of the ION models that Gson reads from and writes to JSON (users, authn responses,
 * build settings, JS messages, API responses).
 */
public abstract class IonModel {
}
