/*
 * Keeps one instance over the private "solution" preferences file. saveSolution writes all five
 * values together with a synchronous commit, and the getters read them back with defaults of -1 or
 * null until a save has happened. The sdcard value is stored but no getter reads it back.
 */
package com.telterio.geekdomobile.model;

import android.content.Context;
import android.content.SharedPreferences;

public final class SolutionPrefs
{

	private static SolutionPrefs instance;

	private SharedPreferences prefs;

	private SolutionPrefs(Context context)
	{
		prefs = context.getSharedPreferences("solution", Context.MODE_PRIVATE);
	}

	public static SolutionPrefs getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new SolutionPrefs(context);
		}
		return instance;
	}

	public final int getSupport()
	{
		// -1 means no solution has been saved yet.
		return prefs.getInt("support", -1);
	}

	public final void saveSolution(int support, String productId, int sdcard, String md5, String plugin_url)
	{
		// commit writes to disk before returning and reports success as a boolean, which is
		// discarded here.
		prefs.edit().putInt("support", support).putString("productId", productId).putInt("sdcard", sdcard).putString("plugin_md5", md5).putString("plugin_url", plugin_url).commit();
	}

	public final String getProductId()
	{
		return prefs.getString("productId", null);
	}

	public final String getPluginMd5()
	{
		return prefs.getString("plugin_md5", null);
	}

	public final String getPluginUrl()
	{
		return prefs.getString("plugin_url", null);
	}
}
