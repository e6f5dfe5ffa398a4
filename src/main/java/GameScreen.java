import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * The game screen: draws the current level's text, moves between levels with left and right,
 * saves the level reached and ends the game on the right soft key.
 */
public class GameScreen extends GameCanvas
{
    public GameScreen()
    {
        keyStates = new byte[ 11 ];
        random = new Random();
        loadText( lowResPath + "/text.txt" );
        
        // 读取存档的关卡
        int[] record = { levelIndex };
        // The array starts at the current level, so a missing save leaves levelIndex as it was.
        loadRecords( record, new byte[ 0 ], new byte[ 0 ], new byte[ 0 ] );
        levelIndex = record[ 0 ];
    }
    
    public void paint( Graphics g )
    {
        wrapWidth = getWidth();
        g.setColor( 0x000080 );
        g.fillRect( 0, 0, getWidth(), getHeight() );
        g.setColor( 0xffffff );
        
        setTextFont( g, defaultFont, false );
        text = lines[ levelIndex ];
        drawWrappedText( g, text, 0, 0, wrapWidth, getHeight(), 0, false, Graphics.TOP | Graphics.LEFT );
    }
    
    public void run()
    {
        while ( true )
        {
            startTime = System.currentTimeMillis();
            
            // 左右键切换关卡，每次切换都存档
            int step = ( keyStates[ 3 ] & 1 ) - ( keyStates[ 2 ] & 1 );
            // Pressed bit of right minus that of left, so both at once give 0. The bounds keep
            // levelIndex a valid index into lines.
            if ( step != 0 && levelIndex + step >= 0 && levelIndex + step < lines.length )
            {
                levelIndex += step;
                saveRecords( new int[] { levelIndex }, new byte[ 0 ], new byte[ 0 ], new byte[ 0 ] );
            }
            
            // 右软键结束游戏
            if ( ( keyStates[ 6 ] & 1 ) != 0 )
            {
                magneticjoe.instance.destroyApp( true );
                return;
            }
            
            // Clears the pressed bit and keeps the held bit, which keyReleased clears.
            for ( int i = 0; i < keyStates.length; i++ )
            {
                keyStates[ i ] &= ~1;
            }
            
            repaint();
            serviceRepaints();
            
            endTime = System.currentTimeMillis();
            if ( endTime - startTime < frameTime )
            {
                try
                {
                    // Sleeps only what is left of frameTime, so a frame that ran over starts the
                    // next one at once.
                    Thread.sleep( frameTime - ( endTime - startTime ) );
                }
                catch ( InterruptedException e )
                {
                    // An interrupt ends the frame loop.
                    return;
                }
            }
        }
    }
}
