package com.renlalia.crazydragon;

import android.content.Context;

// Looks up the app's resources by name (the plug-ins are built without the app's R class).
public class Resources {

	public static int getDrawableResource(Context context, String name) {
		return getResource(context, name, "drawable");
	}

	public static int getStringResource(Context context, String name) {
		return getResource(context, name, "string");
	}

	private static int getResource(Context context, String name, String type) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
