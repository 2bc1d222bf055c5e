package app.game;

/**
 * Stores three vertices of a triangle primitive. The class keeps persistent vectors
 * to avoid allocations and exposes helpers for normal computation, copying, and
 * clearing.
 */
public final class Triangle {
	private static FixedVector3 tmpNormalA = new FixedVector3();
	private static FixedVector3 tmpNormalB = new FixedVector3();
	private static FixedVector3 tmpNormal = new FixedVector3();

	public FixedVector3 vertexA = new FixedVector3();
	public FixedVector3 vertexB = new FixedVector3();
	public FixedVector3 vertexC = new FixedVector3();
	public int color;

	public Triangle() {
	}

	/**
	 * Any index other than 0, 1 or 2 returns null.
	 */
	public final FixedVector3 getVertex(int vertexIndex) {
		switch (vertexIndex) {
		case 0:
			return vertexA;
		case 1:
			return vertexB;
		case 2:
			return vertexC;
		}
		return null;
	}

	/** Sets the first vertex (p0). */
	public final void setVertexA(FixedVector3 v) {
		vertexA.coordX = v.coordX;
		vertexA.coordY = v.coordY;
		vertexA.coordZ = v.coordZ;
	}

	/** Sets the second vertex (p1). */
	public final void setVertexB(FixedVector3 v) {
		vertexB.coordX = v.coordX;
		vertexB.coordY = v.coordY;
		vertexB.coordZ = v.coordZ;
	}

	/** Sets the third vertex (p2). */
	public final void setVertexC(FixedVector3 v) {
		vertexC.coordX = v.coordX;
		vertexC.coordY = v.coordY;
		vertexC.coordZ = v.coordZ;
	}

	/**
	 * Sets the colour.
	 */
	public final void setColor(int n) {
		color = n;
	}

	/**
	 * Sets all three vertices in one call.
	 */
	public final void setVertices(FixedVector3 p0, FixedVector3 p1, FixedVector3 p2) {
		vertexA.coordX = p0.coordX;
		vertexA.coordY = p0.coordY;
		vertexA.coordZ = p0.coordZ;
		vertexB.coordX = p1.coordX;
		vertexB.coordY = p1.coordY;
		vertexB.coordZ = p1.coordZ;
		vertexC.coordX = p2.coordX;
		vertexC.coordY = p2.coordY;
		vertexC.coordZ = p2.coordZ;
	}

	/**
	 * Returns the cross product of the edges from vertexA to vertexB and to vertexC.
	 */
	public final FixedVector3 computeNormal() {
		tmpNormalA.copyFrom(vertexB.subtract(vertexA));
		tmpNormalB.copyFrom(vertexC.subtract(vertexA));
		tmpNormal.copyFrom(tmpNormalA.cross(tmpNormalB));
		return tmpNormal;
	}

	/**
	 * Clears all stored references to allow garbage collection.
	 */
	public final void clear() {
		vertexA = null;
		vertexB = null;
		vertexC = null;
	}

}
