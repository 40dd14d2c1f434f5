/*
 * Decodes raw pen byte buffers into points and stroke records. getTrailList walks 5-byte sync
 * records, opens a TrailsEntity at the first valid record and ends it at a leave point. Each
 * finished stroke becomes a PointEntity list through smoothPoints, which drives the static
 * PenDrawAdaptor in the order init, feed, flush. getPointList decodes 8-byte touch records into
 * DevicePoint slots and skips near-duplicate route points by comparing them with a last position
 * kept in static fields across calls. The remaining methods are little-endian and hex helpers.
 */
package cn.renrador.views.utils;

import cn.renrador.model.DevicePoint;
import cn.renrador.model.entity.note.PointEntity;
import cn.renrador.model.entity.note.TrailsEntity;
import cn.renrador.model.symbol.DeviceType;
import cn.renrador.utils.log.CLog;
import cn.renrador.views.adapter.PenDrawAdaptor;

import java.util.ArrayList;
import java.util.List;

public class PenDataUtil {
    /**
     * Sizes in bytes of one touch record and one sync record.
     */
    private static final int TOUCH_DATA_VALID_LENGTH = 8;
    private static final int SYNC_DATA_VALID_LENGTH = 5;

    private static final byte VALUE_PEN = 0x02;
    /**
     * Last kept position in fillPointList, shared by every call and starting at 0,0.
     */
    private static float mLastX;
    private static float mLastY;

    private static boolean isPenData(byte penType) {
        if (penType == VALUE_PEN) {
            return true;
        }

        return false;
    }

    /**
     * @param startIndex data的索引
     */
    private static boolean isTrailEnd(byte[] data, int startIndex) {
        // Fewer than two whole records left counts as an end, so the final record of a buffer is
        // never parsed: with 20 bytes, index 15 gives 25 > 20.
        if (startIndex + 2 * SYNC_DATA_VALID_LENGTH > data.length) {
            return true;
        }

        // Otherwise an end is where this record's byte 4 is zero and the next record's byte 4 is
        // not.
        if (data[startIndex + 4] == 0x00 && data[startIndex + 4 + SYNC_DATA_VALID_LENGTH] != 0x00) {
            return true;
        }
        return false;
    }

    public static final void main(String[] args) {
        // Prints false: 0xCE has top nibble 1100 and top three bits 110.
        System.out.println(validate((byte)0xce));
    }

    final static boolean validate(byte stateByte) {

        // The three-bit test already covers the four-bit one, so the rule is that bits 7 to 5 are
        // all set: 0xE0 passes and 0xCE fails.
        return ((stateByte & 0xF0) == 0xF0 || ((stateByte>>5) & 0x7) == 0x7);
    }
    /**
     * The listed types need the top two bits set. For T8A, tag is parsed as a number times 100,
     * so the older rule applies only when the tag is at most 0.0022. A non-numeric tag throws
     * NumberFormatException.
     */
    final static boolean validateT9E(byte stateByte,DeviceType deviceType,String tag){

        boolean isValid;
        float v = 0;
        switch (deviceType){
            case T9A:
            case T9W_B_KZ:
            case T9W_WX:
            case T9A_EN:
            case T9W:
            case T9W_TY:
            case T9W_B:
            case T9B_ZXB:
            case T9W_YJ:
            case T9W_QX:
            case T9E:
            case J0_T9:
            case J0_A4_P:
            case T9B_YD:
            case T9B_YD2:
            case T8B:
            case T8C:
                // Top two bits set: 0xC0 passes, 0xA0 fails.
                isValid = ((stateByte >> 6) & 0x3)==0x03;
                break;
            case T8A:
                // v starts at 0, so this is simply 100 times the tag value.
                v+=100*Float.parseFloat(tag.trim());
                if(v<=0.22f){
                    isValid = ((stateByte & 0xF0) == 0xF0 || ((stateByte>>5) & 0x7) == 0x7);
                }else{
                    isValid = ((stateByte >> 6) & 0x3)==0x03;
                }
                break;
            default:
                isValid = ((stateByte & 0xF0) == 0xF0 || ((stateByte>>5) & 0x7) == 0x7);
                break;
        }
        return isValid;
    }

    public static String toHex(byte b) {
        // High nibble, then low nibble; the mask strips the sign extension from b >> 4, so
        // (byte)0xAB gives "AB".
        return "" + "0123456789ABCDEF".charAt(0xf & b >> 4) + "0123456789ABCDEF".charAt(b & 0xf);
    }

    /***
     * byte[] to short
     */
    public static short byteToshort(byte[] b) {

        return byteToshort(b, 0);
    }

    public static short byteToshort(byte[] b, int startIndex) {
        // Little-endian: {0x34, 0x12} gives 0x1234, and a high byte of 0x80 or more gives a
        // negative short. startIndex + 1 must lie inside the array.
        return (short) (((b[startIndex + 1] & 0xff) << 8) | (b[startIndex + 0] & 0xff));
    }

    public static int byteToInteger(byte[] b) {
        return byteToInteger(b, 0);
    }

    /**
     * Little-endian over up to four bytes, stopping at the array end. {0x01,0,0,0x80} builds
     * "80000001", read as the unsigned bits 0x80000001; an empty range throws.
     */
    public static int byteToInteger(byte[] b, int startIndex) {

        StringBuilder sb = new StringBuilder();

        for (int i = startIndex; (i < (startIndex + 4)) && (i < b.length); i++) {
            sb.insert(0, String.format("%02X", b[i]));
        }

        return Integer.parseUnsignedInt(sb.toString(), 16);
    }

    /***
     * 将byte数组转为字符串，用于输出日志
     */
    public static String bytes2Str(byte... data) {
        StringBuffer sb = new StringBuffer();
        for (byte b : data) {
            // Masking with 0xFF keeps negative bytes positive; {0x0A, (byte)0xFF} gives " 0x0A
            // 0xFF".
            String tem = Integer.toHexString(b & 0xFF).toUpperCase();
            sb.append(" 0x").append(tem.length() < 2 ? "0" + tem : tem);
        }
        return sb.toString();
    }

    /***
     * 将byte数组转为笔迹的路线信息
     *
     * @param data
     *         byte数组
     * @param deviceType
     *         设备类型
     * @param startTime
     *         同步数据会有更早的时间
     */
    public static List<TrailsEntity> getTrailList(byte[] data, String block, DeviceType deviceType,
                                                  long userId,
                                                  long startTime,String tag) {
        // Null is returned for null or empty data; otherwise a list, possibly empty.
        List<TrailsEntity> trailsList = null;

        if (data != null && data.length > 0) {
            trailsList = new ArrayList<TrailsEntity>();
            final float penWidth = DevicePoint.getPenWidth(deviceType);
            final boolean isPressure = true;

            List<DevicePoint> points = new ArrayList<>();
            TrailsEntity trails = null;
            int index = 0;
            while (index < data.length) {
                // Each record's first byte is its state. A failing record moves the scan on by one
                // byte, a valid one by a whole record.
                if (validateT9E(data[index],deviceType,tag)) {
                    if (trails == null) {
                        trails = new TrailsEntity();
                        trails.setBlock(block);
                        trails.setUserId(userId);
                        trails.setExtInfo(deviceType.getDeviceIdent() + "SYNC");
                        // Start and end begin equal, and each valid record then advances startTime
                        // by 10, so a stroke of three records starting at T ends at T+20.
                        trails.setStartTime(startTime);
                        trails.setEndTime(startTime);
                        points.clear();
                    }

                    DevicePoint point = null;
                    // At a trail end a synthetic leave point is added instead of parsing the
                    // record.
                    if (index >= 0 && !isTrailEnd(data, index)) {
                        point = new DevicePoint(deviceType, data, index,tag);
                    } else {
                        point = new DevicePoint();
                        point.setDeviceType(deviceType);
                        point.setStateValue(DevicePoint.STATE_LEAVE);
                    }
                    points.add(point);

                    // A leave point closes the stroke: every point collected since the stroke
                    // opened, this leave point included, is smoothed, and the stroke is emitted.
                    // The next valid record opens a new one.
                    if (point.isLeave()) {
                        List<PointEntity> pointList = smoothPoints(points, penWidth, isPressure);
                        trails.setTrails(pointList);
                        trails.setEndTime(startTime);

                        trailsList.add(trails);
                        trails = null;

                        if (index < 0) {
                            break;
                        }

                    }
                    startTime += 10;
                } else {
                    // 无效数据时只前进一个字节
                    index -= (SYNC_DATA_VALID_LENGTH - 1);
                }
                index += SYNC_DATA_VALID_LENGTH;
            }
        }

        // A stroke that no leave point closes before the data runs out is not in the returned
        // list.
        return trailsList;
    }

    /***
     * 数据插入平滑处理
     */
    private static List<PointEntity> smoothPoints(List<DevicePoint> points, float penWidth,
                                                  boolean isPressure) {
        // Null is returned for a null or empty list.
        if (points != null && points.size() > 0) {
            List<PointEntity> pointEntities = new ArrayList<>();

            CLog.d("smoothPoints start");

            // 最后一个点沿用上一次结果的结束位置
            int startIndex = 1;
            // The first point only initialises PenDrawAdaptor, middle points feed it, and the last
            // point asks it to flush; a one-point list therefore yields no entities.
            for (int i = 0; i < points.size(); i++) {
                DevicePoint point = points.get(i);

                float[] results = null;

                int resultCount = 0;
                if (i == 0) //第一个点
                {
                    startIndex = 1;
                    PenDrawAdaptor.initPoints(point.getOriginalX(), point.getOriginalY(), penWidth,
                            point.getPressure());
                } else if (i == (points.size() - 1)) //最后一个点
                {
                    results = PenDrawAdaptor.getLinesAndPredict();
                } else {
                    startIndex = 1;
                    if (isPressure) {
                        results = PenDrawAdaptor.toTrailsAndPredict(point.getOriginalX(),
                                point.getOriginalY(), point.getPressure());
                    } else {
                        results = PenDrawAdaptor.toLinesAndPredict(point.getOriginalX(),
                                point.getOriginalY(), point.getPressure());
                    }
                }

                if (results != null) {
                    // results[0] holds the end index, and groups of four from index 1 are x, y,
                    // width and speed: a count of 9 gives groups at 1 and 5.
                    resultCount = (int) results[0];
                    boolean isPointNoEmpty = false;
                    for (int j = startIndex; j < resultCount; j += 4) {
                        // A negative width is skipped, except in the final group of the last
                        // point's result when nothing from that result was kept; there the pen
                        // width is used instead.
                        if (results[j + 2] < 0.0f) {
                            if (i == (points.size() - 1) && (j + 4) == resultCount&& !isPointNoEmpty) {
                                results[j + 2] = penWidth;
                            } else {
                                //result is invalid
                                continue;
                            }
                        }

                        // A zero width stops smoothing for the whole stroke, so any later points
                        // are dropped.
                        if (results[j + 2] == 0.0f) {
                            i = points.size();
                            break;
                        }

                        PointEntity entity = new PointEntity();
                        entity.setX(results[j]);
                        entity.setY(results[j + 1]);
                        entity.setWidth(results[j + 2]);
                        entity.setSpeed(results[j + 3]);
                        pointEntities.add(entity);

                        isPointNoEmpty=true;

                        CLog.v("x:" + entity.getX() + ",y:" + entity.getY() + ",w:"
                                + entity.getWidth() + ",s:" + entity.getSpeed()+",j:"+j);
                    }
                    // For example, if the previous result ended at 9, the flush result is read
                    // from index 9 on.
                    startIndex = resultCount;
                }
            }

            return pointEntities;
        }

        return null;
    }

    /***
     * 将笔迹的Data数据转为点列表
     *
     * @param data
     *         笔迹比特数据
     */
    public static DevicePoint[] getPointList(byte[] data) {
        DevicePoint[] points = null;
        if (data != null && data.length > 0) {
            // One slot per whole 8-byte record; non-pen or duplicate records leave null entries.
            points = new DevicePoint[data.length / TOUCH_DATA_VALID_LENGTH];
            fillPointList(points, data);
        }

        return points;
    }

    /***
     * 将笔迹的Data数据解析为DevicePoint对象
     *
     * @param pointHolder 存放解析的点的数组
     * @param penData 笔迹的Data数据
     */
    private static void fillPointList(DevicePoint[] pointHolder, byte[] penData) {

        // Two-byte buffers reused for every record.
        byte[] byX = new byte[2];
        byte[] byY = new byte[2];
        byte[] byPress = new byte[2];
        int index = 0;
        // Record layout: type, state, x, y, pressure, with each value two little-endian bytes. A
        // trailing partial record is not read.
        for (int i = 0; i + TOUCH_DATA_VALID_LENGTH <= penData.length; i += TOUCH_DATA_VALID_LENGTH) {
            DevicePoint point = null;

            byte pentype = penData[i];
            boolean isPen = isPenData(pentype);

            if (isPen) {
                //X
                byX[0] = penData[i + 2];
                byX[1] = penData[i + 3];

                //Y
                byY[0] = penData[i + 4];
                byY[1] = penData[i + 5];

                byPress[0] = penData[i + 6];
                byPress[1] = penData[i + 7];

                short xFixed = byteToshort(byX);
                short yFixed = byteToshort(byY);
                byte state = penData[i + 1];
                boolean isRoute = DevicePoint.isRoute(state);
                double distance = Double.MAX_VALUE;

                // A route point at distance 1 or less from the last kept point is dropped: from
                // (100,100), (101,100) is dropped, while (101,101), about 1.41 away, is kept.
                // Non-route points are always kept.
                if (isRoute) {
                    distance = Math.sqrt(Math.pow((mLastX - xFixed), 2) + Math.pow(mLastY - yFixed,
                            2));
                } else {
                    distance = 2;
                }

                if (distance > 1) {
                    mLastX = xFixed;
                    mLastY = yFixed;

                    point = new DevicePoint();
                    point.setOriginalX(xFixed);
                    point.setOriginalY(yFixed);
                    point.setStateValue(state);
                    point.setPressureValue(byteToshort(byPress));
                }
            }


            // A dropped or non-pen record still takes its slot, so slot i matches record i.
            pointHolder[index] = point;
            index++;

        }
    }

}
