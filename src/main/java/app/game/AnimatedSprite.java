package app.game;

import app.anim.Sprite;
import app.image.DataReader;
import javax.microedition.lcdui.Graphics;

/**
 * Scene node drawn as an animated sprite, scaled by its distance to the camera.
 */
public class AnimatedSprite extends SceneNode
{
	/** Sprite */
	public Sprite animation = null;

	/** current animation frame */
	private int frame = 0;

	/** current sequence */
	public int sequence = 0;

    public AnimatedSprite(byte type,FixedVector3 position)
    {
        super(type, null);
        this.position = position;
    }

    public final void advanceFrame()
    {
         // The frame wraps to 0 after the last sub-frame of the current sequence. This needs a
         // non-null animation and a sequence with at least one sub-frame, or the modulo divides by
         // zero.
         int numofFrames = animation.getSubFrameCount(sequence);
         frame++;
         frame%=numofFrames;
    }
    
	public void paint(Graphics g, int x, int y,int z)
	{
		// A null animation draws nothing. Frame and sequence are kept while it is null, so a
		// sprite can be reattached later.
		if (animation == null) {
			return;
		}
		// With the default focal 0x00140000 this gives s = 0x1400 = 5120. After setFocal it gives
		// 0x2300 = 8960.
		int s = (int) (Camera.focal >> 8);
		int len = SceneNode.sizeSteps.length;
		
		// pick the size step from the depth
		int i = Math.abs(z) * len / s;
		int sp = DataReader.clamp(i, 0, len - 1);
		s = SceneNode.sizeSteps[sp];
		
		animation.setFrame(sequence);
		animation.setSubFrame(frame);
		int h=0;
		if((layer)>=0){
			// Only sprites with a layer are lifted, and nearer steps are lifted more. sp 0 gives
			// -15, sp 2 gives -5, sp 7 gives -1.
			h +=	-SceneNode.	shadowOffset*1/(sp+1);
		}
		animation.paintClipped( g, x, y+h  , s,sp);
	}
    
    
	/**
	 * Releases the animation reference when the world removes the object.
	 */
	public void reset()
	{
	    super.reset();
		animation = null;
	}


}
