import javax.microedition.lcdui.Graphics;

/**
 * Callbacks a RenderNode makes into its content. In MenuHandler, onKey returns 1 when the key was
 * handled.
 */
public interface Resource
{
	public abstract void hide();
	
	public abstract void paint2(RenderNode box,Graphics g,int x,int y);
	public abstract void tick(RenderNode box);
	public abstract void layout(RenderNode box);
	public abstract void focus(RenderNode box);
	
	public abstract int onKey(RenderNode box,int keycode);
}
