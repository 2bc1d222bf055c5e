/*
 * A mutable three-component point whose components are scaled so that 65536 stands for one, as the
 * 16-bit shift after the products in cross shows. Callers build or read points, then move them
 * with set, copyFrom, translate or Matrix4.transformPoint. subtract and cross both write into one
 * static scratch instance shared by every FixedVector3, so each result stays valid only until the
 * next such call on any point.
 */
package app.game;

import app.image.DataReader;
import app.image.GeometryUtil;
import java.io.DataInputStream;

/**
 * equally to the normal Vector class but uses fixed point
 */
public final class FixedVector3 {
  /**
   * Shared result object of subtract and cross; a caller that keeps a result must copy it, for
   * example with copyFrom, before calling either again.
   */
  private static FixedVector3 scratch = new FixedVector3();

  public long                    coordX;
  public long                    coordY;
  public long                    coordZ;

  static {
    // initializes the related classes early
    new Vector4();
    new Matrix4();
    new Vector3();
  }

  public FixedVector3( final long x, final long y, final long z ) {
    coordX = x;
    coordY = y;
    coordZ = z;
  }

  public FixedVector3() {
    coordX = 0;
    coordY = 0;
    coordZ = 0;
  }

  public FixedVector3( final FixedVector3 source ) {
    this( source.coordX, source.coordY, source.coordZ );
  }


  /**
   * No shift follows the products, so the result carries twice the fractional bits: points 1.0
   * apart on x (65536) give 4294967296, to be compared only with squared distances in the same
   * scale.
   */
  public static long distanceSquared( final FixedVector3 p1, final FixedVector3 p2 ) {
    return ( ( p1.coordX - p2.coordX ) * ( p1.coordX - p2.coordX ) +
             ( p1.coordY - p2.coordY ) * ( p1.coordY - p2.coordY ) +
             ( p1.coordZ - p2.coordZ ) * ( p1.coordZ - p2.coordZ ) );
  }


  /**
   * checks whether both points lie within the tolerance on the x and z axis
   */
  public static boolean isNear( final FixedVector3 p1,
                                final FixedVector3 p2,
                                final long tolerance ) {
    // Only x and z are tested and y is ignored; the bounds are inclusive, so with tolerance 65536
    // a difference of exactly 65536 still counts as near.
    long dx = p1.coordX - p2.coordX;
    if( dx < -tolerance || dx > tolerance ) 
      return false;

    dx = p1.coordZ - p2.coordZ;
    if( dx < -tolerance || dx > tolerance ) 
      return false;

    return true;
  }


  /**
   * The squared sum is handed to GeometryUtil.isqrt without first being shifted back to the
   * coordinate scale.
   */
  public final long length() {
    return( GeometryUtil.isqrt( coordX * coordX + coordY * coordY + coordZ * coordZ ) );
  }

  public final void set( final long x, final long y, final long z ) {
    coordX = x;
    coordY = y;
    coordZ = z;
  }

  public final void copyFrom( final FixedVector3 p ) {
    coordX = p.coordX;
    coordY = p.coordY;
    coordZ = p.coordZ;
  }

  public final void translate( final long x, final long y, final long z ) {
    coordX += x;
    coordY += y;
    coordZ += z;
  }

  public final FixedVector3 subtract( final FixedVector3 p ) {
    scratch.set( coordX - p.coordX, coordY - p.coordY, coordZ - p.coordZ );
    return scratch;
  }

  /**
   * conventional cross product
   *
   */
  public final FixedVector3 cross( final FixedVector3 q ) {
    // Each product has 32 fractional bits, so shifting by 16 returns it to the coordinate scale:
    // (65536,0,0) cross (0,65536,0) gives z = 65536*65536 >> 16 = 65536.
    scratch.set( ( coordY * q.coordZ - coordZ * q.coordY ) >> 16,
                 ( coordZ * q.coordX - coordX * q.coordZ ) >> 16,
                 ( coordX * q.coordY - coordY * q.coordX ) >> 16 );
      
    return scratch;
  }

  /**
   * Reads x, y and z in that order through DataReader.readFixed, advancing the stream by three
   * values.
   */
  final public void read( final DataInputStream dis ) {
    coordX = DataReader.readFixed( dis );
    coordY = DataReader.readFixed( dis );
    coordZ = DataReader.readFixed( dis );
  }
}
