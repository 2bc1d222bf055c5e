package app.game;

/**
 *
 * <p/>
 * Vector has two components and describes a point in the two dimensional space.
 * <p/>

 */
public final class Vector2
{
  /**
   * A plain mutable holder that starts at zero. set overwrites both coordinates at once.
   */
  public long    coordX;
  public long    coordY     = 0;


  public Vector2()
  {
    coordX     = 0;
  }

  /**
   * assigns this vector the coordinates specified
   */
  public final void set( final long x, final long y )
  {
    this.coordX = x;
    this.coordY = y;
  }
}
