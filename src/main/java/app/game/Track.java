package app.game;

import java.util.Vector;

/**
 * Scene node holding a track: each track point is an edge given by two vertex
 * indexes of the mesh, converted back to world coordinates on demand.
 */

public final class Track extends SceneNode {

  private Vector points = new Vector();
  private static FixedVector3 scratchA = new FixedVector3();
  private static FixedVector3 scratchB = new FixedVector3();

  public Track(byte type, Mesh mesh) {
    super(type, mesh);
  }

  /**
   * Collects the vertex index pair of every polygon entry of the mesh as track points.
   */
  public final void buildPoints() {
    if (model == null) {
      return;
    }
    points.removeAllElements();
    int polyNumber = 0;
    int edgeCount = 0;
    for (int i = 0, n, p = 0; i < model.indices.length; i++) {// polygons
      for (int k = p = 0; k < model.indices[i].length; k += n) {
        short a = model.indices[i][k + 1];
        short b = model.indices[i][k + 2];
        points.addElement(new short[]{a, b});
        n = model.fanSizes[i][p];
        p++;
      }
    }
  }

  /**
   * Writes the point midway between the two vertices of the track point at index
   * (wrapped around the track).
   */
  public final boolean getPoint(int index, FixedVector3 point) {
    // Returns false with the point untouched when the track is empty or point is null. The point
    // is the midpoint of the edge.
    int n = points.size();
    if (n <= 0 || point == null) {
      return false;
    }
    // Shifts a negative index up by whole laps. n = 10, index -3 gives 7. Index -10 gives 10,
    // which the next check wraps to 0.
    if (index < 0) {
      index += (-index / n + 1) * n;
    }
    if (index >= n) {
      index = (index) % n;
    }
    short[] edge = (short[]) points.elementAt(index);
    short aIndex = edge[0];
    short bIndex = edge[1];
    // Track indices are 1-based, while loadVertex takes 0-based vertex numbers.
    loadVertex(aIndex - 1, scratchA);
    loadVertex(bIndex - 1, scratchB);
    point.set(
      (scratchA.coordX + scratchB.coordX) / 2,
      (scratchA.coordY + scratchB.coordY) / 2,
      (scratchA.coordZ + scratchB.coordZ) / 2);
    return true;
  }

  /**
   * Returns both sides of a track position.
   */
  public final boolean getSegment(int index, FixedVector3 corner0, FixedVector3 corner1) {
    // The wrap works as in getPoint. corner0 receives the first vertex of the pair and corner1 the
    // second.
    int n = points.size();
    if (n <= 0 || corner1 == null || corner0 == null) {
      return false;
    }
    if (index < 0) {
      index += (-index / n + 1) * n;
    }
    if (index >= n) {
      index = (index) % n;
    }
    short[] edge = (short[]) points.elementAt(index);
    short aIndex = edge[0];
    short bIndex = edge[1];
    loadVertex(aIndex - 1, corner0);
    loadVertex(bIndex - 1, corner1);
    return true;
  }

  /**
   * Copies the mesh vertex with the given index into target.
   */
  private void loadVertex(int vertexIndex, FixedVector3 target) {
    // A missing model, a negative index or a null target leaves the target unchanged.
    if (model == null) {
      return;
    }
    if (vertexIndex < 0 || vertexIndex >= model.vertices.length || target == null) {
      return;
    }
    int base = vertexIndex * 3;
    target.set(
      model.vertices[base],
      model.vertices[base + 1],
      model.vertices[base + 2]);
  }

  public final int pointCount() {
    return points.size();
  }

  public final void reset() {
    super.reset();
    if (points != null) {
      points.removeAllElements();
      points = null;
    }
  }
}
