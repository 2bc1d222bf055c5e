package app.game;

/**
 *
 * <p/>
 * Linked list for scene nodes.
 */
public final class NodeList {

  /**
   * Nodes run in ascending state order from head. After makeCircular, the last node links back to
   * head.
   */
  public ListNode head;

  public ListNode startCursor;
  public ListNode endCursor;

  private int size        = 0;
  private int lastStart   = -1;
  private int lastEnd     = -1;


  /**
   * creates a new list
   */
  public NodeList() {
  }


  /**
   * inserts the node sorted by its frame index
   */
  public final void insert( final SceneNode node ) {
    if( node.state == 183 ) {
      System.out.println( "" );
    }

    if( this.head == null ) {
      this.head = new ListNode( node );
    } else {
      final ListNode elem = new ListNode( node );
      // The walk only stops at a strictly larger state, so equal states go after the existing
      // ones. A new smallest node becomes head through linkBefore.
      if( head.data.state <= node.state ) {
        ListNode cur = head;
        while( true ) {
          if ( cur.data.state > node.state ) {
            linkBefore( cur, elem );
            this.size++;
            return;
          }
          ListNode next;
          if( ( next = cur.getNext() ) == null ) {
            cur.setNext( elem );
            elem.setPrev( cur );
            this.size++;
            return;
          } else
            cur = next;
        }
      } else {
          linkBefore( head, elem );
      }
    }

    // Reached only for an empty list or a new head. The walk counts its own insert and returns
    // early.
    this.size++;
  }


  /**
   * sets a reference from the last element to the first element
   */
  public final void makeCircular() {
    // An empty list is left as is. seek depends on the circular links, since it follows getNext
    // without null checks.
    if( head == null )
      return;

    ListNode pos = head;
    while( pos.getNext() != null )
      pos = pos.getNext();
    pos.setNext( head );
    head.setPrev( pos );
  }


  /**
   * Sets the start and end cursor. The start cursor moves to the first node
   * reaching the start frame, the end cursor to the first node reaching the end frame.
   * Cursors continue from their last position unless the requested frame is smaller
   * than the last one, in which case they restart at the head.
   *
   * @param startFrame frame for the start cursor
   * @param endFrame frame for the end cursor
   */
  public final void seek( int startFrame, int endFrame ) {
    // The list must be non-empty and circular, and its states must reach startFrame and endFrame,
    // or the walks fail. startFrame > endFrame means the range wraps past the end of the list.
    ListNode p;
    ListNode q;

    // is this the first call of this method > endCursor didn't change
    if( ( startCursor == null ) || ( endCursor == null ) ) {
      startCursor = null;
      endCursor   = null;

      if( head != null ) {
        // simply seek from the start of list
        p = head;
        while( p.data.state < startFrame )
          p = p.getNext();
        startCursor = p;

        // check whether we are in the last frames
        // if so, we have to restart the list pointer
        if( startFrame > endFrame ) {
          final short firstIndex = p.data.state;

          // Advances until state drops below the start node's state, which happens only after
          // wrapping back to the low states at head.
          while( p.data.state >= firstIndex )
            p = p.getNext();
        }

        // find the last element again
        while( p.data.state < endFrame )
          p = p.getNext();
        endCursor = p;

        lastStart = startFrame;
        lastEnd   = endFrame;
      }
    } else {
      // A smaller frame than last time restarts at head, and otherwise the cursor resumes. The
      // walk stops at the last node, where the next state drops, so it never wraps.
      if( startFrame < lastStart ) {
        p = head;
      } else
        // the old start position
        p = startCursor;
      // move to the next seek position
      while( ( p.data.state < startFrame ) &&
             ( p.data.state <= p.getNext().data.state ) )
        p = p.getNext();
      startCursor = p;


      if( endFrame < lastEnd ) {
        q = head;
      } else
        // the old end position
        q = endCursor;
      // move to the next seek position
      while( ( q.data.state < endFrame ) &&
             ( q.data.state <= q.getNext().data.state ) ) {
        q = q.getNext();
      }
      endCursor = q;

      lastStart = startFrame;
      lastEnd   = endFrame;
    }
  }



  /**
   * simply tries to put the element before the passed object
   * but keeps the old object
   */
  private void linkBefore( final ListNode e1, final ListNode elem ) {
    ListNode p;

    if( ( p = e1.getPrev() ) != null ) {
      p.setNext( elem );
      elem.setPrev( p );
    }
    e1.setPrev( elem );
    elem.setNext( e1 );

    // ListNode does not override equals, so this is an identity check.
    if( e1.equals( head ) )
      head = elem;
  }


  /**
   * releases all attached elements
   */
  public final void clear() {
    // release the elements of the list
    ListNode p = head;
    ListNode q;
    while( p != null ) {
      q = p;
      p = p.getNext();
      // next is read before release, because release nulls the links.
      q.release();
    }

    // just in case
    if( p != null )
      p.release();

    head = null;
    size = 0;
    // lastStart and lastEnd are kept, but the null cursors make the next seek do a full search
    // from head.
    startCursor = endCursor = null;
  }
}
