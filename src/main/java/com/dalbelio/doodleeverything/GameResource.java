/*
 * Looks up Android resource ids by name through reflection on the app's generated R class and
 * reads string resources with them. A missing string yields null rather than an exception.
 */
package com.dalbelio.doodleeverything;

import android.content.Context;

import java.lang.reflect.Field;

public class GameResource {

	private static final String TAG = GameResource.class.getSimpleName();
	
	private Context context;

	public GameResource(Context context) {
		this.context = context;
	}

	public int getResourceId(String type, String key)
			throws NoSuchFieldException, ClassNotFoundException, IllegalArgumentException, IllegalAccessException {
		
		return getResourceId(context, type, key);
		}

	static public int getResourceId(Context context, String type, String key)
			throws NoSuchFieldException, ClassNotFoundException, IllegalArgumentException, IllegalAccessException {
		// Builds a nested class name such as <package>.R$string; the static int field named key
		// holds the id.
		String rc = context.getPackageName() + ".R$" + type;
		Class<?> cls = Class.forName(rc);
		Field field = cls.getField(key);
		return field.getInt(null);
	}
	
	public String getString(String key)
	{
		String message = null;
		try {
			// Any lookup or resource failure yields null.
			int r = getResourceId("string", key);
			message = context.getResources().getString(r);
		} catch (Exception e){
			message = null;
		}
		
		return message;
	}
}
