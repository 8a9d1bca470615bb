/**
 * 6-bit fixed point (64 is 1.0) with angles in 1/64 degree.
 */
public final class FixedMath {
	private FixedMath() {
	}

	private static int round(double v) {
		// Halves round toward positive infinity: 2.5 gives 3, and -2.5 gives -2.
		return (int) Math.floor(v + 0.5);
	}

	/** sin of the angle, times 64. */
	public static int sin(int angle) {
		return round(Math.sin(Math.toRadians(angle / 64.0)) * 64);
	}

	public static int cos(int angle) {
		return round(Math.cos(Math.toRadians(angle / 64.0)) * 64);
	}

	/** The square root of a fixed-point value, in fixed point: sqrt(v / 64) * 64. */
	public static int sqrt(int v) {
		// Because sqrt(64) is 8, sqrt(v) * 8 equals sqrt(v / 64) * 64; the cast truncates, so 16
		// (0.25) gives 32 (0.5).
		return (int) (Math.sqrt(v) * 8);
	}

	/**
	 * The angle of the point (dx, dy), in 1/64 degree from -180 to 180 degrees. A binary search
	 * in the first quadrant, where dx sin a - dy cos a grows with a, then mirrored.
	 */
	public static int atan2(int dy, int dx) {
		int ax = Math.abs(dx);
		int ay = Math.abs(dy);
		int low = 0;
		int high = 90 * 64;
		while (low < high) {
			// + binds tighter than >>, so this is (low + high) / 2.
			int mid = low + high >> 1;
			double a = Math.toRadians(mid / 64.0);
			// Finds the least angle where ax sin a is at least ay cos a; for dx = dy = 0 the test
			// fails at once and the angle is 0.
			if (ax * Math.sin(a) < ay * Math.cos(a)) {
				low = mid + 1;
			} else {
				high = mid;
			}
		}
		// For dx -1 and dy 0 the search gives 0, so the result is 180 * 64; a dy of 0 is never
		// negated, so this gives +180 rather than -180.
		int angle = dx < 0 ? 180 * 64 - low : low;
		return dy < 0 ? -angle : angle;
	}
}
