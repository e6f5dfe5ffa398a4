/*
 * Base full-screen canvas for a game: it lays out and draws shadowed, word-wrapped text, turns
 * little-endian 16-bit text resources into the lines array, saves and loads one fixed-layout
 * record in the "save" record store, and keeps a per-key bit state in keyStates. setTextFont sets
 * the font and lineHeight that drawWrappedText reads, so call it before drawing. drawWrappedText
 * rebuilds the shared lineStarts, lineEnds and lineCount fields on every call. keyStates and
 * random are not assigned in this class and must be set before key events or random calls.
 * saveRecords and loadRecords must get arrays of the same lengths.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Runnable is declared without a run method, so subclasses must supply run as well as paint.
 */
public abstract class GameCanvas extends FullCanvas implements Runnable
{
    // 在这个函数重排文本
    public final int drawWrappedText( Graphics g, String text, int x, int y, int wrapWidth, int maxHeight, int firstLine, boolean pretend, int anchor )
    {
		// The layout is rebuilt into the shared fields on each call, replacing the previous one.
		lineCount = 0;
		
        lineStarts[ 0 ] = 0;
        lineEnds[ 0 ] = -2;
        
        // 初始化变量
        int i = 0, lineWidth = 0, linesNotDrawn;
        int textLen = text.length();
                
        // lineHeight stays 0 until setTextFont runs; the fallback also keeps the maxHeight /
        // lineHeight division below from dividing by zero.
        if ( lineHeight < 3 )
        {
			// 默认行高
			lineHeight = 12;
        }
        
        linesNotDrawn = 0;
        
        // 统计所有需要的字节，计算行长度
        while ( i < textLen && ( ( lineCount - firstLine ) * lineHeight <= maxHeight || firstLine < 0 ) )
        {
            char ch = text.charAt( i );
            // Each character is as wide as the font that draws the text.
            int iWidth = g.getFont().charWidth( ch );

			// 检测回车和空格
            if ( ch == ' ' || ch == '\n' )
            {
                // The break point is the index of the last character before the space or newline,
                // so the separator itself is dropped when the line wraps.
                lineEnds[ lineCount ] = i - 1;
            }
            // 换行符使行长过标准
			if ( ch == '\n' )
            {
				// Forcing an overflow ends the line here, and because the break point was just
				// set, the next line resumes right after the newline.
				iWidth = wrapWidth + 1;
            }
            
            //  如果超过规定行宽
			if ( lineWidth + iWidth > wrapWidth )
            {
                // 如果这一行没有空格，就在当前字符处断开
                if ( lineEnds[ lineCount ] == -2 )
                {
                    
                    // A lineEnds value of -2 means no break point yet, so the line is cut just
                    // before the current character; a break point is at least -1.
                    lineEnds[ lineCount ] = i - 1;
                    lineCount++;
				    lineStarts[ lineCount ] = i;
				    lineEnds[ lineCount ] = -2;
                   
                }
                else
                {
                    //  从最后一个空格之后开始新行
                    lineCount++;
                    lineStarts[ lineCount ] = lineEnds[ lineCount - 1 ] + 2;
				    i = lineStarts[ lineCount ];
				    lineEnds[ lineCount ] = -2;
                }
                // i is not advanced on overflow, so the character that did not fit is measured
                // again as part of the new line.
                lineWidth = 0;
            }
            else
            {
                lineWidth += iWidth;
                i++;
            }
        }
        
        
        // Closes the last partial line; after this lineCount is the number of lines laid out.
        if ( i > lineStarts[ lineCount ] ) 
        { 
			lineEnds[ lineCount ] = i - 1;
			lineCount++;
		}

        // With 3 lines, firstLine -1 becomes 2, so only the last line is shown.
        if ( firstLine < 0 ) { firstLine += lineCount; }
        
        // With pretend set, an overflow returns 0 and draws nothing; otherwise only the whole
        // lines that fit in maxHeight are kept.
        if ( ( lineCount - firstLine ) * lineHeight > maxHeight )
        {
            if ( pretend ) { return 0; }
            lineCount = firstLine + ( maxHeight / lineHeight );
            linesNotDrawn = -1;
        }
        
        for ( int j = firstLine; j < lineCount; j++ )
        {   
        
			// Each line is drawn twice: a black copy one pixel right and down, then the caller's
			// color on top, which is restored afterwards.
			int preColor = g.getColor();
			// 暗色
			g.setColor( 0 );
            g.drawString( text.substring( lineStarts[ j ], lineEnds[ j ] + 1 ), x + 1, y + lineHeight * ( j - firstLine ) + 1, anchor );
			// 亮色
            g.setColor( preColor );
			g.drawString( text.substring( lineStarts[ j ], lineEnds[ j ] + 1 ), x, y + lineHeight * ( j - firstLine ), anchor );
        }
        
        int usedHeight = ( lineCount - firstLine ) * lineHeight;
        
        // A negative height tells the caller that lines were cut off.
        return ( linesNotDrawn == -1 ) ? - usedHeight : usedHeight;
    }
	
	// 建立字体
	public final void setTextFont( Graphics g, Font font, boolean skipIfSame )
    {
        // Fonts are compared by reference. The 2 extra pixels are the gap between lines that
        // drawWrappedText steps by.
        if ( skipIfSame && currentFont == font ) { return; }
        
        g.setFont( font );
        currentFont = font;
        
        lineHeight = font.getHeight() + 2;
    }
    
	// 下一格随机数
	public final int nextRandom( int max )
    {
        // The remainder is taken before Math.abs, which keeps Integer.MIN_VALUE negative; max must
        // not be 0.
        return Math.abs( random.nextInt() % max );
    }    
    
	// 下一个随机整型
	public final int nextSignedRandom( int max )
    {
        // The result's magnitude is below the magnitude of max, and its sign follows the raw
        // nextInt value; a max of 0 throws ArithmeticException.
        return random.nextInt() % max;
    }
    
	// 加载文本
    public final void loadText( String name )
    {
        // The resource must exist: a null from readResource makes tmp.length throw
        // NullPointerException.
        byte[] tmp = readResource( name );
        // Two bytes per character plus slack is enough, because escapes and line breaks only
        // shrink the text.
        char[] result = new char[ tmp.length / 2 + 2 ];
        int[] lineStarts = new int[ result.length ];
        
        // The local lineCount and lineStarts hide the fields of the same names, so the
        // drawWrappedText layout is left untouched.
        int pos = 0, lineCount = 0, plainBackslash = -1;
        
        lineStarts[ lineCount++ ] = 0;
        
        // The first two bytes are skipped, and an odd trailing byte is ignored. Bytes 0x41, 0x00
        // become 'A'.
        for ( int i = 2; i < ( tmp.length / 2 ) * 2; i += 2 )
        {
            // 交换字节
            int value = ( tmp[ i ] & 0xff ) + ( ( tmp[ i + 1 ] & 0xff ) << 8 );
            
            result[ pos++ ] = (char) value;
            
            if ( pos > 1 )
            {
                // A backslash and n become a newline, and a double backslash becomes one
                // backslash, which escapes nothing after it.
                if ( result[ pos - 2 ] == '\\' && pos - 2 != plainBackslash )
                {
                    if ( result[ pos - 1 ] == 'n' )
                    {
                        result[ pos - 2 ] = '\n';
                        pos--;
                    }
                    else if ( result[ pos - 1 ] == '\\' )
                    {
                        pos--;
                        // For backslash, backslash, n: the second backslash is dropped and
                        // plainBackslash marks index 0, so the following 'n' stays a literal n.
                        plainBackslash = pos - 1;
                    }
                }
                else if ( result[ pos - 2 ] == '\r' && result[ pos - 1 ] == '\n' )
                {
                    // CR LF is removed from the text and splits it: for "ab" CR LF "cd", the next
                    // line starts at 2.
                    pos -= 2;
                    lineStarts[ lineCount++ ] = pos;
                }
            }
        }
        
        // The end index for the last line; text ending in CR LF leaves an empty last line.
        lineStarts[ lineCount ] = pos;
        
        // 创建字符串
        lines = new String[ lineCount ];
        
        for ( int i = 0; i < lines.length; i++ )
        {
            lines[ i ] = "";
            for ( int j = lineStarts[ i ]; j < lineStarts[ i + 1 ]; j++ )
            {
                lines[ i ] += result[ j ];
            }
        }
        
        System.out.println( "Text: " + lines.length );
    }
    
    public static byte[] readResource( String name )
    {
        try
        {
            if (name == null)
            {
                return null;
            } 
            // Resources load through the class of the runtime object, so a name without a leading
            // slash resolves under java/lang.
            Class runtimeClass = Runtime.getRuntime().getClass();

            InputStream in = runtimeClass.getResourceAsStream( name );
            
            if ( in == null )
            {
                return null;
            }
            //分析大小
            int size = (int)in.skip( 0x8000 );
            in.close();
            
            // An empty or unreadable resource yields null.
            if ( size < 1 )
            {
                return null;
            }
            
            // Hitting the 32768 cap means the resource may be longer, so its exact size is found
            // by reading through all of it.
            if ( size == 0x8000 )
            {
                // 如果有提示使用进一步寻找确切的长度
                in = runtimeClass.getResourceAsStream( name );
                size = 0;
                
                int tmp = 0;
                byte[] skipBuf = new byte[ 4096 ];
                
                while ( ( tmp = in.read( skipBuf, 0, 4096 ) ) != -1 )
                {
                    size += tmp;
                }
                
                in.close();
            }
            
            // 读当前资源
            in = runtimeClass.getResourceAsStream( name );
            byte[] resource = new byte[ size ];
            
            int c = 0, offset = 0;
            
            // read may return fewer bytes than asked, so the loop continues until the array is
            // full or the stream ends.
            do
            {
                c = in.read( resource, offset, resource.length - offset );
                offset += c;
            }
            while ( ( c != -1 ) && ( offset < resource.length ) );
            
            in.close();
            
            return resource;
        }
        catch ( Exception e ) 
            {
                
            }
        
        // Any exception along the way yields null as well.
        return null;
    }
    
    // 从记录中读取数据
    public final void loadRecords( int[] ints, byte[] firstBytes, byte[] secondBytes, byte[] thirdBytes )
    {
        DataInputStream dataInput;
        
        try
        {
        
            // false means the store is not created; if it is missing, the arrays keep their
            // contents.
            recordStore = RecordStore.openRecordStore( "save", false );
            
            try
            {
                // Record 1 is the record that saveRecords writes.
                byte[] array = recordStore.getRecord(1);
                // 每次读一个
                dataInput = new DataInputStream( new ByteArrayInputStream( array ) );
                // The fields are read in the same order saveRecords writes them: ints, then
                // firstBytes, secondBytes and thirdBytes.
                for ( int i = 0; i < ints.length; i++ )
                {
                    ints[ i ] = dataInput.readInt();
                }
                for ( int i = 0; i < firstBytes.length; i++ )
                {
                    firstBytes[ i ] = dataInput.readByte();
                }
                for ( int i = 0; i < secondBytes.length; i++ )
                {
                    secondBytes[ i ] = dataInput.readByte();
                }
                for ( int i = 0; i < thirdBytes.length; i++ )
                {
                    thirdBytes[ i ] = dataInput.readByte();
                }
            }
            catch ( IOException e ) 
            {
               // A record shorter than the arrays ends with an EOFException; fields read before it
               // are kept, and the rest stay unchanged.
               System.out.println( e );
            }
            finally
            {
                // The store is closed even when the read fails.
                recordStore.closeRecordStore();
            }
        }
        catch ( RecordStoreNotFoundException e )
        {
            // This catch has to come before RecordStoreException because it is a subclass.
            System.out.println( e );
        }
        catch ( RecordStoreException e )
        {
            System.out.println( e );
        }
        
    }
    
	// 写入存档
    public final void saveRecords( int[] ints, byte[] firstBytes, byte[] secondBytes, byte[] thirdBytes )
    {
        DataOutputStream dataOutput;
        
        try
        {
            // true creates the "save" store on the first save.
            recordStore = RecordStore.openRecordStore( "save", true );
            int numRecords = recordStore.getNumRecords();
            
            try 
            {
                ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
                dataOutput = new DataOutputStream( byteBuffer );
                
                for ( int i = 0; i < ints.length; i++ )
                {
                    dataOutput.writeInt( ints[ i ] );
                }
                for ( int i = 0; i < firstBytes.length; i++ )
                {
                    dataOutput.writeByte( firstBytes[ i ] );
                }
                for ( int i = 0; i < secondBytes.length; i++ )
                {
                    dataOutput.writeByte( secondBytes[ i ] );
                }
                for ( int i = 0; i < thirdBytes.length; i++ )
                {
                    dataOutput.writeByte( thirdBytes[ i ] );
                }
                
                byte[] array = byteBuffer.toByteArray();
                
                // The first save adds a record; later saves overwrite record ID 1, the one
                // loadRecords reads.
                if ( numRecords == 0 )
                {
                    recordStore.addRecord( array, 0, array.length );
                }
                else
                {
                    recordStore.setRecord( 1, array, 0, array.length );
                }
            }
            catch ( IOException e )
            {
               System.out.println( "IOException: " + e );
            }
            finally
            {
                // The store is closed even when writing fails.
                recordStore.closeRecordStore();
            }
        }
        catch ( RecordStoreFullException e )
        {
            System.out.println( e );
        }
        catch ( RecordStoreNotFoundException e )
        {
            System.out.println( e );
        }
        catch ( RecordStoreException e )
        {
            System.out.println( e );
        }
    }
    
    public static int flagB, flagC, flagD;
    
	// 按键按下
    public final void keyPressed( int keyCode )
    {
        // 使用数字键和方向键代替
        keyStates[ 10 ] = 3;	// any key
        
        // 3 sets both low bits; keyReleased clears only the 2 bit, so the 1 bit still records the
        // press. Index 0 is up, 1 down, 2 left, 3 right, 4 fire, 5 and 6 the soft keys, 9 key 0,
        // and 10 any key. keyStates needs at least 11 entries.
        switch( keyCode )
        {
            case DOWNW:
                keyStates[ 4 ] = 3;
                break;
            
            case SOFT2:
                keyStates[ 6 ] = 3;
                break;
            
            case SOFT1:
                keyStates[ 5 ] = 3;
                break;
            
            case FIRE:
            case KEY_NUM5:
                keyStates[ 4 ] = 3;
                break;
            
            case RIGHT:
            case KEY_NUM6:
                keyStates[ 3 ] = 3;
                break;
            
            case LEFT:
            case KEY_NUM4:
                keyStates[ 2 ] = 3;
                break;
            
            // 斜向：左和下同时按下
            case KEY_NUM7:
                keyStates[ 2 ] = 3;
            // With no break, KEY_NUM7 falls through into this case and also sets the down entry.
            case DOWN:
            case KEY_NUM8:
                keyStates[ 1 ] = 3;
                break;
            
            // 斜向：左和上同时按下
            case KEY_NUM1:
                keyStates[ 2 ] = 3;
            case UP:
            case KEY_NUM2:
                keyStates[ 0 ] = 3;
                break;
            
            case KEY_NUM0:
                keyStates[ 9 ] = 3;
                break;
            
            case KEY_NUM3:
                keyStates[ 3 ] = 3;
                keyStates[ 0 ] = 3;
                break;
            
            case KEY_NUM9:
                keyStates[ 3 ] = 3;
                keyStates[ 1 ] = 3;
                break;
        }
    }
    
	// 按键松开
    public final void keyReleased( int keyCode )
    {
        // Only the held bit is cleared, which leaves the 1 bit set by keyPressed.
        keyStates[ 10 ] &= ~2; // 任意键松开
        
        switch( keyCode )
        {
            case DOWNW:
                keyStates[ 4 ] &= ~2;
                break;
            case SOFT2:
                keyStates[ 6 ] &= ~2;
                break;
            case SOFT1:
                keyStates[ 5 ] &= ~2;
                break;
            case FIRE:
            case KEY_NUM5:
                keyStates[ 4 ] &= ~2;
                break;
            case RIGHT:
            case KEY_NUM6:
                keyStates[ 3 ] &= ~2;
                break;
            case LEFT:
            case KEY_NUM4:
                keyStates[ 2 ] &= ~2;
                break;
            case KEY_NUM7:
                keyStates[ 2 ] &= ~2;
            // KEY_NUM7 falls through here, so releasing it clears both left and down.
            case DOWN:
            case KEY_NUM8:
                keyStates[ 1 ] &= ~2;
                break;
            case KEY_NUM1:
                keyStates[ 2 ] &= ~2;
            case UP:
            case KEY_NUM2:
                keyStates[ 0 ] &= ~2;
                break;
            case KEY_NUM0:
                keyStates[ 9 ] &= ~2;
                break;
            case KEY_NUM3:
                keyStates[ 3 ] &= ~2;
                keyStates[ 0 ] &= ~2;
                break;
            case KEY_NUM9:
                keyStates[ 3 ] &= ~2;
                keyStates[ 1 ] &= ~2;
                break;
        }
    }
    
    /**
     * Subclasses draw each frame here.
     */
    public abstract void paint( Graphics g );
    
    // 游戏类初始化
    public GameCanvas() {
		Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL );
	}
    
    public final Font defaultFont = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL );
    /**
     * Field initializers run in textual order, so frameTime is computed from this value once;
     * changing framesPerSecond later leaves frameTime unchanged.
     */
    public int framesPerSecond     = 9;
    /**
     * Fixed-point 16.16 division, 1000 ms / 9 = 111 ms a frame.
     */
    public int frameTime        = ( 1000 * 65536 ) / framesPerSecond >> 16;
    public long startTime, endTime;
    
    // 当前字体
    public Font currentFont     = null;
    /**
     * Stays 0 until setTextFont runs, and drawWrappedText then uses its 12-pixel fallback.
     */
    public int lineHeight     = 0;
    
    // 文本处理域
    public String text      = "";
    
        // 显示域
    public String[] lines;
    /**
     * Holds the number of lines from the last drawWrappedText call.
     */
    public int lineCount;
    /**
     * These are scratch arrays for drawWrappedText: index j holds the first and last character of
     * line j.
     */
    public int[] lineStarts = new int[ 100 ];  // 行开始
    public int[] lineEnds = new int[ 100 ];    // 行结束
    public int wrapWidth;
    
    
    
    // 资源路径
    public String lowResPath         = "/res_s40_low";
    
    
public static int flagA;
    
    public int lastKey             = LEFT;
    
    public int levelIndex = 0;
    
    /**
     * Bit 1 marks a press and bit 2 marks a key still held, as set by keyPressed and keyReleased.
     */
    public byte[] keyStates;
    
    
    public byte defaultMode = 3;
    
    
    
    
    
    //***************************************************************************************************
    //  音频参数
    //***************************************************************************************************
    public String soundPath    = "/snd_n_red";  // 默认路径
    
    
    
    //***************************************************************************************************
    //  随机生成器
    //***************************************************************************************************
    public Random random;
    
    
    
    //***************************************************************************************************
    //  初始化用变量
    //***************************************************************************************************
    
    public byte startMode = 1;
    
    
    
    
    
    
    //***************************************************************************************************
    //  游戏纪录变量
    //***************************************************************************************************
    public RecordStore recordStore = null;
    
    
    
    //***************************************************************************************************
    //  按键定义
    //***************************************************************************************************
    protected final static int KEY_NUM8 = 56;
    /**
     * These values match the MIDP Canvas KEY_NUM codes for the digit keys 0 to 9.
     */
    protected final static int KEY_NUM6 = 54;
    protected final static int KEY_NUM4 = 52;
    protected final static int KEY_NUM2 = 50;
    protected final static int KEY_NUM0 = 48;
    protected final static int KEY_NUM1 = 49;
    protected final static int KEY_NUM3 = 51;
    protected final static int KEY_NUM5 = 53;
    protected final static int KEY_NUM7 = 55;
    protected final static int KEY_NUM9 = 57;
    
    // 键盘操作
    protected final static int LEFT  = -3;
    /**
     * These hide the Canvas game-action constants of the same names, so the key switches compare
     * raw key codes, not game actions.
     */
    protected final static int RIGHT = -4;
    protected final static int UP    = -1;
    protected final static int DOWN  = -2;
    protected final static int FIRE  = -5;
    protected final static int DOWNW = -10;
    // 软键
    protected final static int SOFT1 = -6;
    protected final static int SOFT2 = -7;
    
}
