/*
 * Abstract internal base that adds nothing to the public Session type.
 */
package com.ixnotec.speechanywhere.internal;

import com.ixnotec.speechanywhere.Session;

public abstract class BaseSession extends Session {
}
