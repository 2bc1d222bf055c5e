/*
 * Reads a mesh from a data stream and answers bounding-box queries over its vertices. The stream
 * gives a vertex count and packed x, y, z values, then for each polygon a colour, its segment
 * index counts and the indices themselves. getBottomCenter, getCenter and getRadius each scan the
 * flat vertex array three values at a time. The first two return one shared static point, so each
 * call overwrites the result of the one before. unload drops the arrays.
 */
package app.game;

import java.io.DataInputStream;
import app.image.DataReader;

/**
 * A loaded mesh: fixed-point vertex positions and per-polygon index lists.
 */
public final class Mesh {
  public String name;
  /** 顶点坐标列表 */
  public long[] vertices = null;
  public int[] colors;
  /**
   * One short array per polygon; its length is the sum of that polygon's fanSizes entries.
   */
  public short[][] indices;
  /** 每个多边形中各段占用的索引数 */
  public byte[][] fanSizes;
  public boolean loaded = false;
  /**
   * Shared result of getBottomCenter and getCenter; callers such as SceneNode.init copy it before
   * the next call.
   */
  private static FixedVector3 scratchPoint = new FixedVector3(0, 0, 0);

  public Mesh() {

  }

  public final void load(final DataInputStream block) {
    try {
      // A negative count stops reading at once and leaves vertices and the polygon arrays as they
      // were, which is null on a fresh mesh.
      short length = DataReader.readShort(block);
      if (length < 0) {
        return;
      }
      // Three slots per vertex in x, y, z order, so 4 vertices take 12 slots.
      vertices = new long[length * 3];
      for (int i = 0, n = 0; n < length; n++) {// load vertex coordinates
        vertices[i++] = DataReader.readInt(block);
        vertices[i++] = DataReader.readInt(block);
        vertices[i++] = DataReader.readInt(block);
      }
      length = DataReader.readShort(block);
      indices = new short[length][];
      fanSizes = new byte[length][];
      colors = new int[length];
      for (int sg = 0; sg < length; sg++) {
        // colour, index counts, then the indices themselves
        colors[sg] = DataReader.readInt(block);
        // n sums the segment sizes, e.g. sizes 3 and 4 mean 7 indices follow.
        int n = 0;
        int fanCount = DataReader.readShort(block);
        fanSizes[sg] = new byte[fanCount];
        for (int i = 0; i < fanCount; i++) {
          fanSizes[sg][i] = DataReader.readByte(block);
          n += fanSizes[sg][i];
        }
        indices[sg] = new short[n];
        for (int i = 0; i < n; i++) {
          indices[sg][i] = DataReader.readShort(block);
        }
      }
    } catch (Exception e) {
      // A failed read is only printed, and arrays allocated so far stay partly filled.
      e.printStackTrace();
    }
  }

  public final FixedVector3 getBottomCenter() {
    // get bounding volume
    long minX = Long.MAX_VALUE;
    long minY = Long.MAX_VALUE;
    long minZ = Long.MAX_VALUE;
    long maxX = Long.MIN_VALUE;
    long maxZ = Long.MIN_VALUE;
    // i advances once in the loop header and twice in the body, so each pass reads one vertex's x,
    // y and z; only min y is tracked.
    for (int i = 0; i < vertices.length; i++) {
      if (vertices[i] < minX) {
        minX = vertices[i];
      }
      if (vertices[i] > maxX) {
        maxX = vertices[i];
      }
      i++;
      if (vertices[i] < minY) {
        minY = vertices[i];
      }
      i++;
      if (vertices[i] < minZ) {
        minZ = vertices[i];
      }
      if (vertices[i] > maxZ) {
        maxZ = vertices[i];
      }
    }
    // Centre of the x and z extents at the lowest y, e.g. x from -2 to 6 gives 2.
    scratchPoint.set((maxX + minX) / 2, minY, (maxZ + minZ) / 2);
    return scratchPoint;
  }

  public final FixedVector3 getCenter() {
    // get bounding volume
    long minX = Long.MAX_VALUE;
    long minY = Long.MAX_VALUE;
    long minZ = Long.MAX_VALUE;
    long maxX = Long.MIN_VALUE;
    long maxY = Long.MIN_VALUE;
    long maxZ = Long.MIN_VALUE;
    for (int i = 0; i < vertices.length; i++) {
      if (vertices[i] < minX) {
        minX = vertices[i];
      }
      if (vertices[i] > maxX) {
        maxX = vertices[i];
      }
      i++;
      if (vertices[i] < minY) {
        minY = vertices[i];
      }
      if (vertices[i] > maxY) {
        maxY = vertices[i];
      }
      i++;
      if (vertices[i] < minZ) {
        minZ = vertices[i];
      }
      if (vertices[i] > maxZ) {
        maxZ = vertices[i];
      }
    }
    scratchPoint.set((maxX + minX) / 2, (maxY + minY) / 2, (maxZ + minZ) / 2);
    return scratchPoint;
  }

  public final long getRadius() {
    // get bounding volume
    long minX = Long.MAX_VALUE;
    long minY = Long.MAX_VALUE;
    long minZ = Long.MAX_VALUE;
    long maxX = Long.MIN_VALUE;
    long maxY = Long.MIN_VALUE;
    long maxZ = Long.MIN_VALUE;
    for (int i = 0; i < vertices.length; i++) {
      if (vertices[i] < minX) {
        minX = vertices[i];
      }
      if (vertices[i] > maxX) {
        maxX = vertices[i];
      }
      i++;
      if (vertices[i] < minY) {
        minY = vertices[i];
      }
      if (vertices[i] > maxY) {
        maxY = vertices[i];
      }
      i++;
      if (vertices[i] < minZ) {
        minZ = vertices[i];
      }
      if (vertices[i] > maxZ) {
        maxZ = vertices[i];
      }
    }

    // largest half extent
    long diameterX = (maxX - minX) / 2;
    long diameterY = (maxY - minY) / 2;
    long diameterZ = (maxZ - minZ) / 2;
    // Largest half extent of the box, e.g. extents 8, 4 and 2 give 4; the box corner may lie
    // farther out.
    return Math.max(diameterZ, Math.max(diameterX, diameterY));
  }

  /**
   * Clears the loaded data.
   */
  public final void unload() {
    // The bounding methods read vertices, so they need another load after this.
    name = null;
    vertices = null;
    colors = null;
    indices = null;
    fanSizes = null;
  }
}
