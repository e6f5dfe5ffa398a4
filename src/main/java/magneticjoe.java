/*
 * The MIDlet builds its GameScreen in the constructor, makes it the current display and starts its
 * run method on a new thread, so startApp has nothing to do. main starts the desktop emulator with
 * this class name.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class magneticjoe extends MIDlet
{

	
	public magneticjoe()
	{
		
		
        instance = this;
        display = Display.getDisplay( this );
        GameScreen gameScreen  = new GameScreen();
		Thread thread = new Thread( gameScreen );
        
		// 设置屏幕
        display.setCurrent( gameScreen );
        // 启动线程
        thread.start();
	}
	
	public final void startApp() {
		
	}
	
	public final void pauseApp() {}
	
	public final void destroyApp( boolean unconditional )
    {
		// Clearing the display comes before notifyDestroyed reports that the MIDlet has finished.
		display.setCurrent( null );
        notifyDestroyed();
    }
	
	public static void main(String[] args) {
		org.microemu.app.Main.main( new String[] { "magneticjoe" } );
	}
	
	public Display display;
    public static magneticjoe instance;
}
