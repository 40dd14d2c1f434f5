/*
 * Holds four coefficients set together and evaluates the cubic at a parameter.
 */
package cn.renrador.views.sp;

/**
 * 三次多项式 a + b*u + c*u^2 + d*u^3，u 取 0..1
 */
public class Cubic {
    private double a, b, c, d;

    public void set(double a, double b, double c, double d) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
    }

    public double eval(double u) {
        // Horner form needs three multiplications, and eval(0) returns a.
        return ((d * u + c) * u + b) * u + a;
    }
}
