package com.ixravio.ion.security;

import java.util.HashMap;

/**
 * The device storage map: each key (PROVISIONED_TENANT_STORE_KEY, CERT_SERIAL_NUMBERS_KEY,
 * IS_POSSIBLE_KEY) holds its value as a JSON string. It is kept in a local file
 * (DeviceStorageFileUtil) and on the server's device storage item.
 */
public class DeviceStorageMap extends HashMap<String, String> {
}
