/*
 * A callback that answers with a boolean.
 */
package com.dalbelio.inappsystem;

public interface InAppCallbackBool {
	boolean callback();
}
