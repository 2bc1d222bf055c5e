package app.game;

/**
 *
 * <p/>
 * General purpose 3x3 matrix.
 * It is used to create rotation matrices.
 *
 */
public final class Matrix3 {

  /* values of the matrix, row by row
   *
   * |  0 |  1 |  2 |
   * |----+----+----|
   * |  3 |  4 |  5 |
   * |----+----+----|
   * |  6 |  7 |  8 |
   */
  public long[] values   = new long[ 9 ];


  /**
   * creates a new unit matrix
   */
  public Matrix3() {
    // fill with zeros
    for( int i=0; i<9; i++ )
      values[ i ] = 0;

    // fill in unit
    values[ 0 ] = 1 << 16;
    // 1 << 16 and 0x00010000 both equal 65536, which is 1.0 in 16.16 fixed point, so the diagonal
    // forms the identity.
    values[ 4 ] = 0x00010000;
    values[ 8 ] = 0x00010000;
  }
}
