import javax.microedition.lcdui.Graphics;

/**
 * Callbacks a RenderBox makes into its content. In MenuHandler, onKey returns 1 when the key was
 * handled.
 */
public interface Resource
{
	public abstract void hide();
	
	public abstract void paint(RenderBox box,Graphics g,int x,int y);
	public abstract void tick(RenderBox box);
	public abstract void focusGained(RenderBox box);
	public abstract void focusLost(RenderBox box);
	
	public abstract int onKey(RenderBox box,int keycode);
}
