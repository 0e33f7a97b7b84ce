/*
 * Builds an IInApp implementation from a map of named arguments.
 */
package com.dalbelio.inappsystem;

import java.util.HashMap;

public interface IInAppFactory {
	IInApp createImpl(HashMap<String, Object> args);
}
