/*
 * Static helpers for an Android SDK: a permission check, UTC timestamp strings, saving and loading
 * one map per app-private file with Java serialization, string and int values in the shared
 * preferences file "Briviria.utils", lists of weak references with no duplicate targets, and
 * conversion of nested maps and collections into org.json values. The methods keep no state of
 * their own. A map saved by writeMapToFile is read back by readMapFromFile under the same
 * filename, and toJsonObject and toJsonArray call each other to walk nested structures.
 */
package com.briviria.sdk.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

	public static boolean hasPermission(Context context, String permission) {
		// The check passes if either the process handling the current IPC call or this app holds
		// the permission.
		final int res = context.checkCallingOrSelfPermission(permission);
		if (res == PackageManager.PERMISSION_GRANTED) {
			return true;
		} else {
			return false;
		}
    }

    public static String formatTimestamp(long timestamp) {
		// A new formatter is built on each call because SimpleDateFormat is not thread-safe.
		// Locale.US keeps the digits ASCII. For example, timestamp 0 formats as "1970-01-01
		// 00:00:00.000 UTC".
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS zzz", Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf.format(timestamp);
	}
    
    // ---------------------------------------------------
    // ---------------------- [map] ----------------------
    // ---------------------------------------------------

    public static void writeMapToFile(Context context, String filename, Map map) {
        // Any IOException from opening, writing or closing is swallowed, so callers cannot tell
        // whether the save worked. Every key and value in the map must be Serializable.
        // MODE_PRIVATE replaces any earlier file with the same name.
        try {
            FileOutputStream fileOutputStream = null;
            try {
                fileOutputStream = context.openFileOutput(filename, Context.MODE_PRIVATE);
                ObjectOutputStream oos = null;
                try {
                    oos = new ObjectOutputStream(fileOutputStream);
                    oos.writeObject(map);
                } finally {
                    if (oos != null) {
                        oos.close();
                    }
                }
            } finally {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            }
        } catch (IOException e) {
            // ignored
        }
    }

    @SuppressWarnings("unchecked")
    public static Map readMapFromFile(Context context, String filename) {
        // This empty map is returned when the file is missing or unreadable, or when its object is
        // not a Map, because the cast's ClassCastException is caught too.
        Map map = new HashMap();
        try {
            FileInputStream fis = null;
            try {
                fis = context.openFileInput(filename);
                ObjectInputStream ois = null;
                try {
                    ois = new ObjectInputStream(fis);
                    map = (Map) ois.readObject();
                } finally {
                    if (ois != null) {
                        ois.close();
                    }
                }
            } finally {
                if (fis != null) {
                    fis.close();
                }
            }
        } catch (Exception e) {
            // ignored
        }
        return map;
    }

    // ---------------------------------------------------
    // ------------------ [preferences] ------------------
    // ---------------------------------------------------

    public static void saveStringPref(Context context, String key, String value) {
        // commit writes to disk synchronously before returning, and its boolean result is ignored.
        SharedPreferences.Editor editor =
                    context.getSharedPreferences("Briviria.utils", Context.MODE_PRIVATE)
                           .edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static void saveIntPref(Context context, String key, int value) {
        SharedPreferences.Editor editor =
                            context.getSharedPreferences("Briviria.utils", Context.MODE_PRIVATE)
                                   .edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static String getStringPref(Context context, String key) {
        SharedPreferences prefs =
                context.getSharedPreferences("Briviria.utils", Context.MODE_PRIVATE);
        // Returns null when the key has never been saved.
        return prefs.getString(key, null);
    }

    public static int getIntPref(Context context, String key) {
        SharedPreferences prefs =
                    context.getSharedPreferences("Briviria.utils", Context.MODE_PRIVATE);
        // Returns 60 when the key is absent. A key saved with saveStringPref makes getInt throw
        // ClassCastException.
        return prefs.getInt(key, 60);
    }

    // ---------------------------------------------------
    // --------------- [weak reference list] -------------
    // ---------------------------------------------------

    public static void removeWeakReference(List list, Object target) {
        // Every element must be a WeakReference. Matching is by identity (==). A target of null
        // therefore also removes every entry whose referent has already been garbage-collected.
        Iterator it = list.iterator();
        while (it.hasNext()) {
            WeakReference ref = (WeakReference) it.next();
            Object obj = ref.get();
            if (obj == target) {
                it.remove();
            }
        }
    }

    public static void addWeakReference(List list, Object target) {
        // Identity check so the same object is held only once. With a null target, any
        // already-cleared reference counts as a match, so nothing is added.
        for (Object obj : list) {
            WeakReference ref = (WeakReference) obj;
            if (ref.get() == target) {
                return;
            }
        }
        list.add(new WeakReference(target));
    }

    // ---------------------------------------------------
    // --------------------- [json] ----------------------
    // ---------------------------------------------------

    public static JSONObject toJsonObject(Map map) {
        JSONObject result = new JSONObject();
        // Keys are cast to String, so a non-String key throws ClassCastException, which is not
        // caught.
        if (!map.isEmpty()) {
            for (Object k : map.keySet()) {
                try {
                    Object v = map.get(k);
                    if (v instanceof Map) {
                        result.put((String) k, toJsonObject((Map) v));
                    } else if (v instanceof List || v instanceof Set) {
                        result.put((String) k, toJsonArray((Collection) v));
                    } else {
                        // A JSONException, for example from a NaN Double, drops only that entry,
                        // and the loop continues. A null value removes the key, so null entries
                        // are left out.
                        result.put((String) k, v);
                    }
                } catch (JSONException e) {
                    // ignored
                }
            }
        }
        return result;
    }

    public static JSONArray toJsonArray(Collection collection) {
        JSONArray result = new JSONArray();
        if (!collection.isEmpty()) {
            for (Object o : collection) {
                // This recursion has no cycle check, so a collection that contains itself recurses
                // until the stack overflows.
                if (o instanceof Map) {
                    result.put(toJsonObject((Map) o));
                } else if (o instanceof List || o instanceof Set) {
                    result.put(toJsonArray((Collection) o));
                } else {
                    result.put(o);
                }
            }
        }
        return result;
    }
}
