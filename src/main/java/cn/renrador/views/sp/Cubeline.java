/*
 * Smooths a stream of points by natural cubic spline interpolation over a sliding window. Each
 * addPoint call caches a copy of the point and trims the window to MAX_BUFFER_SIZE. Once more than
 * two points are held, it solves spline derivatives for Y and X, stores per-segment coefficients
 * on the cached copies, and samples the segment between the last two points into mPointsForResult.
 * The returned list is the same object on every call and is cleared at the start of the next one,
 * so callers must consume it before adding another point.
 */
package cn.renrador.views.sp;

import java.util.LinkedList;
import java.util.List;

/**
 * 三次曲线插值法
 */
@SuppressWarnings({"unused"})
public class Cubeline {

    private enum PosField {
        X, Y, P
    }

    // Window of pooled copies, oldest first; these copies, not the caller's points, receive the
    // cubic coefficients.
    private LinkedList<SPoint> mCachePoints;
    private List<SPoint> mPointsForResult;

    // Window capacity, 6 when the no-argument constructor is used.
    private final int MAX_BUFFER_SIZE;

    public Cubeline() {
        this(6);
    }

    public Cubeline(int bufferSize) {
        MAX_BUFFER_SIZE = bufferSize;
        mCachePoints = new LinkedList<>();
        mPointsForResult = new LinkedList<>();
    }

    public List<SPoint> addPoint(SPoint point) {

        mPointsForResult.clear();

        // SPoint.obtain copies the fields into a pooled or new point, so later coefficient writes
        // never touch the caller's object.
        mCachePoints.add(SPoint.obtain(point));

        while (mCachePoints.size() > MAX_BUFFER_SIZE) {
            mCachePoints.removeFirst();
        }

        // With two or fewer points no spline is solved, and the caller's own point is passed
        // through unchanged.
        if (mCachePoints.size() > 2) {
            //通过Y得到每一个d1y
            calcNaturalCubic(PosField.Y, 0);
            //通过X得到每一个d1x
            calcNaturalCubic(PosField.X, 0);

            int cacheSize = mCachePoints.size();
            SPoint sPoint1 = mCachePoints.get(cacheSize - 2);
            SPoint sPoint2 = mCachePoints.get(cacheSize - 1);

            // Only the segment from the second-newest to the newest cached point is sampled on
            // each call.
            int nFillCnt = caculateStepCount(sPoint1, sPoint2);
            generateInsertPoint(sPoint1, nFillCnt);
        }
        else {
            mPointsForResult.add(point);
        }


        return mPointsForResult;
    }

    // Gives roughly one sample per 10 units of distance. For (0,0) to (30,40), dx 30 and dy 40
    // give 50; plus one is 51, and the int cast before the division gives 5. Distances of 8 or
    // less give 0. dx and dy are truncated to int before squaring.
    private int caculateStepCount(SPoint spoint1, SPoint spoint2) {
        int dx = (int) Math.abs(spoint1.x - spoint2.x);
        int dy = (int) Math.abs(spoint1.y - spoint2.y);
        double cost = Math.sqrt(dx * dx + dy * dy);
        double nFillCnt = Math.ceil(cost);

        nFillCnt += 1;

        return (int) nFillCnt / 10;
    }

    // Emits spoint1, then samples at u = 1/n … 1. With the coefficients from calcNaturalCubic, u =
    // 1 lands on the next point, and the pressure moves linearly to the next point's. With nFillCnt
    // 0 the loop does not run and only spoint1 is added.
    private void generateInsertPoint(SPoint spoint1, int nFillCnt) {

        // Step in u: with 5 samples it is 0.2, giving u = 0.2, 0.4 … 1.0.
        float fillValue = 1.0f / (nFillCnt);

        mPointsForResult.add(spoint1);

        for (int i = 1; i <= nFillCnt; i++) {
            float u = fillValue * i;
            float x = spoint1.evalX(u);
            float y = spoint1.evalY(u);
            // A sample whose spline value is NaN is dropped rather than emitted.
            if (Float.isNaN(x) || Float.isNaN(y))
                continue;

            // Pressure is truncated to int after interpolating; halfway from 100 to 151 gives 125.
            int pressure = (int) (spoint1.presure + (mCachePoints.getLast().presure - spoint1.presure) * u);

            SPoint sPoint = SPoint.obtain(x, y, SPoint.ACTION_MOVE, spoint1.getPointType(), pressure);
            mPointsForResult.add(sPoint);
        }

    }

    /**
     * 删除绘制点
     */
    public void reset() {
        // Only the window is cleared; mPointsForResult keeps the last returned points until the
        // next addPoint.
        mCachePoints.clear();
    }


    private float getPosFieldValue(int i, PosField posfield) {
        if (posfield == PosField.X)
            return mCachePoints.get(i).x;
        else if (posfield == PosField.Y)
            return mCachePoints.get(i).y;
        else
            return mCachePoints.get(i).presure;
    }

    //求指定字段对应的D1，并设置从start开始各点的三次系数
    private void calcNaturalCubic(PosField posfield, int start) {
        // n is the index of the last cached point; addPoint calls this only with at least three
        // points, so n is at least 2 and the n-1 lookups stay in range.
        int n = mCachePoints.size() - 1;

        double gamma[] = new double[n + 1];
        double delta[] = new double[n + 1];
        double D1[] = new double[n + 1];

        //Algorithm solves for the control points 求这个控制点
        //Solve the eqns via known, shortcut algorithm 快捷算法

        /*
         * This computes the control points' values
         */
        gamma[0] = 0.5;

        // Forward sweep of the tridiagonal system whose diagonal is 2, 4, …, 4, 2. For three
        // points gamma is 0.5, then 1/3.5 ≈ 0.286, then 1/(2 - 0.286) ≈ 0.583.
        for (int i = 1; i < n; i++) {
            gamma[i] = 1 / (4 - gamma[i - 1]);
        }
        gamma[n] = 1 / (2 - gamma[n - 1]);

        float py_0 = getPosFieldValue(0, posfield);
        float py_1 = getPosFieldValue(1, posfield);
        delta[0] = 3.0f * (py_1 - py_0) * gamma[0];

        for (int i = 1; i < n; i++) {
            py_0 = getPosFieldValue(i - 1, posfield);
            py_1 = getPosFieldValue(i + 1, posfield);
            delta[i] = (3.0f * (py_1 - py_0) - delta[i - 1]) * gamma[i];
        }
        py_0 = getPosFieldValue(n - 1, posfield);
        py_1 = getPosFieldValue(n, posfield);
        delta[n] = (3.0f * (py_1 - py_0) - delta[n - 1]) * gamma[n];

        /*
         * 计算第一个控制点Finally, calc the first control point
         */
        D1[n] = delta[n];
        // Back substitution yields the first derivative D1 at each point, starting from the last.
        for (int i = n - 1; i >= 0; i--)
            D1[i] = delta[i] - (gamma[i] * D1[i + 1]);


        // Segment i gets a = p_i and b = D1[i], with c and d chosen so that a+b+c+d equals
        // p_{i+1}; the last point gets no coefficients of its own. For PosField.P, D1 is computed
        // but nothing is stored.
        for (int i = start; i < n; i++) {
            //最终得到了每一个点的a，b,c,d,(y0,y1,pre)
            /* Now calc 1st, 2nd, 3rd cubic coefficients */
            py_0 = getPosFieldValue(i + 0, posfield);
            py_1 = getPosFieldValue(i + 1, posfield);

            SPoint one = mCachePoints.get(i);

            if (posfield == PosField.X) {
                one.setCubicX(py_0, D1[i], ((3.0f * (py_1 - py_0)) - 2.0f * D1[i]) - D1[i + 1], (2.0f * (py_0 - py_1) + D1[i] + D1[i + 1]));
            } else if (posfield == PosField.Y) {
                one.setCubicY(py_0, D1[i], ((3.0f * (py_1 - py_0)) - 2.0f * D1[i]) - D1[i + 1], (2.0f * (py_0 - py_1) + D1[i] + D1[i + 1]));
            }
        }
    }

}
