package app.game;

/**
 * Object placed in the world: a position, an optional mesh with its bounding
 * center and radius, and a model transform.
 */
public class SceneNode {
	public FixedVector3 position;
	public FixedVector3 center;
	public Mesh model;
	public byte type;
	public long radius = 0;
	public Matrix4 transform = null;
	public byte group = -1;
	public byte layer = -1;
	public short index = -1;
	public boolean visible = true;
	public boolean active = true;
	public int countdown = 0;
	public static int countdownStart = 200;
	public boolean marked = false;
	public short state = 0;
	/** sprite scale steps, chosen by distance */
	public static int[] sizeSteps = {100, 90, 80, 70, 60, 50, 40, 30};
	/** vertical offset of sprites drawn on a layer */
	public static int shadowOffset = 15;

	public SceneNode(byte type, Mesh model) {
		this.type = type;
		this.model = model;
	}

	/**
	 * Derives position, center and radius from the mesh bounds.
	 */
	public final void init() {
		if (model == null) {
			return;
		}
		// Type 0 takes its position and center from the mesh only where they are unset. The copies
		// are needed because the mesh returns a shared scratch point.
		if (type == 0) {
			if (position == null) {
				position = new FixedVector3();
				position.copyFrom(model.getBottomCenter());
			}
			if (center == null) {
				center = new FixedVector3();
				center.copyFrom(model.getCenter());
			}
			radius = model.getRadius();
		}
		// Type 1 needs a position already set. Its center is that position raised by the mesh
		// center's height.
		if (type == 1) {
			if (center == null) {
				center = new FixedVector3();
				center.copyFrom(model.getCenter());
				center.set(position.coordX, position.coordY + center.coordY, position.coordZ);
			}
			radius = model.getRadius();
		}
	}

	/**
	 * Builds the model transform from scale, rotation about the y axis and position.
	 */
	public final void buildTransform(int angle, Vector3 scale) {
		Matrix4 translation = Matrix4.translation(position.coordX, position.coordY, position.coordZ);
		Matrix4 rotation = Matrix4.fromAxisAngle(new Vector3(0, 65536, 0), angle);
		Matrix4 scaling = Matrix4.scaling(scale.coordX, scale.coordY, scale.coordZ);
		Matrix4 result = new Matrix4();
		// Keep this product order; matrix products do not commute. The angle is used as given,
		// without normalizing.
		result.set(scaling.multiply(rotation));
		result.set(result.multiply(translation));
		transform = result;
	}

	public final void deactivate() {
		active = false;
		// Each call restarts the countdown at countdownStart.
		countdown = countdownStart;
	}

	/**
	 * Only references are dropped; type, flags, radius and countdown keep their values.
	 */
	public void reset() {
		position = null;
		center = null;
		model = null;
		transform = null;
	}
}
