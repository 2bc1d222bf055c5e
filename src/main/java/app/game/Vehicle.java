package app.game;

import app.image.GeometryUtil;

/**
 * Base class for track-bound vehicles drawn as animated sprites. Keeps the
 * velocity, the position on the track and the lap count, and moves the vehicle
 * along the track borders each tick.
 */
public abstract class Vehicle extends AnimatedSprite {
	/** 车辆当前速度向量 */
	public Complex velocity = null;
	public int lookAhead = 50;
	/** 车辆当前在轨道点序列中的位置 */
	public int trackIndex = 0;
	/** 当前圈数 */
	public int lapCount = 0;
	private long speed = 0;
	/** 每帧移动距离 */
	public long moveSpeed = 0;
	public long acceleration = 0;
	public long topSpeed = 0x00002000;
	/** 沿轨道方向每单位长度的高度变化（16.16 定点数） */
	public long curvature = 0;

	/** 上一次 step 是否推进了轨道位置 */
	protected boolean onTrack = false;
	private static final long stepSize;// turn applied when only one border is hit

	protected long heightOffset = 0;// added to the interpolated ground height

	// scratch vectors for collision adjustments
	private static Vector3 scratchMotion = new Vector3();
	protected static FixedVector3 wallA = new FixedVector3();
	protected static FixedVector3 wallB = new FixedVector3();
	protected static FixedVector3 pivot = new FixedVector3();
	private static FixedVector3 leftEdge = new FixedVector3();
	private static FixedVector3 rightEdge = new FixedVector3();
	protected static FixedVector3 leftProbe = new FixedVector3();
	protected static FixedVector3 rightProbe = new FixedVector3();
	private static FixedVector3 centerA = new FixedVector3();
	private static FixedVector3 nextLeft = new FixedVector3();
	private static FixedVector3 nextRight = new FixedVector3();
	private static FixedVector3 centerB = new FixedVector3();
	private static Complex dirA = new Complex();
	private static Complex dirB = new Complex();

	// target point of the current move, as (x, -z)
	private static Vector2 tmpPos = new Vector2();
	static {
		// The turn is one thirtieth of a period, applied when a move touches only one border.
		stepSize = GeometryUtil.period / 30;
	}

	/** 上一次 step 实际移动的距离 */
	public long lastError=0;

	/**
	 * 构建车辆并设置初始世界坐标。
	 */
	protected Vehicle(FixedVector3 curPos) {
		super((byte) 6, curPos);
		velocity = new Complex();
	}

	/**
	 * Advances the vehicle one tick: moves it along the velocity, resolves
	 * crossings of the track borders, advances the track index and lap count and
	 * interpolates the height from the surrounding track segments. Returns -1 for
	 * a left border hit, 1 for a right border hit, else 0.
	 */
	public final int step(Track track) {
		// Velocity must be non-zero: with speed 0 the divisions below throw. The target is kept in
		// the (x, -z) plane.
		onTrack = false;

		speed = velocity.length();
		if (speed == 0) {
			System.out.println("error");
		}
		// Moves exactly moveSpeed along the velocity direction. Velocity (3, 4), speed 5,
		// moveSpeed 10 gives the offset (6, 8).
		tmpPos.coordX = position.coordX + velocity.real * moveSpeed / speed;
		tmpPos.coordY = -(position.coordZ - velocity.imag * moveSpeed / speed);

		// 找到前进方向上的下一组左右边界线段
		track.getSegment(trackIndex + 1, rightProbe, leftProbe);

		// count the cross segments the move passes
		int idx2 = 0;
		// Counts the cross edges the planned move passes. This sets how far ahead the border
		// checks must reach.
		while (isBlocked(leftProbe, rightProbe)) {
			idx2++;
			track.getSegment(trackIndex + 1 + idx2, rightProbe, leftProbe);
		}

		int result = 0;
		int leftHit = 0;
		int rightHit = 0;
		// check the left and right borders from trackIndex-2 to past the covered segments
		for (int i = -2, n = idx2 + 2; i <= n; i++) {
			track.getSegment(trackIndex + i, rightProbe, leftProbe);
			track.getSegment(trackIndex + i + 1, nextRight, nextLeft);

			// 检查车辆行驶轨迹是否越过左侧/右侧轨道
			Vector2 hit = findHit(leftProbe, nextLeft);
			if (hit != null) {
				leftHit = 1;
				adjustTarget(hit, leftProbe, nextLeft);
				result = -1;
			}

			hit = findHit(rightProbe, nextRight);
			if (hit != null) {
				rightHit = 1;
				adjustTarget(hit, rightProbe, nextRight);
				result = 1;
			}

			// turn away from the side that was hit, if only one side was
			if ((leftHit != 0 || rightHit != 0)) {
				if (rightHit != 0 && leftHit == 0) {
					velocity.rotate(stepSize);
				} else if (leftHit != 0 && rightHit == 0) {
					velocity.rotate(-stepSize);
				}
				onStep();
				break;
			}
		}

		// get current track segment
		track.getSegment(trackIndex, rightProbe, leftProbe);
		// The move is pulled back if it crosses the current cross edge backwards.
		Vector2 hit = findHit(leftProbe, rightProbe);
		if (hit != null) {
			adjustTarget(hit, leftProbe, rightProbe);
		}
		int idx = 0;

		track.getSegment(trackIndex + 1, rightProbe, leftProbe);
		// Recounted after the adjustments, because the target may have moved. Only edges still
		// crossed advance the index.
		while (isBlocked(leftProbe, rightProbe)) {
			idx++;
			track.getSegment(trackIndex + 1 + idx, rightProbe, leftProbe);
		}

		if (idx > 0) {
			trackIndex += idx;
			// Wraps at most once per step and counts a lap each time.
			if (trackIndex >= track.pointCount()) {// repeating track
				trackIndex -= track.pointCount();
				lapCount++;
			}
			onTrack = true;
		}

		// This is the distance actually moved, taken before position is overwritten. tmpPos.coordY
		// holds -z, hence the sum.
		lastError=GeometryUtil.isqrt(( position.coordX-tmpPos.coordX)* ( position.coordX-tmpPos.coordX)+( position.coordZ+tmpPos.coordY)* ( position.coordZ+tmpPos.coordY));

		position.coordX = tmpPos.coordX;
		position.coordZ = -tmpPos.coordY;

		// drawSector fills pivot, centerA and the edges, and overwrites leftProbe and rightProbe
		// with segment trackIndex + 1. The triangles below rely on that.
		drawSector(track, trackIndex);
		long offsetX = position.coordX - pivot.coordX;
		long offsetZ = -(position.coordZ - pivot.coordZ);
		scratchMotion.copyFrom(centerA.subtract(pivot));
		// If the position lies on either axis line through pivot, the height is taken from pivot
		// alone.
		if (offsetX * offsetZ != 0) {
			// triangle A: position, left edge, right edge
			dirA.set(leftEdge.coordX - position.coordX, -(leftEdge.coordZ - position.coordZ));
			dirB.set(rightEdge.coordX - position.coordX, -(rightEdge.coordZ - position.coordZ));
			long c = Math.abs(dirA.cross(dirB));

			// triangle B: position, next left edge, next right edge
			dirA.set(leftProbe.coordX - position.coordX, -(leftProbe.coordZ - position.coordZ));
			dirB.set(rightProbe.coordX - position.coordX, -(rightProbe.coordZ - position.coordZ));
			long c2 = Math.abs(dirA.cross(dirB));

			// interpolate the height by the triangle areas
			long edgeA = Math.max(leftEdge.coordY, rightEdge.coordY);
			long edgeB = Math.max(leftProbe.coordY, rightProbe.coordY);
			// Blends from the current edge height toward the next by the two triangle areas.
			// Example: c 1, c2 3, edgeA 0, edgeB 8 gives t = 2.
			long t = edgeA + c * (edgeB - edgeA) / (c + c2);
			position.coordY = t + heightOffset;
			if (onTrack) {
				dirA.set(centerA.coordX - pivot.coordX, -(centerA.coordZ - pivot.coordZ));
				// This updates only on steps that advanced the track index. '-' binds before '<<',
				// so the height drop is scaled to 16.16 before division by the segment length.
				curvature = (edgeA - edgeB << 16) / dirA.length();
			}
		} else {
			position.coordY = pivot.coordY + heightOffset;
		}
		return result;
	}

	/**
	 * Offsets are in the (x, -z) plane, which is why dy adds position.coordZ. Example: dx 10000,
	 * dy 5000 puts the target at (9000, 4500) from the position.
	 */
	private void adjustTarget(Vector2 hit, FixedVector3 a, FixedVector3 b) {

		long dx = hit.coordX - position.coordX;
		long dy = hit.coordY + position.coordZ;
		long dx10 = (dx) / 10;
		long dy10 = (dy) / 10;
		boolean s = true;
		// Both tenths must exceed 256 raw units. Otherwise, or if the shortened move still crosses
		// the border, the vehicle stays where it is.
		if ( Math.abs(dx10)>256 && Math.abs(dy10)>256 ) {
			// try a point just short of the hit point
			tmpPos.coordX = position.coordX + dx - dx10;
			tmpPos.coordY = -position.coordZ + dy - dy10;
			if (GeometryUtil.segmentsIntersect( position.coordX,
					-position.coordZ, tmpPos.coordX, tmpPos.coordY,a.coordX, -a.coordZ,b.coordX, -b.coordZ)) {
				System.out.println("尝试放置点超出");
			} else {
				s = false;
			}
		}

		if (s) {// stay at the current position
			tmpPos.coordX = position.coordX;
			tmpPos.coordY = -position.coordZ;
		}

		// follow the direction of the border segment
		velocity.set(b.coordX - a.coordX, -b.coordZ + a.coordZ);
		speed = velocity.length();

		if (speed == 0) {
			System.out.println("error");
		}
	}

	/**
	 * 按给定向量的 x、z 分量设置速度方向。
	 */
	public final void setVelocity(Vector3 velocity) {
		// A null vector is ignored. Only x and -z are used.
		if (velocity != null) {
			this.velocity.set(velocity.coordX, -velocity.coordZ);
			speed = this.velocity.length();

			if (speed == 0) {
				System.out.println("error");
			}
		}
	}

	/**
	 * Loads the border points and center points of the track segments i, i+1 and i+2.
	 */
	protected static void drawSector(Track track, int i) {
		track.getSegment(i, rightEdge, leftEdge);
		track.getPoint(i, pivot);
		track.getSegment(i + 1, rightProbe, leftProbe);
		track.getPoint(i + 1, centerA);
		track.getSegment(i + 2, nextRight, nextLeft);
		track.getPoint(i + 2, centerB);
	}

	/**
	 * Uses the fast intersection test. findHit uses the full test and then computes the hit point.
	 */
	private boolean isBlocked(FixedVector3 line0, FixedVector3 line1) {
		if (GeometryUtil.segmentsIntersectFast(position.coordX, -position.coordZ, tmpPos.coordX,
				tmpPos.coordY, line0.coordX, -line0.coordZ, line1.coordX, -line1.coordZ)) {
			return true;
		}
		return false;
	}

	private Vector2 findHit(FixedVector3 line0, FixedVector3 line1) {

		if (GeometryUtil.segmentsIntersect(position.coordX, -position.coordZ, tmpPos.coordX, tmpPos.coordY,
				line0.coordX, -line0.coordZ, line1.coordX, -line1.coordZ)) {
			return GeometryUtil.lineIntersection(position.coordX, -position.coordZ, tmpPos.coordX, tmpPos.coordY,
					line0.coordX, -line0.coordZ, line1.coordX, -line1.coordZ, false);
		}
		return null;
	}

	/**
	 * Called once per step, only when a border was hit, after any turn.
	 */
	public abstract void onStep();

	/**
	 * 释放父类资源并清空速度。
	 */
	public void reset() {
		// After this, step throws until a new velocity is set.
		super.reset();
		velocity = null;
	}
}
