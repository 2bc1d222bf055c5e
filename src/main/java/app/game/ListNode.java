/*
 * Doubly linked cell holding one SceneNode; NodeList wires prev and next through the setters.
 */
package app.game;

public final class ListNode {
  public SceneNode data;


  private ListNode prev;

  private ListNode next;

  public ListNode( final SceneNode data ) {
    this.data = data;
  }

  public final void setPrev( final ListNode prev ) {
    this.prev = prev;
  }

  public final ListNode getPrev() {
    return prev;
  }

  public final void setNext( final ListNode next ) {
    this.next = next;
  }

  public final ListNode getNext() {
    return next;
  }

  /**
   * Resets and drops the node, then unlinks; NodeList.clear reads getNext before calling this.
   */
  public final void release() {
    if( data != null ) {
      data.reset();
      data = null;
    }

    prev = null;
    next = null;
  }
}
