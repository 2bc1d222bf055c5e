/*
 * A mutable point or direction whose components are scaled so that 65536 stands for one, as the
 * shifts in dot and the unit axis in rotate show. It is filled from values, a FixedVector3 or a
 * stream, then measured, dotted or rotated about the y axis through Matrix4. rotate goes through
 * static scratch objects shared by all instances.
 */
package app.game;

import app.image.DataReader;
import app.image.GeometryUtil;
import java.io.DataInputStream;

public final class Vector3 {
  public long coordX;
  public long coordY;
  public long coordZ;

  /**
   * Holds a copy of the freshly built rotation matrix during rotate.
   */
  final static private Matrix4 scratchMatrix = new Matrix4();
  final static private Vector3 scratchVector = new Vector3();

  public Vector3( final long x, final long y, final long z ) {
    coordX = x;
    coordY = y;
    coordZ = z;
  }

  public Vector3() {
    coordX = 0;
    coordY = 0;
    coordZ = 0;
  }

  public final long length() {
    final long length = GeometryUtil.isqrt( coordX * coordX + coordY * coordY + coordZ * coordZ );
    return length;
  }

  public final long lengthSquared() {
    return ( coordX * coordX + coordY * coordY + coordZ * coordZ );
  }

  public final void set( final long x, final long y, final long z ) {
    coordX = x;
    coordY = y;
    coordZ = z;
  }

  /**
   * Copies raw values with no conversion; both types keep the same fixed-point scale.
   */
  public final void copyFrom( final FixedVector3 p ) {
    coordX = p.coordX;
    coordY = p.coordY;
    coordZ = p.coordZ;
  }

  public final long dot( final Vector3 n ) {
    // Products carry 32 fractional bits and the shift returns 16: (65536,0,0) dot itself gives
    // 65536.
    return ( ( coordX * n.coordX + coordY * n.coordY + coordZ * n.coordZ ) >> 16 );
  }

	/**
	 * dot product with a fixed point vector
	 */
  public final long dotFixed( final FixedVector3 n ) {
    return ( ( coordX * n.coordX + coordY * n.coordY + coordZ * n.coordZ ) >> 16 );
  }

  /**
   * rotates this vector about the y axis
   */
  public final void rotate( final long angle ) {
    // Unit y axis for Matrix4.fromAxisAngle; that matrix has a zero translation column, so
    // transformVector3 applies only the rotation, and its shared result is copied out at once.
    scratchVector.set( 0, 65536L, 0 );
    scratchMatrix.copyFrom( Matrix4.fromAxisAngle( scratchVector, angle ));
    final Vector3 res = scratchMatrix.transformVector3( this );
    coordX = res.coordX;
    coordY = res.coordY;
    coordZ = res.coordZ;
  }

  /**
   * Reads x, y and z in that order through DataReader.readFixed.
   */
  final public void read( final DataInputStream dis ) {
    coordX = DataReader.readFixed( dis );
    coordY = DataReader.readFixed( dis );
    coordZ = DataReader.readFixed( dis );
  }
}
