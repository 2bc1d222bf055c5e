package app.game;

import app.image.GeometryUtil;

/**
 * Virtual camera: position and axes in 3D space, the view matrix and its
 * inverse, and a perspective projection with frustum outcode support.
 */
public final class Camera {
	private Matrix4 viewMatrix;
	private Matrix4 viewInverse;
	private Matrix4 projection;

	/** 近平面的半宽 */
	public long halfWidth;
	public long maxY;
	public long minX;
	public long minY;

	public FixedVector3 eye;

	private Vector3 axisY;
	private Vector3 axisZ;
	private Vector3 axisX;
	/**
	 * This is static and shared by every camera. Each constructor sets it to 0x00010000.
	 */
	public static long nearPlane ;
	public FixedVector3 cameraTarget = new FixedVector3();
	public Vector3 cameraOffset = new Vector3();
	public static long focal = 0x00140000;
	/**
	 * The int literal is widened to long before the multiply, so focalSq is computed in 64 bits.
	 */
	public static long focalSq =  0x00140000*focal ;
	private long projA ;
	private long projB;
	private long viewAngle;
	private static Vector4 scratchVec4 = new Vector4();

	/**
	 * Sets up the axes, the frustum extents, the view matrix and the projection matrix.
	 */
	public Camera() {
		eye = new FixedVector3(0, 0,0);
		axisY = new Vector3(0, 0x00010000, 0);
		axisZ = new Vector3(0, 0, 0x00010000);
		axisX = new Vector3(0x00010000, 0, 0);

		viewMatrix = new Matrix4();
		projection = new Matrix4();

		// This local shadows the field. The check keeps the angle strictly between 0 and one
		// period.
		long viewAngle = GeometryUtil.period / 2;
		// validate inputs
		if (viewAngle <= 0 || viewAngle >= GeometryUtil.period) {
			throw new Error("view error");
		}
		this.viewAngle = viewAngle;
		// nearPlane is assigned below, so this first pass uses whatever the static field already
		// holds. The second call recomputes the extents, and only that result reaches the
		// projection.
		updateExtents();

		nearPlane = 0x00010000;
		if (nearPlane <= 0) {
			throw new Error("焦点距离错误");
		}
		cameraTarget.set(0, 0, -nearPlane);
		cameraOffset.set(0, 0, -0x00010000);

		updateExtents();
		updateMatrix();

		// Unary minus binds before the shift, and the ratio is an integer division of raw values.
		// With focal 0x140000 and nearPlane 0x10000 it is 1, giving projA = -0x10000.
		projA = -((focal + nearPlane) / (focal - nearPlane)) << 16;
		// The product of two fixed values divided by one fixed value stays in the same scale. The
		// default values give -137970, about -2.105.
		projB = -2L * focal * nearPlane / (focal - nearPlane);

		// '*' binds before '<<'. The extents are symmetric, so the divisor is 2 * halfWidth, and
		// elements 2 and 6 come out 0.
		projection.elements[0] = (2L * nearPlane << 16) / (halfWidth - minX);
		projection.elements[1] = 0;
		projection.elements[2] = (halfWidth + minX << 16) / (halfWidth - minX);
		projection.elements[3] = 0;
		projection.elements[4] = 0;
		projection.elements[5] = (2L * nearPlane << 16) / (maxY - minY);
		projection.elements[6] = (maxY + minY << 16) / (maxY - minY);
		projection.elements[7] = 0;

		projection.elements[8] = 0;
		projection.elements[9] = 0;
		projection.elements[10] = projA;
		projection.elements[11] = projB;
		
		projection.elements[12] = 0;
		projection.elements[13] = 0;
		// This row copies -z into w. Points in front of the camera therefore get positive w for
		// the outcode tests.
		projection.elements[14] = -0x00010000;
		projection.elements[15] = 0;
	}

	/**
	 * Sets the focal length to the fixed wider value; the argument is not used.
	 */
	public static void setFocal(long fl) {
		// Only focal and focalSq change. Projections already built keep the old focal, while
		// AnimatedSprite reads the new value on its next paint.
		focal = 0x00230000;
		focalSq = focal*focal ;
	}


	/**
	 * Restores the origin eye and the unit axes. updateMatrix then rebuilds both the view matrix
	 * and its inverse from them.
	 */
	public final void reset() {
		eye.coordZ = 0;
		eye.coordY = 0;
		eye.coordX = 0;
		axisY.coordZ = 0;
		axisY.coordX = 0;
		axisY.coordY = 0x00010000;
		axisZ.coordY = 0;
		axisZ.coordX = 0;
		axisZ.coordZ = 0x00010000;
		axisX.coordX = 0x00010000;
		axisX.coordZ = 0;
		axisX.coordY = 0;
		viewMatrix.setIdentity();
		updateMatrix();
	}

	/** Sets the origin position of the camera. */
	public final void setEye(long x, long y, long z) {
		eye.coordX = x;
		eye.coordY = y;
		eye.coordZ = z;
		updateMatrix();
	}

	/**
	 * Rotates the view about the axis (viewx, viewy, 0) and reads the axes and the
	 * eye back from the view matrix.
	 */
	private void buildRotation(long viewx, long viewy, long viewz, long roll) {
		// The rotation axis always lies in the x-y plane; viewz is not used.
		Vector3 scratchVec3A = new Vector3(viewx, viewy, 0);
		Matrix4 rMatrix = Matrix4.fromAxisAngle(scratchVec3A, GeometryUtil.normalizeAngle(roll));
		// The rotation is composed onto the current view. The columns then give the new axes and
		// elements 3, 7 and 11 give the eye, so fields and matrix stay in step.
		viewMatrix.multiplyInPlace(rMatrix);
		axisX.coordX = viewMatrix.elements[0];
		axisX.coordY = viewMatrix.elements[4];
		axisX.coordZ = viewMatrix.elements[8];
		axisY.coordX = viewMatrix.elements[1];
		axisY.coordY = viewMatrix.elements[5];
		axisY.coordZ = viewMatrix.elements[9];
		axisZ.coordX = viewMatrix.elements[2];
		axisZ.coordY = viewMatrix.elements[6];
		axisZ.coordZ = viewMatrix.elements[10];

		eye.coordX = viewMatrix.elements[3];
		eye.coordY = viewMatrix.elements[7];
		eye.coordZ = viewMatrix.elements[11];

		// viewMatrix already holds the result, so only the inverse needs refreshing.
		updateInverse();
	}

	/**
	 * Rotates the camera about the axis (1, 0, 0) by the given angle, keeping the eye position.
	 */
	public final void rotateY(long pitch) {
		// The eye is moved to the origin first so the rotation does not swing the translation
		// column. setEye then writes the saved position back and rebuilds both matrices.
		long x = this.eye.coordX;
		long y = this.eye.coordY;
		long z = this.eye.coordZ;
		this.setEye(0, 0, 0);
		buildRotation(0x00010000, 0, 0, pitch);
		this.setEye(x, y, z);
	}

	/**
	 * Rotates the camera about the axis (0, 1, 0) by the given angle, keeping the eye position.
	 */
	public final void rotateX(long yaw) {
		long x = this.eye.coordX;
		long y = this.eye.coordY;
		long z = this.eye.coordZ;
		this.setEye(0, 0, 0);
		buildRotation(0, 0x00010000, 0, yaw);
		this.setEye(x, y, z);
	}

	/**
	 * Transforms the provided point using the inverse view matrix and writes the result
	 * back in place.
	 */
	public final void transform(FixedVector3 scratchVec3A) {
		// The point is overwritten. The static scratch vector is shared by all cameras, so calls
		// must not overlap.
		scratchVec4.xComp = scratchVec3A.coordX;
		scratchVec4.yComp = scratchVec3A.coordY;
		scratchVec4.zComp = scratchVec3A.coordZ;
		// w is 0x00010000, so the translation part of the inverse applies.
		scratchVec4.wComp = 0x00010000;
		Vector4 result = viewInverse.transformVector4(scratchVec4);
		scratchVec3A.coordX = result.xComp;
		scratchVec3A.coordY = result.yComp;
		scratchVec3A.coordZ = result.zComp;
	}

	/**
	 * Transforms a point with the inverse view matrix into a new vector.
	 */
	public final FixedVector3 projectPoint(FixedVector3 position) {
		scratchVec4.xComp = position.coordX;
		scratchVec4.yComp = position.coordY;
		scratchVec4.zComp = position.coordZ;
		scratchVec4.wComp = 0x00010000;
		Vector4 result = viewInverse.transformVector4(scratchVec4);
		// The argument is left unchanged and a new vector is returned.
		return new FixedVector3(result.xComp, result.yComp, result.zComp);
	}

	/**
	 * Transforms a point into clip space, returning a homogeneous vector useful for
	 * checking half-plane intersections.
	 */
	public final void transformVec4(Vector4 v, FixedVector3 d) {
		v.xComp = d.coordX;
		v.yComp = d.coordY;
		v.zComp = d.coordZ;
		v.wComp = 0x00010000;
		// The input vector is reused as the output; all four components are replaced.
		Vector4 projected = projection.transformVector4(v);
		v.xComp = projected.xComp;
		v.yComp = projected.yComp;
		v.zComp = projected.zComp;
		v.wComp = projected.wComp;
	}

	/**
	 * Computes an outcode with one bit per exceeded side of the clip volume.
	 */
	public static int computeOutcode(Vector4 a) {
		long x = a.xComp;
		long y = a.yComp;
		long z = a.zComp;
		long w = a.wComp;
		// Bits 0x1/0x2, 0x4/0x8 and 0x10/0x20 mark points below -w or above w on x, y and z.
		// Example: x = -3, w = 2 gives 0x1. A zero result means inside on every axis.
		int o = 0;
		if (x + w < 0)
			o = 0x1;
		else if (x - w > 0)
			o = 0x2;
		if (y + w < 0)
			o |= 0x4;
		else if (y - w > 0)
			o |= 0x8;
		if (z + w < 0)
			o |= 0x10;
		else if (z - w > 0)
			o |= 0x20;
		return o;
	}

	private void updateMatrix() {
		// The axes become columns and the eye the translation column, matching how buildRotation
		// reads them back.
		Matrix4 viewMatrixB = new Matrix4();
		viewMatrixB.elements[0] = axisX.coordX;
		viewMatrixB.elements[1] = axisY.coordX;
		viewMatrixB.elements[2] = axisZ.coordX;
		viewMatrixB.elements[3] = eye.coordX;

		viewMatrixB.elements[4] = axisX.coordY;
		viewMatrixB.elements[5] = axisY.coordY;
		viewMatrixB.elements[6] = axisZ.coordY;
		viewMatrixB.elements[7] = eye.coordY;

		viewMatrixB.elements[8] = axisX.coordZ;
		viewMatrixB.elements[9] = axisY.coordZ;
		viewMatrixB.elements[10] = axisZ.coordZ;
		viewMatrixB.elements[11] = eye.coordZ;

		viewMatrix.set(viewMatrixB);
		updateInverse();
	}

	private void updateInverse() {
		viewInverse = viewMatrix.invert();
	}

	/**
	 * Calculates the frustum extents at the near plane from the view angle.
	 */
	private void updateExtents() {
		// A 16.16 multiply: nearPlane times tan of half the view angle, shifted back by 16. The
		// frustum is symmetric in x and y.
		halfWidth = (nearPlane *  (GeometryUtil.tan(viewAngle/2))  )>>16;
		maxY = halfWidth;
		minX = -halfWidth;
		minY = -maxY ;
	}

	/**
	 * Releases references so the camera can be garbage collected after a state change.
	 */
	public final void release() {
		// After this, any method that touches the matrices or vectors throws, so the camera cannot
		// be reused.
		if (viewMatrix != null) {
			viewMatrix.release();
			viewMatrix = null;
		}
		if (viewInverse != null) {
			viewInverse.release();
			viewInverse = null;
		}
		if (projection != null) {
			projection.release();
			projection = null;
		}
		eye = null;
		axisY = null;
		axisZ = null;
		axisX = null;
		cameraTarget = null;
		cameraOffset = null;
	}
}
