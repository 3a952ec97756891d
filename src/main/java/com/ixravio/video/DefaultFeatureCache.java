package com.ixravio.video;

/**
 * The library's default feature cache, used when the client configures none of its own.
 */
public class DefaultFeatureCache implements IxravioVideoFeatureCache {
}
