package com.hc360.rsf.config.callback;

import java.io.Serializable;

/**
 * Stand-in of the RSF client's callback type (the RSF framework can't be had here): receives the
 * data that the server pushes under the method name that the callback was registered for.
 */
public interface CallBack {

	Object call(Serializable data);
}
