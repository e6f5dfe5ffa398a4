import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator's window-less host. The host loads the game's classes in its own
 * class loader, so the screen's members are reached by reflection.
 */
public class GameTest
{
    static final int LEFT = -3, RIGHT = -4, SOFT2 = -7;
    
    // Starts the MIDlet in a new host, whose record stores are new and in memory, and waits for
    // its screen. The host's class loader finds the test resources through --appclasspath.
    static DisplayAccess start() throws Exception
    {
        Headless.main( new String[] { "--appclasspath", "target/test-classes", "magneticjoe" } );
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        for ( int i = 0; i < 50 && display.getCurrent() == null; i++ )
        {
            Thread.sleep( 100 );
        }
        return display;
    }
    
    // A screen made by the host's class loader that no frame loop runs.
    static Object newScreen() throws Exception
    {
        return start().getCurrent().getClass().newInstance();
    }
    
    static Object get( Object target, String field ) throws Exception
    {
        return target.getClass().getField( field ).get( target );
    }
    
    static Object call( Object target, String method, Object... args ) throws Exception
    {
        for ( Method m : target.getClass().getMethods() )
        {
            if ( m.getName().equals( method ) && m.getParameterTypes().length == args.length )
            {
                return m.invoke( target, args );
            }
        }
        throw new NoSuchMethodException( method );
    }
    
    // Presses and releases a key, then waits up to 2 s for the frame loop to reach the level.
    static void press( DisplayAccess display, int keyCode, int level ) throws Exception
    {
        display.keyPressed( keyCode );
        display.keyReleased( keyCode );
        Object screen = display.getCurrent();
        for ( int i = 0; i < 100 && !get( screen, "levelIndex" ).equals( level ); i++ )
        {
            Thread.sleep( 20 );
        }
        assertEquals( level, get( screen, "levelIndex" ) );
    }
    
    @Test
    public void startShowsTheFirstLevelText() throws Exception
    {
        DisplayAccess display = start();
        Object screen = display.getCurrent();
        assertEquals( "GameScreen", screen.getClass().getName() );
        String[] lines = (String[]) get( screen, "lines" );
        assertEquals( 3, lines.length );
        assertEquals( "Level 2:\nthe second room.", lines[ 1 ] );
        
        Image image = Image.createImage( 176, 208 );
        display.paint( image.getGraphics() );
        int[] pixels = new int[ 176 * 20 ];
        image.getRGB( pixels, 0, 176, 0, 0, 176, 20 );
        int white = 0;
        for ( int pixel : pixels )
        {
            white += ( pixel & 0xffffff ) == 0xffffff ? 1 : 0;
        }
        assertTrue( white > 20 );
    }
    
    @Test
    public void leftAndRightChangeTheSavedLevelWithinTheText() throws Exception
    {
        DisplayAccess display = start();
        Object screen = display.getCurrent();
        press( display, LEFT, 0 );
        Thread.sleep( 400 );
        press( display, RIGHT, 1 );
        press( display, RIGHT, 2 );
        press( display, RIGHT, 2 );
        Thread.sleep( 400 );
        press( display, LEFT, 1 );
        
        RecordStore store = RecordStore.openRecordStore( "save", false );
        assertEquals( 1, new DataInputStream( new ByteArrayInputStream( store.getRecord( 1 ) ) ).readInt() );
        store.closeRecordStore();
        assertEquals( 1, get( screen.getClass().newInstance(), "levelIndex" ) );
    }
    
    @Test
    public void rightSoftKeyEndsTheGame() throws Exception
    {
        DisplayAccess display = start();
        // MicroEmulator ignores setCurrent( null ); once the MIDlet has ended it shows its launcher.
        display.keyPressed( SOFT2 );
        for ( int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet().getClass().getName().equals( "magneticjoe" ); i++ )
        {
            Thread.sleep( 20 );
        }
        assertEquals( "org.microemu.app.launcher.Launcher", MIDletBridge.getCurrentMIDlet().getClass().getName() );
    }
    
    @Test
    public void diagonalKeysSetBothSlotsAndReleaseKeepsThePressedBit() throws Exception
    {
        Object screen = newScreen();
        byte[] keys = (byte[]) get( screen, "keyStates" );
        // Key 7, 1, 3 and 9 with the slots each sets.
        int[][] diagonals = { { 55, 2, 1 }, { 49, 2, 0 }, { 51, 3, 0 }, { 57, 3, 1 } };
        for ( int[] diagonal : diagonals )
        {
            byte[] expected = new byte[ 11 ];
            expected[ diagonal[ 1 ] ] = expected[ diagonal[ 2 ] ] = expected[ 10 ] = 3;
            call( screen, "keyPressed", diagonal[ 0 ] );
            assertArrayEquals( expected, keys );
            
            expected[ diagonal[ 1 ] ] = expected[ diagonal[ 2 ] ] = expected[ 10 ] = 1;
            call( screen, "keyReleased", diagonal[ 0 ] );
            assertArrayEquals( expected, keys );
            Arrays.fill( keys, (byte) 0 );
        }
    }
    
    @Test
    public void loadTextSplitsLinesAndTurnsEscapes() throws Exception
    {
        Object screen = newScreen();
        call( screen, "loadText", "/rules.txt" );
        assertArrayEquals( new String[] { "a\nb\\c", "d" }, (String[]) get( screen, "lines" ) );
    }
    
    @Test
    public void recordsComeBackInOrderAndAMissingStoreChangesNothing() throws Exception
    {
        Object screen = newScreen();
        int[] ints = { 5 };
        byte[] bytes = { 9 };
        call( screen, "loadRecords", ints, bytes, bytes, bytes );
        assertEquals( 5, ints[ 0 ] );
        assertEquals( 9, bytes[ 0 ] );
        
        call( screen, "saveRecords", new int[] { 7, -1 }, new byte[] { 1 }, new byte[] { 2, 3 }, new byte[] { 4 } );
        int[] record1 = new int[ 2 ];
        byte[] record3 = new byte[ 1 ], record2 = new byte[ 2 ], record4 = new byte[ 1 ];
        call( screen, "loadRecords", record1, record3, record2, record4 );
        assertArrayEquals( new int[] { 7, -1 }, record1 );
        assertArrayEquals( new byte[] { 1 }, record3 );
        assertArrayEquals( new byte[] { 2, 3 }, record2 );
        assertArrayEquals( new byte[] { 4 }, record4 );
    }
}
