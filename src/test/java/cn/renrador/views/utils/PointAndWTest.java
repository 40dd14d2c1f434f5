/*
 * Writes a PointAndW, built from a MotionEvent and a width, into a Parcel and reads it back
 * through CREATOR, checking that the width, action, position and event time all survive.
 */
package cn.renrador.views.utils;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PointAndWTest {

    @Test
    public void travelsThroughAParcel() {
        // Down time is 100 and event time is 120; the later check on 120 shows that the event time
        // is the one kept.
        MotionEvent event = MotionEvent.obtain(100, 120, MotionEvent.ACTION_MOVE, 12.5f, 40f, 0);
        Parcel parcel = Parcel.obtain();
        new PointAndW(event, 3.25f).writeToParcel(parcel, 0);
        // The position is rewound to the start; otherwise reading would begin after the written
        // data.
        parcel.setDataPosition(0);

        PointAndW read = PointAndW.CREATOR.createFromParcel(parcel);
        assertEquals(3.25f, read.getW(), 0);
        assertEquals(MotionEvent.ACTION_MOVE, read.getMotionEvent().getAction());
        assertEquals(12.5f, read.getMotionEvent().getX(), 0);
        assertEquals(40f, read.getMotionEvent().getY(), 0);
        assertEquals(120, read.getMotionEvent().getEventTime());
        // Returns the parcel to the platform pool once reading is done.
        parcel.recycle();
    }
}
