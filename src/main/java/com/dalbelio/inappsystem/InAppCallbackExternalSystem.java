/*
 * A map-taking callback that can be serialized, for example into a Bundle.
 */
package com.dalbelio.inappsystem;

import java.io.Serializable;
import java.util.HashMap;

public interface InAppCallbackExternalSystem extends Serializable {
	void callback(HashMap<String, Object> args);
}
