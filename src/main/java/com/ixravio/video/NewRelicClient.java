/*
 * Declares only a static shared instance field and no behaviour.
 */
package com.ixravio.video;

public class NewRelicClient {
  public static NewRelicClient instance;
}
