/*
 * A 4x4 matrix stored row by row in a long array with 65536 standing for one, so every product of
 * two entries is shifted right by 16. It transforms points and vectors, composes matrices, inverts
 * through the adjugate and builds rotation, translation and scaling matrices. Several methods
 * return shared static instances (the transform results, multiply, translation, scaling) that the
 * next call overwrites, so callers copy what they keep.
 */
package app.game;

import app.image.GeometryUtil;

/**
 *
 * <p/>
 * General purpose 4x4 matrix.
 * 
 */
public final class Matrix4 {
  /**
   * Index is row*4+col; elements 3, 7 and 11 form the translation column, as translation() writes
   * them.
   */
  public long[]         elements  = new long[ 16 ];

  /**
   * matrix for calculations
   */
  private final static Matrix4  scratch   = new Matrix4();

  /****************************************************************************/

  /* constructs an identity matrix*/
  public Matrix4() {
    /* constructing the identity matrix*/
    setIdentity();
  }

  /* sets the matrix to the identity matrix*/
  public Matrix4 setIdentity() {
    // Explicit check for a matrix whose array was dropped by release.
    if( elements == null )
      throw new NullPointerException();

    for( int i = 0; i < 16; i++ )
      elements[ i ] = 0x0;
    // Diagonal set to 65536, the fixed-point one.
    elements[ 0 ]  = 65536L;
    elements[ 5 ]  = 65536L;
    elements[ 10 ] = 65536L;
    elements[ 15 ] = 65536L;

    return this;
  }

  /**
   * Copies all 16 entries; a null argument fails on the first access, whereas copyFrom ignores
   * null.
   */
  public void set( final Matrix4 matrix ) {
    for( int i = 0; i < 16; i++ )
      elements[ i ] = matrix.elements[ i ];
  }

  /*-----------------------------------------------------------------------*/

  private static Vector4        scratchVec4     = new Vector4();

  static {
    // initializes these classes before the remaining scratch objects
    new FixedVector3();
    new EmptyHolder();
  }

  private static Vector3        scratchVec3     = new Vector3();
  /**
   * multiply's result lives here, apart from the scratch used by multiplyInPlace, so an in-place
   * product does not overwrite a result returned by multiply.
   */
  private static Matrix4        scratchMatrix   = new Matrix4();

  /**
   * for each of the 16 elements the indices of the 3x3 minor
   * that remains without the element's row and column
   */
  private static int[][] cofactorIndices = new int[][] {
    { 5, 6, 7, 9,10,11,13,14,15 },
    { 1, 2, 3, 9,10,11,13,14,15 },
    { 1, 2, 3, 5, 6, 7,13,14,15 },
    { 1, 2, 3, 5, 6, 7, 9,10,11 },
    { 4, 6, 7, 8,10,11,12,14,15 },
    { 0, 2, 3, 8,10,11,12,14,15 },
    { 0, 2, 3, 4, 6, 7,12,14,15 },
    { 0, 2, 3, 4, 6, 7, 8,10,11 },
    { 4, 5, 7, 8, 9,11,12,13,15 },
    { 0, 1, 3, 8, 9,11,12,13,15 },
    { 0, 1, 3, 4, 5, 7,12,13,15 },
    { 0, 1, 3, 4, 5, 7, 8, 9,11 },
    { 4, 5, 6, 8, 9,10,12,13,14 },
    { 0, 1, 2, 8, 9,10,12,13,14 },
    { 0, 1, 2, 4, 5, 6,12,13,14 },
    { 0, 1, 2, 4, 5, 6, 8, 9,10 }
  };

  /**
   * Full 4x4 product including w, each row sum shifted back by 16; the returned vector is shared
   * and overwritten by the next call on any matrix.
   */
  public Vector4 transformVector4( Vector4 v ) {
    scratchVec4.xComp = ( ( ( elements[ 0 ] * v.xComp ) + ( elements[ 1 ] * v.yComp ) + ( elements[ 2 ] * v.zComp ) + ( elements[ 3 ] * v.wComp ) ) >> 16 );
    scratchVec4.yComp = ( ( ( elements[ 4 ] * v.xComp ) + ( elements[ 5 ] * v.yComp ) + ( elements[ 6 ] * v.zComp ) + ( elements[ 7 ] * v.wComp ) ) >> 16 );
    scratchVec4.zComp = ( ( ( elements[ 8 ] * v.xComp ) + ( elements[ 9 ] * v.yComp ) + ( elements[ 10 ] * v.zComp ) + ( elements[ 11 ] * v.wComp ) ) >> 16 );
    scratchVec4.wComp = ( ( ( elements[ 12 ] * v.xComp ) + ( elements[ 13 ] * v.yComp ) + ( elements[ 14 ] * v.zComp ) + ( elements[ 15 ] * v.wComp ) ) >> 16 );

    return scratchVec4;
  }

  /**
   * Treats p as a point with w of one: elements[3] << 16 then >> 16 adds the raw translation. The
   * bottom row is never read, and p is written only after all three sums exist, so no new
   * coordinate feeds another sum.
   */
  public void transformPoint( FixedVector3 p ) {
    final long x = ( ( elements[ 0 ] * p.coordX ) + ( elements[ 1 ] * p.coordY ) + ( elements[ 2 ] * p.coordZ ) + ( elements[ 3 ] << 16 ) ) >> 16;
    final long y = ( ( elements[ 4 ] * p.coordX ) + ( elements[ 5 ] * p.coordY ) + ( elements[ 6 ] * p.coordZ ) + ( elements[ 7 ] << 16 ) ) >> 16;
    final long z = ( ( elements[ 8 ] * p.coordX ) + ( elements[ 9 ] * p.coordY ) + ( elements[ 10 ] * p.coordZ ) + ( elements[ 11 ] << 16 ) ) >> 16;
    p.coordX = x;
    p.coordY = y;
    p.coordZ = z;
  }

  /**
   * Same sums as transformPoint, but written to the shared scratchVec3 while v stays untouched.
   */
  public Vector3 transformVector3( Vector3 v ) {
    scratchVec3.coordX = ( ( ( elements[ 0 ] * v.coordX ) + ( elements[ 1 ] * v.coordY ) + ( elements[ 2 ] * v.coordZ ) + ( elements[ 3 ] << 16 ) ) >> 16 );
    scratchVec3.coordY = ( ( ( elements[ 4 ] * v.coordX ) + ( elements[ 5 ] * v.coordY ) + ( elements[ 6 ] * v.coordZ ) + ( elements[ 7 ] << 16 ) ) >> 16 );
    scratchVec3.coordZ = ( ( ( elements[ 8 ] * v.coordX ) + ( elements[ 9 ] * v.coordY ) + ( elements[ 10 ] * v.coordZ ) + ( elements[ 11 ] << 16 ) ) >> 16 );

    return scratchVec3;
  }


  /**
   * Entry (row, col) is the sum over l of m(row, l) times this(l, col), so the result is m times
   * this; r4_i walks along m's row while col_l steps by 4 down this matrix's column. Identity
   * times identity gives 65536*65536 >> 16 = 65536 on the diagonal. The returned matrix is shared,
   * so copy it before the next multiply.
   */
  public Matrix4 multiply( final Matrix4 m ) {
    scratchMatrix.setIdentity();

    for( int row = 0, r4 = 0; row < 4; row++, r4 += 4 ) {
      for( int col = 0; col < 4; col++ ) {
        scratchMatrix.elements[r4 + col] = 0;
        for( int l=0, r4_i = r4, col_l = col; l < 4;	l++, r4_i++, col_l += 4 ) {
          scratchMatrix.elements[r4 + col] += ( ( m.elements[r4_i] * elements[col_l] ) );
        }
        // back to fixed point
        scratchMatrix.elements[r4 + col] >>= 16;
      }
    }

    return scratchMatrix;
  }

  /**
   * multiplies the other matrix by this matrix
   * the result is assigned to this matrix
   *
   */
  public void multiplyInPlace( final Matrix4 m ) {
    // The static scratch keeps this matrix's old entries intact until every product is summed;
    // writing into elements directly would feed new values into later sums.
    scratch.setIdentity();

    for( int row = 0, r4 = 0; row < 4; row++, r4 += 4 ) {
      for( int col = 0; col < 4; col++ ) {
        scratch.elements[r4 + col] = 0;
        for( int l=0, r4_i = r4, col_l = col; l < 4;	l++, r4_i++, col_l += 4 ) {
          scratch.elements[r4 + col] += ( ( m.elements[r4_i] * elements[col_l] ) );
        }
        // back to fixed point
        scratch.elements[r4 + col] >>= 16;
      }
    }

    // copy result
    for( int i = 0; i < 16; i++ ) 
      elements[i] = scratch.elements[i];
  }

  /**
   * Builds the adjugate in a newly allocated matrix, expands the determinant along column 0 and
   * scales every entry by 1/det; returns null after printing a message when the determinant is
   * zero.
   */
  public Matrix4 invert() {
    final Matrix4 m = new Matrix4();
    final long[] cof = new long[ 9 ];

    // build up adjunct matrix
    for( int i = 0; i < 16; i++ ) {
      // row and col are the 1-based position of element i: for i = 3, row = 4/4+1 = 2 and col = 0,
      // which becomes col 4 with row back to 1, so the sign is -1.
      int row = ( ( i + 1 )/ 4 ) + 1;
      int col = ( i + 1 ) % 4;
      if( col == 0 ) {
        col = 4;
        row--;
      }
      final int sign;
      if( ( row + col ) % 2 == 1 )
        sign = -1;
      else
        sign = 1;

      // cofactorIndices entry i removes row i%4 and column i/4, the transposed position, so
      // m.elements[i] directly becomes the adjugate entry; the parity sign is the same for either
      // position.
      for( int j = 0; j < 9; j++ )
        cof[ j ] = elements[ cofactorIndices[ i ][ j ] ];
		
      // Each term multiplies three fixed-point entries, giving 48 fractional bits, so the shift by
      // 32 leaves 16. With raw entries near 2^21 (32.0) the triple product reaches 2^63 and leaves
      // the long range.
      final long d = ( cof[ 0 ] * cof[ 4 ] * cof[ 8 ] +
                       cof[ 1 ] * cof[ 5 ] * cof[ 6 ] +
                       cof[ 2 ] * cof[ 3 ] * cof[ 7 ] -
                       cof[ 2 ] * cof[ 4 ] * cof[ 6 ] -
                       cof[ 1 ] * cof[ 3 ] * cof[ 8 ] -
                       cof[ 0 ] * cof[ 5 ] * cof[ 7 ] ) >> 32;
      
      m.elements[ i ] = sign * d;
    }
    
    // compute determinant
    final long det = ( ( elements[ 0 ] * m.elements[ 0 ] + 
                         elements[ 4 ] * m.elements[ 1 ] + 
                         elements[ 8 ] * m.elements[ 2 ] + 
                         elements[ 12 ] * m.elements[ 3 ] ) >> 16 );
    // m.elements[0..3] hold the cofactors of elements 0, 4, 8 and 12, so det is the expansion
    // along the first column; a value that truncates to zero in fixed point ends the method with
    // null.
    if( Math.abs( det ) == 0 ) {
      System.out.println( "error in inverse" );
      return null;
    }

    // multiply by 1/det
    for( int i = 0; i < 16; i ++ ) 
      m.elements[ i ] = (m.elements[ i ] << 16) / det;
    // Entries were shifted left by 16 before the division so the quotient stays in fixed point:
    // with det 2.0 (131072), 65536 becomes 32768.
    return m;
  }

  /**
   * constructs a rotation matrix out of an arbitrary axis
   * @param n the axis of rotation
   * @param angle the angle of rotation
   * @return the rotation matrix
   */
  public static Matrix4 fromAxisAngle( final Vector3 n, final long angle ) {
    // helper matrix
    final Matrix3 s = new Matrix3();

    // n need not be unit length: squared terms divide by nsqu and sine terms by the length, so
    // only its direction matters. A zero axis makes these long divisions throw
    // ArithmeticException.
    final long nsqu = n.lengthSquared();
    final long subs = n.length();
    final long sin_phi = GeometryUtil.sin( angle );
    final long cos_phi = GeometryUtil.cos( angle );

    // One minus cos in the same scale as cos_phi; entries follow the axis-angle rotation formula,
    // the outer product of n scaled by this plus cos on the diagonal, with sine-weighted cross
    // terms off it.
    final long odcos_phi = 65536L - cos_phi;
    s.values[0] = (odcos_phi * n.coordX * n.coordX) / nsqu + cos_phi;
    s.values[1] = (odcos_phi * n.coordX * n.coordY) / nsqu - (sin_phi * n.coordZ) / subs;
    s.values[2] = (odcos_phi * n.coordZ * n.coordX) / nsqu + (sin_phi * n.coordY) / subs;
    s.values[3] = (odcos_phi * n.coordX * n.coordY) / nsqu + (sin_phi * n.coordZ) / subs;
    s.values[4] = (odcos_phi * n.coordY * n.coordY) / nsqu + cos_phi;
    s.values[5] = (odcos_phi * n.coordY * n.coordZ) / nsqu - (sin_phi * n.coordX) / subs;
    s.values[6] = (odcos_phi * n.coordZ * n.coordX) / nsqu - (sin_phi * n.coordY) / subs;
    s.values[7] = (odcos_phi * n.coordY * n.coordZ) / nsqu + (sin_phi * n.coordX) / subs;
    s.values[8] = (odcos_phi * n.coordZ * n.coordZ) / nsqu + cos_phi;

    // fill the matrix
    final Matrix4 r = new Matrix4();
    // Only the upper-left 3x3 block is filled; the translation column and bottom row keep the
    // identity values from the constructor.
    r.elements[ 0 ] = s.values[ 0 ];
    r.elements[ 1 ] = s.values[ 1 ];
    r.elements[ 2 ] = s.values[ 2 ];
    r.elements[ 4 ] = s.values[ 3 ];
    r.elements[ 5 ] = s.values[ 4 ];
    r.elements[ 6 ] = s.values[ 5 ];
    r.elements[ 8 ] = s.values[ 6 ];
    r.elements[ 9 ] = s.values[ 7 ];
    r.elements[ 10 ] = s.values[ 8 ];

    return r;
  }

  final static private Matrix4 translationMatrix = new Matrix4();
  /**
   * Returns one static matrix reset on every call, so a second call changes the first result; copy
   * it before calling again.
   */
  public static Matrix4 translation( long x, long y, long z ) {
    translationMatrix.setIdentity();
    translationMatrix.elements[ 3 ] = x;
    translationMatrix.elements[ 7 ] = y;
    translationMatrix.elements[ 11 ] = z;
    return translationMatrix;
  }

  final static private Matrix4 scaleMatrix = new Matrix4();
  /**
   * Same sharing as translation: the returned matrix is rewritten by the next scaling call.
   */
  public static Matrix4 scaling( long x, long y, long z ) {
    scaleMatrix.setIdentity();
    scaleMatrix.elements[ 0 ] = x;
    scaleMatrix.elements[ 5 ] = y;
    scaleMatrix.elements[ 10 ] = z;
    return scaleMatrix;
  }

  /*-----------------------------------------------------------------------*/

  final public void copyFrom( final Matrix4 other ) {
    // A null source leaves this matrix unchanged.
    if( other == null )
      return;
    
    for( int i=0; i<elements.length; i++ )
      elements[ i ] = other.elements[ i ];
  }

	/**
	 * After release, setIdentity throws NullPointerException and every other method reading
	 * elements fails as well.
	 */
	final public void release() {
		if( elements != null ) {
			elements = null;
		}
	}
}
