/*
 * Writes a map of string keys to Parcelable values as two parcel fields: the key array, then a
 * Bundle holding each value under its key. It reads that layout back into a new map or into an
 * existing one. Readers must take the fields in the same order the writer produced them.
 */
package com.ixlerel.dev5495.app636482;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Utility class for Parcels. Allows to read/write maps.
 */
public final class ParcelableMapUtils {

    private static final String[] EMPTY_KEYS = new String[0];

    public static <V extends Parcelable> Map<String, V> readMap(final Parcel parcel, final Class<? extends V> clazz) {
        final Map<String, V> map = new HashMap<>();

        if (parcel != null) {
            final String[] keys = parcel.createStringArray();
            // The value class's loader lets the Bundle rebuild values of app-defined classes.
            final Bundle bundle = parcel.readBundle(clazz.getClassLoader());

            for (String key : keys) {
                // cast leaves a missing value as null and throws ClassCastException when the
                // stored object is not of clazz.
                final V value = clazz.cast(bundle.getParcelable(key));
                map.put(key, value);
            }
        }

        return map;
    }

    public static <V extends Parcelable> void readMapInto(final Map<String, V> map,
                                                          final Parcel parcel, final Class<V> clazz) {
        if (map != null) {
            // Prior entries are dropped even when the parcel is null; a null map returns without
            // reading anything from the parcel.
            map.clear();

            if (parcel != null) {
                final String[] keys = parcel.createStringArray();
                final Bundle bundle = parcel.readBundle(clazz.getClassLoader());

                for (String key : keys) {
                    final V value = clazz.cast(bundle.getParcelable(key));
                    map.put(key, value);
                }
            }
        }
    }

    public static void writeMap(final Map<String, ? extends Parcelable> map,
                                final Parcel parcel) {
        // A null or empty map still writes an empty key array and an empty Bundle, so the layout
        // always has both fields.
        if (map != null && map.size() > 0) {
            final Bundle bundle = new Bundle();

            for (Map.Entry<String, ? extends Parcelable> entry : map.entrySet()) {
                bundle.putParcelable(entry.getKey(), entry.getValue());
            }

            final Set<String> keys = map.keySet();
            parcel.writeStringArray(keys.toArray(new String[keys.size()]));
            parcel.writeBundle(bundle);
        } else {
            parcel.writeStringArray(EMPTY_KEYS);
            parcel.writeBundle(Bundle.EMPTY);
        }
    }

    public static <K, V> HashMap<K, V> newHashMap() {
        return new HashMap<K, V>(11);
    }
}
