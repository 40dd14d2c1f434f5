/*
 * Turns raw pen or touch samples into MotionEvents. Each call to in() stores the sample in a
 * shared DevicePoint, reads back window coordinates and pressure, and passes them to
 * PenDrawAdaptor's native stroke calls. The float arrays that come back are walked in groups of
 * four (x, y, width, s) and sent through OnOutputCallback as DOWN, MOVE, UP, CANCEL or HOVER_MOVE
 * events. mDownTimer, mLastEnd, mLastP and the isStart/isEnd flags carry stroke state between
 * calls. The setters configure the DevicePoint that in() reads from.
 */
package cn.renrador.views.adapter;

import android.view.MotionEvent;

import cn.renrador.model.DevicePoint;
import cn.renrador.model.symbol.DeviceType;
import cn.renrador.utils.log.CLog;

/**
 * 定义数据转换封装类
 */
public class ScenePointAdaptor {
    private DevicePoint mDevicePoint;
    /**
     * 压感值接口回调
     */
    private OnOutputCallback mOutputCallback;

    /**
     * Receives each produced event together with the width and the fourth value of its point
     * group.
     */
    public  interface OnOutputCallback {
        void onOutputPoint(MotionEvent event, float w, float s);
    }

    public ScenePointAdaptor(OnOutputCallback callback){
        mDevicePoint = new DevicePoint();
        mOutputCallback = callback;
    }

    public void setOffset(float offsetX, float offsetY) {
        mDevicePoint.setOffset(offsetX,offsetY);
    }

    public void setIsHorizontal(boolean isHorizontal) {
        mDevicePoint.setIsHorizontal(isHorizontal);
    }

    public void setDeviceType(DeviceType deviceType) {
        mDevicePoint.setDeviceType(deviceType);
    }

    public void setSceneSize(float width, float height) {
        mDevicePoint.setWindowWidth(width);
        mDevicePoint.setWindowHeight(height);
    }

    /**
     * 是否带压感
     */
    private boolean isPressure = true;

    public void setIsPressure(boolean isPressure) {
        this.isPressure = isPressure;
    }


    /**
     * Zero means no stroke is open; otherwise it holds the stroke's start time in milliseconds and
     * is used as every event's downTime.
     */
    private long mDownTimer = 0;
    /**
     * mLastP is the raw pressure of the previous sample. mLastEnd is the exclusive end index of
     * the last native array, taken from its element 0; 1 is the index of the first group after
     * that header.
     */
    private int mLastP = 0,mLastEnd = 1;
    /**
     * 数据压入主入口
     */
    public void in(float x,float y,int p,float w,byte state){
        // Without a callback the sample is dropped before the DevicePoint is touched, so stroke
        // state is left unchanged.
        if(mOutputCallback == null) {
            CLog.w("usbtest","mOutputCallback is null");
            return;
        }
        // The sample is stored first because the window position and pressure below are read back
        // from the DevicePoint rather than taken from x and y directly.
        mDevicePoint.setStateValue(state);
        mDevicePoint.setPressureValue((short) p);
        mDevicePoint.setOriginalX(x);
        mDevicePoint.setOriginalY(y);

        float windowX = mDevicePoint.getWindowX();
        float windowY = mDevicePoint.getWindowY();
        float pressure = mDevicePoint.getPressure();

        float[] data = null;

        float destX = 0, destY = 0, destW = 0;
        /**
         * 存在笔压
         */
        if(mDevicePoint.isRoute()){
           if(isPressure){
               // 快抬笔时出现 0 的处理
               if(mLastP == 0 && mDownTimer > 0){
                   float[] lastData = PenDrawAdaptor.getLinesAndPredict();
                   if (lastData != null && lastData.length > 0){
                       int count = mLastEnd;
                       mLastEnd = (int) lastData[0];

                       for (int i = count; i < mLastEnd; i+=4) {
                           destX = lastData[i + 0];
                           destY = lastData[i + 1];
                           destW = lastData[i + 2];

                           if (isStart) {
                               //只有开始点会携带起始信息
                               isStart = false;
                               handlerOutputPoint(destX, destY, destW, lastData[i + 3], MotionEvent.ACTION_DOWN, mDownTimer);
                               break;
                           } else {
                               if (destW < 0){
                                   continue;
                               } else if (destW == 0) {
                                   break;
                               }
                               handlerOutputPoint(destX, destY, destW, lastData[i + 3], MotionEvent.ACTION_MOVE, mDownTimer);
                           }
                       }

                       // destX and destY are still 0 when no group was read, so in that case no UP
                       // is sent, but mDownTimer is still cleared.
                       if (destX > 0 || destY > 0) {
                           drawLineEnd(destX, destY, 0, MotionEvent.ACTION_UP);
                       }
                   }

                   mDownTimer = 0;
               }
           }

            if(mDownTimer > 0) {
                if(isPressure){
                    data = PenDrawAdaptor.toTrailsAndPredict(windowX,windowY,pressure);
                }else {
                    data = PenDrawAdaptor.toLinesAndPredict(windowX,windowY,pressure);
                }
            }else{
                isStart = true;
                isEnd = false;
                mDownTimer = System.currentTimeMillis();
                PenDrawAdaptor.initPoints(windowX,windowY,w,isPressure ? pressure : -1 );
            }
        }else{
            if (mDownTimer > 0) {
                if(isPressure && !mDevicePoint.isLeave()){
                    // This is always false, because the branch requires !isLeave(); the point is
                    // fed with zero pressure and the stroke stays open.
                    isEnd = mDevicePoint.isLeave();
                    data = PenDrawAdaptor.toTrailsAndPredict(windowX,windowY,0);
                }else{
                    // When pressure is off or the pen has left, the remaining points are fetched
                    // and the stroke is ended.
                    isEnd = true;
                    data = PenDrawAdaptor.getLinesAndPredict();
                }

            }
        }

        // Kept so the next call can detect the quick-lift case above.
        mLastP = p;

        if(data != null && data.length > 0){
            //数据长度，数据，起笔点,曲线点
            int count = 1;
            // The first group at indices 1 to 4 becomes the DOWN only at stroke start; otherwise
            // count returns to 1 so the loop sends it again as a MOVE. For example, length 9 with
            // data[0]=9 at start gives a DOWN from group 1 and a MOVE from group 5.
            mLastEnd = (int) data[0];
            destX = data[count++];
            destY = data[count++];
            destW = data[count++];
            float destS = data[count++];

            if(isStart){
                //只有开始点会携带起始信息
                isStart = false;
                handlerOutputPoint(destX,destY,destW,destS, MotionEvent.ACTION_DOWN, mDownTimer);
            }else{
                count = 1;
            }

            if(data.length > count) {
                boolean isOut = false;
                for (int i = count; i < mLastEnd; i+=4) {
                    destX = data[i + 0];
                    destY = data[i + 1];
                    destW = data[i + 2];
                    destS = data[i + 3];

                    // Negative widths are skipped, except for the last group of an ending stroke
                    // when nothing has been output yet; that group is then sent as a move with the
                    // stroke's base width w.
                    if (destW < 0) {
                        if (isEnd  && i + 4 == mLastEnd && !isOut) {
                            destW = w;
                        } else
                        continue;
                    }

                    // A width of 0 marks the end of the stroke: the end index is cut to this group
                    // and the end event is forced.
                    if (destW == 0) {
                        mLastEnd = i + 4;
                        isEnd = true;
                        break;
                    }

                    isOut = true;
                    handlerOutputPoint(destX, destY, destW, destS, MotionEvent.ACTION_MOVE, mDownTimer);
                }
            }

            // An array of exactly one group that just produced the DOWN also closes the stroke and
            // keeps that group's width; every other end event carries width 0.
            if(isEnd || (count == 5 && data.length == count)) {
                drawLineEnd(destX,destY, data.length == count ? destW : 0,mDevicePoint.isLeave() ? MotionEvent.ACTION_CANCEL : MotionEvent.ACTION_UP);
            }
        }else if(!mDevicePoint.isRoute() && mDownTimer == 0){
            // With no open stroke and no contact, the position is reported as a hover, or as a
            // cancel once the device has left, using the current time as downTime.
            handlerOutputPoint(windowX,windowY,0,0,  mDevicePoint.isLeave() ? MotionEvent.ACTION_CANCEL : MotionEvent.ACTION_HOVER_MOVE, System.currentTimeMillis());
        }
    }
    // 结束时 用于处理末尾补充的 点
    boolean isStart,isEnd;
    //作为结束事件
    private void drawLineEnd(float x,float y,float w,int action){
        handlerOutputPoint(x,y,w, 0,action,mDownTimer);
        mDownTimer = 0;
        mLastP = 0;
        mLastEnd = 1;
        isEnd = false;
    }

    private void handlerOutputPoint(float destX,float destY,float w,float s,int action,long downTime){
        // Negative coordinates are clamped to 0 before the event is built.
        if (destX < 0){
            destX = 0;
        }
        if (destY < 0){
            destY = 0;
        }

        MotionEvent newEvent = MotionEvent.obtain(downTime,System.currentTimeMillis(), action, destX, destY, 0);
        // The event source is taken from the configured device type.
        newEvent.setSource(mDevicePoint.getDeviceType().getValue());
        mOutputCallback.onOutputPoint(newEvent, w, s);
    }
}
