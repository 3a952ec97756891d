package com.ixravio.video;

/**
 * Interface definition for persisting data between video sessions.
 */
public interface IxravioVideoFeatureCache {
}
