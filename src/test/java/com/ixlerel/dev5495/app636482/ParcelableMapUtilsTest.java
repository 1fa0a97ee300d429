/*
 * Round-trips maps of Rect through one Parcel: two maps are written back to back and read in the
 * same order, the first with readMap and the second, an empty one, with readMapInto.
 */
package com.ixlerel.dev5495.app636482;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.os.Parcel;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParcelableMapUtilsTest {

    @Test
    public void mapsAndEmptyMapsComeBackFromAParcel() {
        Map<String, Rect> map = new HashMap<>();
        map.put("a", new Rect(1, 2, 3, 4));
        map.put("b", new Rect(5, 6, 7, 8));
        Parcel parcel = Parcel.obtain();
        ParcelableMapUtils.writeMap(map, parcel);
        ParcelableMapUtils.writeMap(new HashMap<String, Rect>(), parcel);
        // Reading starts from the rewound position, so the reads must follow the write order.
        parcel.setDataPosition(0);

        assertEquals(map, ParcelableMapUtils.readMap(parcel, Rect.class));
        Map<String, Rect> into = new HashMap<>(map);
        // The target starts with two entries and ends empty, so readMapInto clears it before
        // filling it.
        ParcelableMapUtils.readMapInto(into, parcel, Rect.class);
        assertTrue(into.isEmpty());
        parcel.recycle();
    }
}
