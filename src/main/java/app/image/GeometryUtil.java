/*
 * Fixed-point 2D and 3D geometry helpers in which values carry 16 fractional bits (scale 65536).
 * sin, cos and atan2 read and return radians times 65536, so half a turn is about 205887 units,
 * the value in period, and the angle helpers wrap, compare and subtract angles in those units.
 * Segment tests use the signs of cross products. Line and plane intersections use integer formulas
 * with truncating division. crossPoint and lineIntersection return shared static objects that the
 * next call overwrites, so callers must copy a result before calling again.
 */
package app.image;

import app.game.FixedVector3;
import app.game.Vector2;
import app.game.Vector3;

public final class GeometryUtil {
	/**
	 * Half a turn in angle units. wrapAngle works in [0, 2*period] and normalizeAngle in [-period,
	 * period].
	 */
	public static long period = 205887L;
	private static double pi = 3.141592653589793d;
	private static double scale = 65536.0d;
	private static FixedVector3 crossResult = new FixedVector3();
	private static Vector2 bufferOne = new Vector2();
	private static Vector2 bufferTwo = new Vector2();
	private static Vector2 bufferThree = new Vector2();
	private static Vector2 bufferFour = new Vector2();

	static {
		// Runs once when the class loads and prints four intersection checks to standard output.
		System.out.println(segmentsIntersectFast(0L, 2L, 3L, 2L, 1L, -2L, 1L, 2L));
		System.out.println(segmentsIntersect(-1L, 2L, 1L, 3L, -1L, 1L, 1L, 4L));
		System.out.println(segmentsIntersect(-1L, 2L, 1L, 3L, -1L, 3L, 1L, 2L));
		System.out.println(segmentsIntersect(-1L, 2L, 1L, 3L, 2L, 0L, 2L, 9L));
	}

	/**
	 * Beyond ±2^32 this falls back to Math.sqrt. Below that, the loop builds the root one bit at a
	 * time, trying each power of four from 2^30 down and keeping it when the remainder allows.
	 * Example: 10 keeps 4 (remainder 6, res 4), then tries 5 and keeps it (remainder 1, res 3),
	 * giving 3. Negative input gives 0.
	 */
	public static long isqrt(long number) {
		if ((number > 4294967296L) || (number < -4294967296L)) {
			return (long)Math.sqrt(number);
		}
		int res = 0;

		int one = 0x40000000;
		while (one != 0) {
			int tmp = res | one;
			res = res >> 1;
			if ((number) >= tmp) {
				number -= tmp;
				res |= one;
			}
			one = one >> 2;
		}
		return res;
	}

	public static long abs(long x) {
		return x < 0L ? -x : x;
	}

	public static int max(int a, int b) {
		return a > b ? a : b;
	}

	public static int min(int a, int b) {
		return a < b ? a : b;
	}

	/**
	 * Intersects the line through l1p1 and l1p2 with the plane through l2p whose normal is l2tor1,
	 * by putting the line's parametric form into the plane equation. It returns null when the line
	 * is parallel to the plane (zero divisor) or on ArithmeticException. Otherwise it returns the
	 * shared crossResult.
	 */
	public static FixedVector3 crossPoint(FixedVector3 l1p1, FixedVector3 l1p2,
			Vector3 l2tor1, FixedVector3 l2p) {
		long longX = 0, longY = 0, longZ = 0;
		long l1x1 = l1p1.coordX, l1y1 = l1p1.coordY, l1z1 = l1p1.coordZ;
		long l1x2 = l1p2.coordX, l1y2 = l1p2.coordY, l1z2 = l1p2.coordZ;
		long l2x = l2p.coordX, l2y = l2p.coordY, l2z = l2p.coordZ;
		long X = l2tor1.coordX, Y = l2tor1.coordY, Z = l2tor1.coordZ;
		try {// 直线参数方程，求交点
			// The branch depends on which coordinate of the line direction is nonzero. The
			// remaining coordinates are then scaled from the solved one by the line's slope.
			if (l1x2 != l1x1) {
				long divisor = X * (l1x2 - l1x1) + Y * (l1y2 - l1y1) + Z * (l1z2 - l1z1);
				if (divisor == 0) {
					return null;
				}
				longX = ((l1x1 * (Y * (l1y2 - l1y1) + Z * (l1z2 - l1z1)) + (l1x2 - l1x1) * (X
						* l2x - Y * (l1y1 - l2y) - Z * (l1z1 - l2z))) / divisor);
				longY = (longX - l1x1) * (l1y2 - l1y1) / (l1x2 - l1x1) + l1y1;
				longZ = (longX - l1x1) * (l1z2 - l1z1) / (l1x2 - l1x1) + l1z1;
			} else if (l1y2 != l1y1) {
				long divisor = Y * (l1y2 - l1y1) + Z * (l1z2 - l1z1);
				if (divisor == 0) {
					return null;
				}
				longY = (l1y1 * Z * (l1z2 - l1z1) + (l1y2 - l1y1) * (Y * l2y - X
						* (l1x1 - l2x) - Z * (l1z1 - l2z)))
						/ divisor;
				longX = l1x1;
				longZ = (longY - l1y1) * (l1z2 - l1z1) / (l1y2 - l1y1) + l1z1;
			} else {
				if (Z == 0) {
					return null;
				}
				longX = l1x1;
				longY = l1y1;
				longZ = l2z - (X * (l1x1 - l2x) + Y * (l1y1 - l2y)) / Z;
			}
			crossResult.set(longX, longY, longZ);

		} catch (ArithmeticException e) {
			// the message is built but not reported
			new StringBuffer().append("count error in getCross:").append(e.getMessage()).toString();
			return null;
		}
		return crossResult;
	}

	public static boolean isCyclicOrder(int p1, int p2, int p3) {
		if (p1 == 0 && p2 == 1 && p3 == 2 || p1 == 1 && p2 == 2 && p3 == 0
				|| p1 == 2 && p2 == 0 && p3 == 1)
			return true;
		else
			return false;
	}

	/**
	 * Maps into [0, 2*period]. Non-negative input takes the remainder, and negative input counts
	 * back from 2*period, so -1 gives 2*period-1. A negative multiple of 2*period gives 2*period,
	 * while 0 gives 0.
	 */
	public static long wrapAngle(long angle) {
		if (angle < 0) {
			long ang = (2 * period - angle) % (2 * period);
			return (2 * period - ang);
		} else {
			return angle % (2 * period);
		}
	}

	/**
	 * Shifts by the fewest whole turns that land the angle in [-period, period]. For example,
	 * period maps to -period and 3*period maps to -period.
	 */
	public static long normalizeAngle(long angle) {
		if (angle < -period) {
			return angle + (((-period - angle) / (2 * period)) + 1) * period * 2;
		} else if (angle >= period) {
			return angle - (((angle - period) / (2 * period)) + 1) * period * 2;
		} else {
			return angle;
		}
	}

	/**
	 * True when angle1 is ahead of angle2 by less than half a turn. Example: 5 against 2*period-5
	 * differ by more than period after wrapping, so the smaller value 5 counts as ahead, 10 units
	 * past the wrap.
	 */
	public static boolean isAngleBefore(long angle1, long angle2) {
		long a1 = wrapAngle(angle1);
		long a2 = wrapAngle(angle2);
		if (abs(a1 - a2) < period)
			if (a1 > a2)
				return true;
			else
				return false;
		else if (a1 < a2)
			return true;
		else
			return false;
	}

	/**
	 * Shortest gap between the two wrapped angles, in [0, period].
	 */
	public static long angleDistance(long angle1, long angle2) {
		long distance = abs(wrapAngle(angle1) - wrapAngle(angle2));
		if (distance < period)
			return distance;
		else
			return 2 * period - distance;
	}

	/**
	 * The gap is positive when isAngleBefore holds, otherwise negative.
	 */
	public static long signedAngleDistance(long angle1, long angle2) {
		if (isAngleBefore(angle1, angle2))
			return angleDistance(angle1, angle2);
		else
			return -angleDistance(angle1, angle2);
	}

	// intersection of the lines through (x1,y1)-(x2,y2) and (x3,y3)-(x4,y4)
	public static Vector2 lineIntersection(long x1, long y1, long x2, long y2, long x3,
			long y3, long x4, long y4, boolean unusedFlag) {
		// Cross product of the two direction vectors. Zero means parallel or coincident lines,
		// which have no single crossing point.
		long divisor = (x4 - x3) * (y2 - y1) - (y4 - y3) * (x2 - x1);
		if (divisor == 0) {
			return null;
		}
		// Example: (0,0)-(2,2) against (0,2)-(2,0) gives divisor 8 and x numerator 8, so x is 1.
		// The y step gives -8 over -8, so y is 1. Division truncates toward zero.
		long x = ((x2 - x1) * (x4 * y3 - x4 * y1 + x3 * y1 - x3 * y4) + x1
				* (y2 - y1) * (x4 - x3))
				/ divisor;
		divisor = (y4 - y3) * (x2 - x1) - (x4 - x3) * (y2 - y1);
		if (divisor == 0) {
			return null;
		}
		long y = ((y2 - y1) * (y4 * x3 - y4 * x1 + y3 * x1 - y3 * x4) + y1
				* (x2 - x1) * (y4 - y3))
				/ divisor;
		// The result goes into the shared bufferFour, which the next call overwrites.
		bufferFour.set(x, y);
		return bufferFour;
	}

	/**
	 * Reduces x into [-pi, pi], then applies the parabola 4x(1-|x|/pi)/pi refined by
	 * 0.225*(y|y|-y)+y. At pi/2 both steps give exactly 1.
	 */
	private static double approxSine(double x) {
		if (x < -pi) {
			x += ((int) ((pi - x) / (pi * 2.0)) + 1) * pi * 2.0;
		}
		// Also runs after the first reduction, pulling back any value that step leaves above pi.
		if (x > pi) {
			x -= ((int) ((x - pi) / (pi * 2.0)) + 1) * pi * 2.0;
		}
		double y = x * 4.0 * (1.0 - Math.abs(x) / pi) / pi;
		double p = y;
		if (y < 0.0) {
			p = -p;
		}
		return 9.0 * (y * p - y) / 40.0 + y;
	}

	/**
	 * An angle near 102944 (pi/2 times 65536) gives about 65536.
	 */
	public static long sin(long angle) {
		return (long) (approxSine(angle / scale) * scale);
	}

	public static long cos(long angle) {
		return (long) (approxSine(angle / scale + pi / 2.0) * scale);
	}

	/**
	 * Shifting sin left 16 bits keeps the quotient at the 65536 scale. A zero cosine prints a
	 * message and returns Long.MAX_VALUE.
	 */
	public static long tan(long angle) {
		if (cos(angle) == 0) {
			System.out.println("error in tan");
			return Long.MAX_VALUE;
		}
		return (sin(angle) << 16) / cos(angle);
	}

	/**
	 * For x<0 the angle is mirrored from approxAtan of a non-negative ratio. For example, (1,-1)
	 * gives pi minus approxAtan(1), about 2.36 radians, before scaling by 65536.
	 */
	public static long atan2(long y, long x) {
		double result = 0;
		if ((x == 0) && (y == 0)) {
			result = 0;
		} else if (x > 0) {
			result = approxAtan((double) y / x);
		} else if (x < 0) {
			if (y < 0) {
				result = -(pi - approxAtan((double) y / x));
			} else {
				result = pi - approxAtan(-(double) y / x);
			}
		} else {
			int sign;
			if (y > 0)
				sign = 1;
			else if (y == 0)
				sign = 0;
			else
				sign = -1;
			result = pi / 2 * sign;
		}
		return (long) (result * scale);
	}

	// rational approximation of atan
	private static double approxAtan(double x) {
		// Above 1 in magnitude this uses atan(x) = ±pi/2 - atan(1/x), where -x/(x*x+0.28) equals
		// -(1/x)/(1+0.28/x²).
		if (Math.abs(x) <= 1) {
			return x / (1 + 0.28 * (x * x));
		}
		double res = -x / (x * x + 0.28);
		if (x < -1) {
			res -= pi / 2;
		} else {
			res += pi / 2;
		}
		return res;
	}
	
	/**
	 * Each cross product gives the side of one endpoint relative to the other segment's line, and
	 * the segments cross only when both endpoint pairs lie on opposite sides. A zero product means
	 * an endpoint is collinear, and the answer then rests only on DataReader.isBetween over x
	 * coordinates. Example: (-1,2)-(1,3) against (-1,1)-(1,4) gives 2, -2, 2, -2, so the result is
	 * true.
	 */
	public static boolean segmentsIntersect(long p1x, long p1y, long p2x,
			long p2y, long p3x, long p3y, long p4x, long p4y) {
		long tmp1 = (p2x - p1x) * (p4y - p1y) - (p4x - p1x) * (p2y - p1y);
		if (tmp1 == 0) {
			if (DataReader.isBetween(p4x, p1x, p2x)) {
				return true;
			} else {
				return false;
			}
		}
		long tmp2 = (p2x - p1x) * (p3y - p1y) - (p3x - p1x) * (p2y - p1y);
		if (tmp2 == 0) {
			if (DataReader.isBetween(p3x, p1x, p2x)) {
				return true;
			} else {
				return false;
			}
		}
		long tmp3 = (p4x - p3x) * (p1y - p3y) - (p1x - p3x) * (p4y - p3y);
		if (tmp3 == 0) {
			if (DataReader.isBetween(p1x, p3x, p4x)) {
				return true;
			} else {
				return false;
			}
		}
		long tmp = (p4x - p3x) * (p2y - p3y) - (p2x - p3x) * (p4y - p3y);
		if (tmp == 0) {
			if (DataReader.isBetween(p2x, p3x, p4x)) {// 有重合点
				return true;
			} else {
				return false;
			}
		}
		long d1 = sign(tmp1);
		long d2 = sign(tmp2);
		long d3 = sign(tmp3);
		long d4 = sign(tmp);
		if ((d1 * d2 < 0) && (d3 * d4 < 0)) {
			return true;
		}
		return false;
	}

	/**
	 * Only a zero d4 goes to DataReader.isBetween. A zero in d1, d2 or d3 makes its sign product
	 * 0, so those collinear cases return false.
	 */
	public static boolean segmentsIntersectFast(long p1x, long p1y, long p2x, long p2y,
			long p3x, long p3y, long p4x, long p4y) {
			long d1 = (p2x - p1x) * (p4y - p1y) - (p4x - p1x) * (p2y - p1y);
			long d2 = (p2x - p1x) * (p3y - p1y) - (p3x - p1x) * (p2y - p1y);
			long d3 = (p4x - p3x) * (p1y - p3y) - (p1x - p3x) * (p4y - p3y);
			long d4 = (p4x - p3x) * (p2y - p3y) - (p2x - p3x) * (p4y - p3y);
			if (d4 == 0) {
				if (DataReader.isBetween(p2x, p3x, p4x)) {// 有重合点
					return true;
				} else {
					return false;
				}
			}
			if ((sign(d1) * sign(d2) < 0) && (sign(d3) * sign(d4) < 0)) {
				return true;
			}
			return false;
		}

	private static long sign(long x) {
		return x > 0 ? 1 : x < 0 ? -1 : 0;
	}
}
