package app.game;

import app.image.GeometryUtil;

/**
 *
 * The class represents complex numbers (a+jb) where a is the real part, b is the imaginary part.
 */
public final class Complex {
  
  public long real;
  public long imag              = 0;

  /**
   * All instances share this vector, so rotate must not run on two Complex numbers at the same
   * time.
   */
  private static Vector3 scratch = new Vector3();

  /**
   * creates a new complex number
   */
  public Complex() {
    this.real = 0;
  }

  /**
   * sets the value of the number
   */
  public final void set( final long real, final long imag ) {
    this.real = real;
    this.imag = imag;
  }


  public final long dot( final Complex m ) {
    return ( real*m.real + imag*m.imag );
  }

  public final long cross( final Complex m ) {
    return ( real * m.imag - m.real * imag );
  }

  public final long length() {
    final long length = GeometryUtil.isqrt( real*real + imag*imag );
    return length;
  }

  /**
   * Reuses the y-axis rotation of Vector3: real becomes x and imag becomes negated z. y is held at
   * 1.0 (65536), which keeps it out of the x/z plane.
   */
  public final void rotate( final long angle ) {
    scratch.set( real, 65536L, -imag );
    scratch.rotate( angle );
    this.set( scratch.coordX, -scratch.coordZ );
  }
}
