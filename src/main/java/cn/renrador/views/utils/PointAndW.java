/*
 * Parcelable pairing of a MotionEvent with a float w, so both can travel through one Android
 * Parcel.
 */
package cn.renrador.views.utils;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.MotionEvent;

public class PointAndW implements Parcelable {
    public MotionEvent motionEvent;
    public float w;

    public PointAndW(MotionEvent motionEvent, float w) {
        this.motionEvent = motionEvent;
        this.w = w;
    }

    public MotionEvent getMotionEvent() {
        return motionEvent;
    }

    public void setMotionEvent(MotionEvent motionEvent) {
        this.motionEvent = motionEvent;
    }

    public float getW() {
        return w;
    }

    public void setW(float w) {
        this.w = w;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order, event then w, must match the read order in the Parcel constructor.
        dest.writeParcelable(this.motionEvent, flags);
        dest.writeFloat(this.w);
    }

    protected PointAndW(Parcel in) {
        // MotionEvent's class loader is used to rebuild the event.
        this.motionEvent = in.readParcelable(MotionEvent.class.getClassLoader());
        this.w = in.readFloat();
    }

    /**
     * Android uses CREATOR to rebuild instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<PointAndW> CREATOR = new Parcelable.Creator<PointAndW>() {
        @Override
        public PointAndW createFromParcel(Parcel source) {
            return new PointAndW(source);
        }

        @Override
        public PointAndW[] newArray(int size) {
            return new PointAndW[size];
        }
    };
}
