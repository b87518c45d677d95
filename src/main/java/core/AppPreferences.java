/*
 * Keeps key-value settings in one private SharedPreferences file, named by an encoded string,
 * behind a process-wide instance that is created on first use. The first getInstance call with a
 * non-null Context builds the instance and a single Editor, and every put and remove method reuses
 * that Editor. Each write commits synchronously before it returns. Reads go straight to the
 * SharedPreferences and return the caller's default, null or zero when the key is missing.
 */
package core;

import android.content.Context;
import android.content.SharedPreferences;

import exceptions.SDKNotInitializedException;

import lombok.SneakyThrows;

import modules.util.StringCodec;

public class AppPreferences {

	/**
	 * The name is fixed when the class loads, so every caller reads and writes the same store.
	 */
	private static final String preferences = StringCodec.encode("TicketingSDK"+AppPreferences.class.getSimpleName());

	private static AppPreferences instance;
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;

	@SneakyThrows
	public static AppPreferences getInstance(Context c) {
		if(c == null)
			throw new SDKNotInitializedException();		
		if(instance == null) {
			instance = new AppPreferences(c);
		}
		return instance;
	}

	private AppPreferences(Context c) {

		sharedPreferences = c.getSharedPreferences(preferences,
				Context.MODE_PRIVATE);
		editor = sharedPreferences.edit();
	}

	public void putBoolean(String key, boolean value) {
		editor.putBoolean(key, value);
		// commit blocks until the write is on disk, so a read that follows sees the new value.
		editor.commit();
	}

	public void putInt(String key, int value) {
		editor.putInt(key, value);
		editor.commit();
	}

	public void putLong(String key, long value) {
		editor.putLong(key, value);
		editor.commit();
	}

	public void putString(String key, String value) {
		editor.putString(key, value);
		editor.commit();
	}

	public boolean getBoolean(String key, boolean _default) {
		return sharedPreferences.getBoolean(key, _default);
	}

	public int getInt(String key, int _default) {
		return sharedPreferences.getInt(key, _default);
	}

	public String getString(String key) {
		return sharedPreferences.getString(key, null);
	}

	public long getLongOrZero(String key) {
		return sharedPreferences.getLong(key, 0);
	}

	public String getStringOrDefault(String key, String _default) {
		return sharedPreferences.getString(key, _default);
	}

	public long getLong(String key, Long _default) {
		// The Long default is unboxed before the call.
		return sharedPreferences.getLong(key, _default);
	}

	public boolean contains(String key) {
		return sharedPreferences.contains(key);
	}

	public void remove(String key) {
		editor.remove(key);
		editor.commit();
	}
}
