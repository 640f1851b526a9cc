/*
 * Software inverse trigonometry. asin rewrites its argument as an atan2 call. atan2 handles
 * infinities, zeros and quadrants, and passes a ratio of magnitude at most 1 to atan. atan reduces
 * its argument by symmetry and pi/6 shifts before applying a rational approximation.
 */
package unnamed;

public final class TrigMath {
	public static double asin(double x) {
    if (Double.isNaN(x) || Math.abs(x) > 1.0)
        return Double.NaN;
    else if (x == 0.0)
        return x;
	else
    {
        // For x in [-1, 1], asin(x) is the angle whose sine is x and whose cosine is sqrt(1 -
        // x*x). For example, x = 0.5 gives atan2(0.5, 0.866), which is about pi/6, or 0.5236.
        double cos = Math.sqrt(1.0 - x * x);
        return atan2(x, cos);
    }
  }

	private static double atan(double x) {
    double negate = 0.0D;
    double invert = 0.0D;
    int reductions = 0;
    if (Double.isNaN(x))
        return Double.NaN;
    else if (x == 0.0)
        return x;
	else
    {
        if (x < 0.0D)
        {
            x = -x;
            negate = 1.0D;
        }
        // This uses atan(x) = pi/2 - atan(1/x) for x > 0, undone at the end; negative input uses
        // atan(-x) = -atan(x).
        if (x > 1.0D)
        {
            x = 1.0D / x;
            invert = 1.0D;
        }
        // shift the argument down by pi/6 steps until it is at most pi/12
        while (x > 0.2617993877991494D)
        {
            reductions++;
            // For x = tan(a), this computes tan(a - pi/6), and each step is repaid by adding pi/6
            // below. For example, 0.577 maps to about 0 after one step, giving about 0.5236.
            x = (x * 1.732050807569D - 1.0D) * (1.0D / (x + 1.732050807569D));
        }

        // rational approximation on the reduced range
        double square = x * x;
        double result = (0.55913709D / (square + 1.4087812D) + 0.60310579D - 0.05160454D * square) * x;
        for (; reductions > 0; reductions--)
            result += 0.5235987755982988D;
        if (invert != 0.0D)
            result = 1.5707963267948966D - result;
        if (negate != 0.0D)
            result = -result;
        return result;
    }
  }

	private static double atan2(double y, double x) {
    if (Double.isNaN(y) || Double.isNaN(x))
        return Double.NaN;
    else if (Double.isInfinite(y))
    {
        if (y > 0.0)
        {
            if (Double.isInfinite(x))
                if (x > 0.0)
                    return 0.7853981633974483D;
                else
                    return 2.356194490192345D;
            else
            if (x != 0.0)
                return 1.5707963267948966D;
        }
        else
        {
            if (Double.isInfinite(x))
                if (x > 0.0)
                    return -0.7853981633974483D;
                else
                    return -2.356194490192345D;
            else
            if (x != 0.0)
                return -1.5707963267948966D;
        }
    }
    else if (y == 0.0)
    {
        if (x > 0.0)
            return y;
        if (x < 0.0)
            return 3.141592653589793D;
    }
    else
    if (Double.isInfinite(x))
    {
        if (x > 0.0)
        {
            if (y > 0.0)
                return 0.0D;
            if (y < 0.0)
                return -0.0D;
        }
        else
        if (y > 0.0)
            return 3.141592653589793D;
        else
        if (y < 0.0)
            return -3.141592653589793D;
    }
    else
    if (x == 0.0)
    {
        if (y > 0.0)
            return 1.5707963267948966D;
        else
        if (y < 0.0)
            return -1.5707963267948966D;
    }
    double angle;
    if (Math.abs(x) > Math.abs(y))
    {
        angle = atan(y / x);
    }
    else
    {
        // When |y| >= |x|, the ratio x/y keeps atan in range, and atan(y/x) = ±pi/2 - atan(x/y).
        // For example, with y = 1 and x = -1, atan(-1) = -pi/4, so angle = -pi/2 + pi/4 = -pi/4.
        angle = atan(x / y);
        angle = ((angle < 0.0) ? -1.5707963267948966D : 1.5707963267948966D) - angle;
    }
    // In the left half-plane, the angle shifts by pi toward the sign of y, so the example above
    // becomes 3*pi/4.
    if (x < 0.0)
    {
        if (y < 0.0)
            angle -= 3.141592653589793D;
        else
            angle += 3.141592653589793D;
    }
    return angle;
  }
}
