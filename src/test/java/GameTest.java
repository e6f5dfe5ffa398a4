/*
 * Checks the game end to end in a window-less MicroEmulator host: showing and switching levels,
 * saving the level reached, quitting, key mapping, text loading, record round trips, text wrapping
 * and random ranges. start launches the MIDlet and hands back its display. newScreen builds a
 * second screen that tests can call directly without the frame loop changing its state. get and
 * call reach public members by name. press and wrap build on them, and each test that calls start
 * gets a fresh host.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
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
    // Starts the MIDlet in a new host, whose record stores are new and in memory, and waits for
    // its screen. The host's class loader finds the test resources through --appclasspath.
    static DisplayAccess start() throws Exception
    {
        Headless.main( new String[] { "--appclasspath", "target/test-classes", "magneticjoe" } );
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // Polls at most 50 times at 100 ms each, about 5 s; if no screen has appeared, the display
        // is returned anyway and the caller's getCurrent gives null.
        for ( int i = 0; i < 50 && display.getCurrent() == null; i++ )
        {
            Thread.sleep( 100 );
        }
        return display;
    }
    
    // A screen made by the host's class loader that no frame loop runs.
    static Object newScreen() throws Exception
    {
        // newInstance runs the no-argument constructor, so the screen loads its text and saved
        // level as the live one does; any keyStates it gets stay set until a test clears them.
        return start().getCurrent().getClass().newInstance();
    }
    
    static Object get( Object target, String field ) throws Exception
    {
        // getField finds only public fields, inherited ones included, so every field a test reads
        // must be public on the screen or its superclasses.
        return target.getClass().getField( field ).get( target );
    }
    
    static Object call( Object target, String method, Object... args ) throws Exception
    {
        // Matches on name and argument count only and invokes the first hit from getMethods, so
        // two public overloads with the same count could pick the wrong one; invoke unboxes the
        // boxed arguments for primitive parameters.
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
        // Releasing at once still lets the frame loop see the key, because keyReleased clears only
        // the held bit and the pressed bit waits for the loop.
        display.keyPressed( keyCode );
        display.keyReleased( keyCode );
        Object screen = display.getCurrent();
        // Compares a boxed Integer field with the autoboxed level, so equals is a value
        // comparison.
        for ( int i = 0; i < 100 && !get( screen, "levelIndex" ).equals( level ); i++ )
        {
            Thread.sleep( 20 );
        }
        assertEquals( level, get( screen, "levelIndex" ) );
    }
    
    // Wraps text at x 0, y 0 and gives back the lines that the call found from firstLine on, then
    // its result.
    static List<Object> wrap( Object screen, Graphics g, String text, int wrapWidth, int maxHeight, int firstLine, boolean pretend ) throws Exception
    {
        Object height = call( screen, "drawWrappedText", g, text, 0, 0, wrapWidth, maxHeight, firstLine, pretend, Graphics.TOP | Graphics.LEFT );
        int[] starts = (int[]) get( screen, "lineStarts" ), ends = (int[]) get( screen, "lineEnds" );
        int count = (Integer) get( screen, "lineCount" );
        List<Object> lines = new ArrayList<Object>();
        // A negative firstLine counts back from the line count: with 3 lines and firstLine -2, j
        // starts at 1.
        for ( int j = firstLine < 0 ? firstLine + count : firstLine; j < count; j++ )
        {
            // lineEnds holds the index of each line's last character, so one is added to get
            // substring's exclusive end.
            lines.add( text.substring( starts[ j ], ends[ j ] + 1 ) );
        }
        lines.add( height );
        return lines;
    }
    
    @Test
    public void startShowsTheFirstLevelText() throws Exception
    {
        DisplayAccess display = start();
        Object screen = display.getCurrent();
        assertEquals( "GameScreen", screen.getClass().getName() );
        String[] lines = (String[]) get( screen, "lines" );
        // The test text has three levels, and the second shows that an escaped newline in the file
        // becomes a real one.
        assertEquals( 3, lines.length );
        assertEquals( "Level 2:\nthe second room.", lines[ 1 ] );
        
        Image image = Image.createImage( 176, 208 );
        display.paint( image.getGraphics() );
        // Reads the top 20 rows; more than 20 white pixels means the white text was drawn over the
        // blue fill.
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
        // LEFT at level 0 would go below zero, so the level stays 0 and nothing is saved; press
        // returns at once, and the sleep lets the loop clear the left bit so it cannot cancel the
        // next RIGHT, since the step is right minus left.
        press( display, GameCanvas.LEFT, 0 );
        Thread.sleep( 400 );
        press( display, GameCanvas.RIGHT, 1 );
        press( display, GameCanvas.RIGHT, 2 );
        // Level 2 is the last of three, so this RIGHT is refused; the sleep again clears its bit
        // before LEFT.
        press( display, GameCanvas.RIGHT, 2 );
        Thread.sleep( 400 );
        press( display, GameCanvas.LEFT, 1 );
        
        RecordStore store = RecordStore.openRecordStore( "save", false );
        // The first int of record 1 is the level that saveRecords wrote, and a new screen reads
        // the same value back in its constructor.
        assertEquals( 1, new DataInputStream( new ByteArrayInputStream( store.getRecord( 1 ) ) ).readInt() );
        store.closeRecordStore();
        assertEquals( 1, get( screen.getClass().newInstance(), "levelIndex" ) );
    }
    
    @Test
    public void rightSoftKeyEndsTheGame() throws Exception
    {
        DisplayAccess display = start();
        // MicroEmulator ignores setCurrent( null ); once the MIDlet has ended it shows its launcher.
        display.keyPressed( GameCanvas.SOFT2 );
        // Waits about 2 s at most for the host to leave the game's MIDlet.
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
        // Each diagonal key with the slots it sets.
        int[][] diagonals = { { GameCanvas.KEY_NUM7, 2, 1 }, { GameCanvas.KEY_NUM1, 2, 0 }, { GameCanvas.KEY_NUM3, 3, 0 }, { GameCanvas.KEY_NUM9, 3, 1 } };
        for ( int[] diagonal : diagonals )
        {
            // A diagonal sets the same value in both of its slots and in slot 10: 3 while pressed,
            // then 1 after release.
            byte[] expected = new byte[ 11 ];
            expected[ diagonal[ 1 ] ] = expected[ diagonal[ 2 ] ] = expected[ 10 ] = 3;
            call( screen, "keyPressed", diagonal[ 0 ] );
            assertArrayEquals( expected, keys );
            
            expected[ diagonal[ 1 ] ] = expected[ diagonal[ 2 ] ] = expected[ 10 ] = 1;
            call( screen, "keyReleased", diagonal[ 0 ] );
            assertArrayEquals( expected, keys );
            // Zeroes the shared array so each diagonal starts clean.
            Arrays.fill( keys, (byte) 0 );
        }
    }
    
    @Test
    public void loadTextSplitsLinesAndTurnsEscapes() throws Exception
    {
        Object screen = newScreen();
        call( screen, "loadText", "/rules.txt" );
        // The expected strings show that lines split into separate entries and that escapes become
        // a newline and a single backslash.
        assertArrayEquals( new String[] { "a\nb\\c", "d" }, (String[]) get( screen, "lines" ) );
    }
    
    @Test
    public void recordsComeBackInOrderAndAMissingStoreChangesNothing() throws Exception
    {
        Object screen = newScreen();
        int[] ints = { 5 };
        byte[] bytes = { 9 };
        // The fresh host has no save store yet, so loading leaves both arrays as they were.
        call( screen, "loadRecords", ints, bytes, bytes, bytes );
        assertEquals( 5, ints[ 0 ] );
        assertEquals( 9, bytes[ 0 ] );
        
        // Two ints and three byte arrays go out in this order and come back into arrays of the
        // same lengths; the -1 checks that the sign survives.
        call( screen, "saveRecords", new int[] { 7, -1 }, new byte[] { 1 }, new byte[] { 2, 3 }, new byte[] { 4 } );
        ints = new int[ 2 ];
        byte[] firstBytes = new byte[ 1 ], secondBytes = new byte[ 2 ], thirdBytes = new byte[ 1 ];
        call( screen, "loadRecords", ints, firstBytes, secondBytes, thirdBytes );
        assertArrayEquals( new int[] { 7, -1 }, ints );
        assertArrayEquals( new byte[] { 1 }, firstBytes );
        assertArrayEquals( new byte[] { 2, 3 }, secondBytes );
        assertArrayEquals( new byte[] { 4 }, thirdBytes );
    }
    
    @Test
    public void wrapBreaksAtSpacesAndNewlinesCutsWordsWithinTheWidthAndFitsMaxHeight() throws Exception
    {
        Object screen = newScreen();
        Graphics g = Image.createImage( 176, 208 ).getGraphics();
        Font font = (Font) get( screen, "defaultFont" );
        call( screen, "setTextFont", g, font, false );
        int lineHeight = (Integer) get( screen, "lineHeight" );
        
        // The width fits "one two " exactly, so "three" starts a second line and the result is two
        // line heights.
        assertEquals( Arrays.asList( "one two", "three", 2 * lineHeight ), wrap( screen, g, "one two three", font.stringWidth( "one two " ), 1000, 0, false ) );
        // A break after the first character is a break point too.
        assertEquals( Arrays.asList( "a", "cd", 2 * lineHeight ), wrap( screen, g, "a\ncd", 176, 1000, 0, false ) );
        
        // A word with no space is cut twice in a row after a text that broke at spaces.
        wrap( screen, g, "aaa bbb ccc ddd eee fff ggg hhh iii jjj", 50, 1000, 0, false );
        // Wrapping the same word twice must give the same pieces, and joining them must rebuild
        // the word, so no character is lost or repeated at a cut.
        String word = "abcdefghijklmnopqrstuvwxyz0123456789";
        List<Object> lines = wrap( screen, g, word, 50, 1000, 0, false );
        assertEquals( lines, wrap( screen, g, word, 50, 1000, 0, false ) );
        // Drops the height that wrap appends before the pieces are joined.
        lines.remove( lines.size() - 1 );
        assertEquals( word, String.join( "", lines.toArray( new String[ 0 ] ) ) );
        
        // No drawn line is wider than the width, wide letters included.
        lines.addAll( wrap( screen, g, "MMMMMMM MMMMMMM", 50, 1000, 0, false ) );
        // Again drops the appended height so only drawn lines are measured.
        lines.remove( lines.size() - 1 );
        for ( Object line : lines )
        {
            assertTrue( line + " is wider than 50", font.stringWidth( (String) line ) <= 50 );
        }
        
        // Cut to maxHeight: a negative height, or 0 in pretend mode; a negative firstLine counts
        // back from the end.
        assertEquals( Arrays.asList( "aa", "bb", -2 * lineHeight ), wrap( screen, g, "aa\nbb\ncc", 176, 2 * lineHeight, 0, false ) );
        assertEquals( Arrays.asList( "aa", "bb", "cc", 0 ), wrap( screen, g, "aa\nbb\ncc", 176, 2 * lineHeight, 0, true ) );
        assertEquals( Arrays.asList( "bb", "cc", 2 * lineHeight ), wrap( screen, g, "aa\nbb\ncc", 176, 1000, -2, false ) );
    }
    
    @Test
    public void nextRandomStaysWithinRangeForTheSmallestInt() throws Exception
    {
        Object screen = newScreen();
        // Integer.MIN_VALUE is the one int whose negation overflows back to itself, so a range
        // built by flipping the sign would stay negative.
        screen.getClass().getField( "random" ).set( screen, new Random()
        {
            public int nextInt()
            {
                return Integer.MIN_VALUE;
            }
        } );
        // The result must lie in 0 to 2 for a range of 3.
        int value = (Integer) call( screen, "nextRandom", 3 );
        assertTrue( value + " is out of range", value >= 0 && value < 3 );
    }
}
