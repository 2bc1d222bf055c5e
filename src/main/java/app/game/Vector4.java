package app.game;

/**
 *
 * Using homogeneous coordinates we need to store 4 parameters for vertices.
 */
public final class Vector4 {
  /**
   * Homogeneous vertex components, all starting at zero. Matrix4.transformVector4 reads all four.
   */
  public long                    xComp;
  public long                    yComp;
  public long                    zComp;
  public long                    wComp     = 0;

  public Vector4() {
    xComp      = 0;
    yComp      = 0;
    zComp      = 0;
  }
}
