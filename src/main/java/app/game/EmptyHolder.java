/*
 * Holds no state; Matrix4's static initializer creates one to load this class.
 */
package app.game;

public final class EmptyHolder {

  public EmptyHolder() {
  }
}
