/*
 * Runs a small chess game on a MIDP canvas: its own thread (run) draws a perspective view of an
 * 8x8 board with piece letters into a 128x128 off-screen image, then copies it to the screen
 * centred by paint. Key events only set and clear flags in two boolean arrays, which the loop and
 * the modal dialogs poll and clear; canDraw gates every drawing helper, and throttleFrame paces
 * the loop against a target frame length. Black's moves come from a Searcher, which reports
 * progress back through thinking. Record stores keyed by productId hold a generated application
 * code and a registration marker. initScreen must run before any drawing or font call, and
 * registerProduct before loadAppCode or checkRegistration.
 */
package lanrator;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

class ChessCanvas extends Canvas implements Runnable, SearchListener
{
    public Random random2;
    int lastIndex;
    char lastChar;
    /**
     * Overwritten with fixed values on every projectPoint call, so setting them elsewhere has no
     * lasting effect on the projection.
     */
    public int cameraX,cameraY,cameraZ;  
    public int screenWidth,screenHeight;  
    /**
     * The 128x128 back buffer that every drawing helper writes through graphics; paint copies it
     * to the screen at originX, originY.
     */
    public Image offscreen; 
    int state;  
    public int mode;
    public Graphics graphics;
    public int originX,originY; 
    /**
     * Set by initScreen to cover the whole back buffer.
     */
    public int viewTop,viewBottom,
        viewLeft,viewRight;
    public int scaleY,depthScale;

    public int scaleX, bufferWidth, bufferHeight;
    public int viewWidth, viewHeight;
    public boolean needsClear;
    /**
     * Flags for negative key codes, indexed by the negated code, so code -5 lives in slot 5; a
     * code of -100 or below falls outside the array.
     */
    private boolean[] specialKeyHeld;
    /**
     * Flags for non-negative key codes 0 to 99, set by keyPressed and cleared by keyReleased or
     * the clear helpers.
     */
    private boolean[] keyHeld;
    static final int IMAGE_SLOTS = 100;
    static final int KEY_SLOTS = 100;
    /**
     * Image slots filled by loadBob; an empty slot stays null, and the size getters then report 0.
     */
    public Image[] bobImages=new Image[IMAGE_SLOTS];
    public boolean screenReady;
    /**
     * frameDebt is the running sum of target minus actual frame length in milliseconds, positive
     * when the loop is ahead of schedule.
     */
    public long frameDebt,frameStart;
    public int viewDistance;
    int[] dirXTable,dirYTable;
    int counter = 0;
    static Class cachedClass = null;
    boolean busy;
    public boolean fullVersion;
    /**
     * When true, drawText draws nothing, shadow included.
     */
    public boolean textHidden;
    /**
     * Used as the suffix of both record store names, "PR"+productId and "PAC"+productId, and as
     * the id part of the generated application code.
     */
    public String productId;
    DataInputStream dataInput;
    InputStream auxInput;
    int auxPos;
    int[][] grid;
    int frameCount;

    /**
     * Only allocates state; graphics, offscreen and textFont stay null until initScreen, so no
     * drawing or text measuring may happen before it.
     */
    public ChessCanvas() 
    {
        needsClear=true;
        productId="000";
        fullVersion=true;
        ready=false;
        firstRun=true;
        state=0;
        mode=0;
        screenReady=false;
        keyHeld=new boolean[KEY_SLOTS];
        specialKeyHeld=new boolean[KEY_SLOTS];
        random=new Random();
        random2=new Random();
        projected=new int[2];
        // 361 entries so that angles 0 through 360 inclusive can be looked up without wrapping.
        dirXTable=new int[361];
        dirYTable=new int[361];
        typedText="";
        ownerClass=this.getClass();
    }

    public int absolute(int x)
    {   
        return Math.abs(x);
    } 

    InputStream input;
    int streamPos;
    public boolean eof;
    /**
     * readPos counts bytes handed out since openResource, bufferLimit counts bytes loaded so far,
     * and bufferOffset counts buffer capacity loaded so far; readByte uses all three to index
     * readBuffer.
     */
    int bufferOffset, readPos, bufferLimit; //current position within file
    byte[] readBuffer;
    public int gridSize,gridOffset;

    String typedText;
    boolean firstRun;
    Class ownerClass;

    /**
     * While false, keyReleased leaves flags set, so a key stays held until code clears it.
     */
    public boolean keysEnabled=true;

    /**
     * Clears only the first held flag it finds, plain codes before special ones, so with two keys
     * held a second call returns true again.
     */
    public boolean consumeKeyPress()
    {
        for (int key=0;key<keyHeld.length;key++)
        {
            if (keyHeld[key])
            {
                keyHeld[key]=false;
                return true; //return early
            }
        }
        for (int key=0;key<specialKeyHeld.length;key++)
        {
            if (specialKeyHeld[key])
            {
                specialKeyHeld[key]=false;
                return true; //return early
            }
        }
        return false; //false by default
    }

    /**
     * A held special key is reported by its positive slot, the same value as a plain key with that
     * number; 0 is returned both for key 0 and for no key held.
     */
    public int pressedKeyIndex()
    {
        for (int key=0;key<keyHeld.length;key++)
        {
            if (keyHeld[key])
            {
                return key;
            }
        }
        for (int key=0;key<specialKeyHeld.length;key++)
        {
            if (specialKeyHeld[key])
            {
                return key;
            }
        }
        return 0;
    }

    /**
     * Stores the string's bytes in the platform default encoding as a new record; addRecord
     * failures propagate to the caller.
     */
    private void saveRecord(String rec_txt, RecordStore localStore)throws Exception
    {
        byte[] output=new byte[rec_txt.length()];
        byte[] arg0=rec_txt.getBytes();
        localStore.addRecord(arg0, 0, arg0.length);
    }
    
    /**
     * Returns 0 and logs when the slot holds no image, so callers cannot tell an empty slot from a
     * zero-height image.
     */
    public short getBobHeight(int bob)
    {
        if (bobImages[bob] != null)
        {
            return (short) (bobImages[bob].getHeight());
        }
        else
        {
           System.out.println("Bob ["+bob+"] not avail");
           return 0; 
        }
    }
    
    public short getBobWidth(int bob)
    {
        if (bobImages[bob] != null)
        {
            return (short) (bobImages[bob].getWidth());
        }
        else
        {
           System.out.println("Bob ["+bob+"] not avail");
           return 0;
        }
    }

    /**
     * Maps codes 0 to 0x27 onto a 40-character set: 0-7 become '2'-'9', 8-15 become 'A'-'H',
     * 0x10-0x14 become 'J'-'N', 0x15-0x1F become 'P'-'Z', then single cases follow; for example
     * 0x08 gives 0x08+0x41-0x08 = 'A'.
     */
    private char byteToCode(byte bytecode)
    {
        if (bytecode<8)
        {
            return (char)(bytecode+0x32-0x00);
        }
        else if (bytecode>=0x08 && bytecode<=0x0F)
        {
            return (char)(bytecode+0x41-0x08);
        }
        else if (bytecode>=0x10 && bytecode<=0x14)
        {
           return (char)(bytecode+0x4A-0x10);
        }
        else if (bytecode>=0x15 && bytecode<=0x1F)
        {
           return (char)(bytecode+0x50-0x15);
        }
        else if (bytecode==0x20)
        {
           return 'O';
        }
        else if (bytecode==0x21)
        {
           return 'I';
        }
        else if (bytecode==0x22)
        {
           return '0';
        }
        else if (bytecode==0x23)
        {
           return '1';
        }
        else if (bytecode==0x24)
        {
           return ' ';
        }
        else if (bytecode==0x25)
        {
           return '.';
        }
        else if (bytecode==0x26)
        {
           return '#';
        }
        else if (bytecode==0x27)
        {
           return '*';
        }
        else
        {
           System.out.println("Conversion error: wrong bytecode");
           return '?';
        }
    }

    /**
     * Inverse of byteToCode, so 'A' gives 0x41-0x41+0x08 = 8; an unknown character logs and
     * returns 0, the same code as '2'.
     */
    private byte codeToByte(char Code)
    {
        byte quickCode=(byte)Code;
        if (quickCode>=0x32 && quickCode<=0x39)
        {
            return (byte)(quickCode-0x32+0x00);
        }
        else if (quickCode>=0x41 && quickCode<=0x48)
        {
            return (byte)(quickCode-0x41+0x08);
        }
        else if (quickCode>=0x4A && quickCode<=0x4E)
        {
            return (byte)(quickCode-0x4A+0x10);
        }
        else if (quickCode>=0x50 && quickCode<=0x5A)
        {
            return (byte)(quickCode-0x50+0x15);
        }
        else if (Code=='O')
        {
            return 0x20;
        }
        else if (Code=='I')
        {
            return 0x21;
        }
        else if (Code=='0')
        {
            return 0x22;
        }
        else if (Code=='1')
        {
            return 0x23;
        }
        else if (Code==' ')
        {
            return 0x24;
        }
        else if (Code=='.')
        {
            return 0x25;
        }
        else if (Code=='#')
        {
            return 0x26;
        }
        else if (Code=='*')
        {
            return 0x27;
        }
        else
        {
            System.out.println("Conversion error: '"+Code+"' is a wrong char");
            return 0;
        }
    }

    /**
     * Returns 0 to 9 for '0' to '9' and -1 for anything else, and callers add that -1 into their
     * sums unchanged.
     */
    private byte digitValue(char charDigit)
    {
        byte quickCode=(byte)charDigit;
        if (quickCode>=0x30 && quickCode<=0x39)
        {
            return (byte)(quickCode-0x30+0x00);
        }
        else
        {
            System.out.println("Conversion error: '"+charDigit+"' is a wrong char");
            return -1;
        }
    }

    boolean ready;

    /**
     * Paints the whole back buffer black after resetting the clip, so an earlier clip cannot leave
     * old pixels behind.
     */
    public void clearScreen()
    {
        if (!canDraw)
        {
            return;
        }
        graphics.setClip(0,0,bufferWidth,bufferHeight);

        graphics.setColor(0,0,0);
        graphics.fillRect(0,0,bufferWidth,bufferHeight);
    }

    /**
     * Resetting eof here lets the next openResource and read loop start cleanly.
     */
    public void closeInput()
    {
        try
        {
            input.close();
            eof=false;
        } catch (IOException ex) {System.out.println("Can't close file");}
    }

    /**
     * Builds an 8-digit code from a 12-character box code and an application code of at least 7
     * characters; shorter input yields the literal "NULL", which a typed code made only of digits
     * can never equal.
     */
    private String computeRegCode(String boxCode, String appCode)
    {
        byte[] boxC;
        byte[] appC;
        byte[] resultInt = new byte[16];
        String keyString = "2754318209768193";
        byte[] keyInt = new byte[16];
        int idx;
        if ((boxCode.length() < 12) || (appCode.length() < 7))
        {
           return "NULL";
        }
        else
        {
            boxC = (boxCode.toUpperCase()).getBytes();
            appC = (appCode).getBytes();
            keyInt = keyString.getBytes();
            // Interleaves three box digits with one application digit per group, taking
            // application characters 3 to 6, which generateAppCode fills with its three random
            // digits and its checksum.
            for (idx=0;idx<4;idx++)
            {
                resultInt[idx*4]=digitValue((char)boxC[idx*3]);
                resultInt[idx*4+1]=digitValue((char)boxC[idx*3+1]);
                resultInt[idx*4+2]=digitValue((char)boxC[idx*3+2]);
                resultInt[idx*4+3]=digitValue((char)appC[idx+3]);
            }
            //add key
            for (idx=0;idx<16;idx++)
            {
               resultInt[idx] = ((byte)((resultInt[idx] + digitValue((char)keyInt[idx])) % 10));
            }
            String result="";
            // Folds 16 digits into 8 by summing neighbours mod 10; slots holding 7 and 5, for
            // example, give (7+5)%10 = 2 and append '2'.
            for (idx=0;idx<8;idx++)
            {
               result=result+digitChar((byte)((resultInt[idx*2]+resultInt[idx*2+1])%10));
            }
            return result;
        }
    }

    /**
     * No range check: angle must be 0 to 360.
     */
    public int getDirX(int angle)
    {
        return dirXTable[angle];
    }
    
    /**
     * Accepts the first of codes -5, 5, 32 or 13 that is held and clears it; for the star key it
     * instead spins in drainKey until the key is released.
     */
    private boolean consumeNavigationKey()
    {
        if (isKeyHeld(-5))
        {
            clearKey(-5);
            return true;
        }
        if (isKeyHeld(5))
        {
            clearKey(5);
            return true;
        }
        if (isKeyHeld(32))
        {
            clearKey(32);
            return true;
        }
        if (isKeyHeld(13))
        {
            clearKey(13);
            return true;
        }
        if (isKeyHeld(Canvas.KEY_STAR))
        {
            drainKey(Canvas.KEY_STAR);
            return true;
        }
        return false;
    }
    
    /**
     * readLineFromInput sign-extends each byte into a char, so a byte 0xFD arrives as 0xFFFD;
     * casting back to byte gives -3, which this table maps to 0xFD.
     */
    char mapSpecialChar(char letter)
    {
        byte letter_byte=(byte)letter;
        // Positive bytes, the plain ASCII range, pass through unchanged.
        if (letter_byte>0) //normal character
        {
            return letter;
        }
        else if (letter_byte==-2)
        {
            return (char)0xDE;
        }
        else if (letter_byte==-3)
        {
            return (char)0xFD;
        }
        else if (letter_byte==-4)
        {
            return (char)0xFC;
        }
        else if (letter_byte==-5)
        {
            return (char)0xFB;
        }
        else if (letter_byte==-6)
        {
            return (char)0xFA;
        }
        else if (letter_byte==-7)
        {
            return (char)0xF9;
        }
        else if (letter_byte==-10)
        {
            return (char)0xF6;
        }
        else if (letter_byte==-11)
        {
            return (char)0xF5;
        }
        else if (letter_byte==-12)
        {
            return (char)0xF4;
        }
        else if (letter_byte==-13)
        {
            return (char)0xF3;
        }
        else if (letter_byte==-14)
        {
            return (char)0xF2;
        }
        else if (letter_byte==-15)
        {
            return (char)0xF1;
        }
        else if (letter_byte==-16)
        {
            return (char)0xF2;
        }
        else if (letter_byte==-17)
        {
            return (char)0xEF;
        }
        else if (letter_byte==-18)
        {
            return (char)0xEE;
        }
        else if (letter_byte==-19)
        {
            return (char)0xED;
        }
        else if (letter_byte==-20)
        {
            return (char)0xEC;
        }
        else if (letter_byte==-21)
        {
            return (char)0xEB;
        }
        else if (letter_byte==-22)
        {
            return (char)0xEA;
        }
        else if (letter_byte==-23)
        {
            return (char)0xE9;
        }
        else if (letter_byte==-24)
        {
            return (char)0xE8;
        }
        else if (letter_byte==-25)
        {
            return (char)0xE7;
        }
        else if (letter_byte==-26)
        {
            return (char)0xE6;
        }
        else if (letter_byte==-27)
        {
            return (char)0xE5;
        }
        else if (letter_byte==-28)
        {
            return (char)0xE4;
        }
        else if (letter_byte==-29)
        {
            return (char)0xE3;
        }
        else if (letter_byte==-30)
        {
            return (char)0xE2;
        }
        else if (letter_byte==-31)
        {
            return (char)0xE1;
        }
        else if (letter_byte==-32)
        {
            return (char)0xE0;
        }
        else if (letter_byte==-33)
        {
            return (char)0xDF;
        }
        // Values not listed, including 0, -1, -8, -9 and anything below -33, are returned as
        // given, sign extension included.
        return letter;
    }
    
    /**
     * Applies mapSpecialChar to each character, building a new string one concatenation at a time.
     */
    String mapSpecialChars(String s)
    {
        String ret="";
        for (int i=0; i<=s.length()-1; i++ )
        {
            ret = ret + mapSpecialChar(s.charAt(i));
        }
        return ret;
    }

    /**
     * Busy-waits, yielding, until keyReleased clears the flag on the event thread; while
     * keysEnabled is false that never happens and the loop does not end.
     */
    public void drainKey(int key)
    {
        while (isKeyHeld(key)==true)
        {
            Thread.yield(); //lets the key thread's release be seen
        }
        return;
    }

    /**
     * Spins on every code from -99 to 99 in turn until all are released, with no yield.
     */
    public void drainAllKeys()
    {
        for(int i = -specialKeyHeld.length+1; i< keyHeld.length; i++)
        {
            while (isKeyHeld(i))
            {}
        }
        return;
    }

   /**
    * Non-short-circuit | evaluates every lookup; each direction helper accepts three negative and
    * three positive codes.
    */
   public boolean isDownHeld()
   {
        return (  isKeyHeld(-2) | isKeyHeld(-11) | isKeyHeld(-60)
                | isKeyHeld(2) | isKeyHeld(11) | isKeyHeld(60));
   }

   public boolean isLeftHeld()
   {
        return (  isKeyHeld(-3) | isKeyHeld(-12) | isKeyHeld(-61)
                | isKeyHeld(3) | isKeyHeld(12) | isKeyHeld(61));
   }
   
   public boolean isRightHeld()
   {
        return (  isKeyHeld(-4) | isKeyHeld(-13) | isKeyHeld(-62)
                | isKeyHeld(4) | isKeyHeld(13) | isKeyHeld(62));
   }

   /**
    * Code 13 is also a right code; readGameKeys checks right first and clearRightKeys clears 13,
    * so a press of 13 moves the cursor rather than firing.
    */
   public boolean isFireHeld()
   {
        return (  isKeyHeld(-6) | isKeyHeld(-5) | isKeyHeld(13) 

                | isKeyHeld(32)|isKeyHeld(-32));
   }
   
   public boolean isUpHeld()
   {
        return (  isKeyHeld(-1) | isKeyHeld(-10) | isKeyHeld(-59)
                | isKeyHeld(1) | isKeyHeld(10) | isKeyHeld(59));
   }

    /**
     * textAlign picks the anchor: 1 left, 0 centred, -1 right; any other value leaves anchor 0,
     * which MIDP treats as TOP|LEFT.
     */
    public void drawText(int drawShadow,int centreX,int topY,String message,int textAlign)
    {
        if (!canDraw)
        {
            return;
        }
        // drawShadow 1 first draws the text in black one pixel down and right, then in white at
        // the given point.
        int anchor=0;
        
        if (!textHidden)
        {
            if (textAlign==1)
            {
                anchor=Graphics.TOP | Graphics.LEFT;
            }
    
            if (textAlign==0)
            {
                anchor=Graphics.TOP | Graphics.HCENTER;
            }
    
            if (textAlign==-1)
            {
                anchor=Graphics.TOP | Graphics.RIGHT;
            }
    
            if (drawShadow==1)
            {
             graphics.setColor(0);
             graphics.drawString(message, centreX+1,topY+1, anchor);
            }
    
            graphics.setColor(255,255,255);
            graphics.drawString(message,centreX,topY, anchor);
        }
    }

    /**
     * Produces the id followed by three random digits and a checksum digit; for id "000" and
     * random digits 4, 7, 2 the sum is 13 plus the id digits, 0, so the result is "0004723".
     */
    private String generateAppCode(String appID)
    {
        String artCode = "";
        String wholeCode="";
        if (appID.length()!=3)
        {
            System.out.println("GenerateAppCode Error: invalid application id!!!");
        }
        wholeCode=appID;
        byte artValue,rnd_i;
        int checksumValue=0;
        // scaleRandomLocal(10) yields digits in 0 to 9 for almost every random draw.
        for (rnd_i=0;rnd_i<3;rnd_i++)
        {
            artValue=(byte)(scaleRandomLocal(10));
            checksumValue=checksumValue+artValue;
            artCode=artCode+digitChar(artValue);
        }
        wholeCode=wholeCode+artCode;
        char[] idSliced=new char[appID.length()];
        char[] idChar = appID.toCharArray();
        for(rnd_i=0;rnd_i<idChar.length;rnd_i++)
        {
            checksumValue=checksumValue+digitValue(idChar[rnd_i]);
        }
        // The checksum covers both the random digits and the id digits, each id digit read through
        // digitValue.
        byte checksum=(byte)(checksumValue%10);
        return wholeCode+digitChar(checksum);
    }

    /**
     * Blocks in the digit-entry form of inputDialog until a confirm key is pressed.
     */
    private String promptForCode(String question)
    {
        return inputDialog(question, "", true);
    }

    /**
     * Returns the fieldIndex-th field, counted from 1, of a '#'-separated string; -1 returns the
     * whole text. For "A#BC#D", field 2 is "BC" and field 3 is "D".
     */
    String extractField(String text,int fieldIndex)
    {
        int pos=0,beginField=0,endField=0;
        if (fieldIndex==-1)
        {
            return text;
        }

        for(pos=0;pos<text.length();pos++)
        {
            // The last character also closes a field, so the final field needs no trailing '#'.
            if ((text.charAt(pos)=='#')|(pos==text.length()-1)==true)
            {
                endField++;
                if (fieldIndex==endField)
                {
                    if(pos==text.length()-1)
                    {
                        return text.substring(beginField,pos+1);
                    }
                    else
                    {
                        return text.substring(beginField,pos);
                    }
                }
                // The next field starts after the separator.
                beginField=pos+1;
            }
        }
        // Reached for field 0, a field past the last one, or empty text.
        return "";
    }

    /**
     * Must run first: it creates the back buffer and its Graphics and sets textFont, which the
     * drawing and text-width helpers all use.
     */
    public void initScreen()
    {
        bufferWidth=128;
        bufferHeight=128;

        screenWidth=getWidth();
        screenHeight=getHeight();
        // Centres the buffer on the screen; a 176-pixel-wide display gives (176-128)>>1 = 24.
        originX=(screenWidth-bufferWidth)>>1;
        originY=(screenHeight-bufferHeight)>>1;
        viewLeft=0;
        viewRight=bufferWidth;
        viewTop=0;
        viewBottom=bufferHeight;
        System.out.println("MaxS:"+screenWidth+","+screenHeight);
        System.out.println("Corners:"+originX+","+originY);
        System.out.println(""+viewLeft+","+viewTop+","+viewRight+","+viewBottom);
        offscreen = Image.createImage(bufferWidth,bufferHeight);
        graphics = offscreen.getGraphics();

        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, 0, Font.SIZE_SMALL));
        // Sets textFont as well as the buffer font, so getTextWidth and getFontHeight work after
        // this point.
        setFont(Font.FACE_PROPORTIONAL, 0, Font.SIZE_SMALL);
        random.setSeed(System.currentTimeMillis());
    }

    /**
     * Reads the text resource line by line, wraps each line to the given pixel width and stores
     * the pieces in currentLine from index directLine on. When the index of a line's last piece
     * equals foundLine it returns that piece's field; otherwise it reads to the end and returns
     * "". lastIndex is left holding the next free index, so with foundLine -1 it is the count of
     * stored pieces. currentLine must be large enough for all of them.
     */
    String readWrappedLine(String filename, int foundLine,
                                  int fieldPos, String[] currentLine,
                                  int directLine, int bufferWidth)
    {
        int lineStart=0, lineEnd=0;
        String returnLine="";
        lineStart=directLine;
        openResource(filename);

        String unfoldedLine="";
        String remainder="";

        // A final line with no CR sets eof while being read and is not stored.
        while (eof==false)
        {
            unfoldedLine=readLineFromInput();
            if (eof==false)
            {
                unfoldedLine=mapSpecialChars(unfoldedLine);
                remainder=unfoldedLine;
                // Splits off prefixes from wrapLine until the rest fits; the parameter bufferWidth
                // here hides the field of the same name.
                while(getTextWidth(remainder)>bufferWidth)
                {
                    currentLine[lineStart]=wrapLine(remainder,bufferWidth);
                    remainder=remainder.substring(currentLine[lineStart].length(),remainder.length());
                    lineStart++;
                }
                currentLine[lineStart]=remainder;

                // Only the last piece of a wrapped source line is compared with foundLine.
                if (foundLine==lineStart)
                {
                    closeInput();
                    lastIndex = lineStart; //save current line
                    return(extractField(currentLine[lineStart],fieldPos));
                }
                else
                {
                    lineStart++;
                }
            }
        }
        closeInput();
        // Reached only at end of file, so lastIndex is the total number of pieces stored.
        lastIndex = lineStart; //save current line
        return returnLine;
    }

    /**
     * Also sets canDraw, so drawing resumes at the start of every frame whatever throttleFrame
     * chose.
     */
    public void markFrameStart()
    {
        frameStart=System.currentTimeMillis();
        canDraw=true;
    }

    /**
     * Positive codes read keyHeld directly and negative codes read the negated slot; codes of
     * magnitude 100 or more fall outside the arrays.
     */
    public boolean isKeyHeld(int key)
    {
        if(key>=0)
        {
           return keyHeld[key];
        }
        else
        {
           return specialKeyHeld[-key];
        }

    }

    /**
     * Collects characters up to a CR (0x0D), then drops the byte after it, so lines are taken as
     * CR LF terminated.
     */
    public String readLineFromInput()
    {
        char tempChar=0;
        int tempInt=0;
        String concatLine="";

        while ((tempChar!=0x0D)&&(tempInt!=65535))
        {
            tempInt=readByte();
            if (tempInt==65535)
            {
                eof=true;
            }

            // readByte returns signed bytes, so bytes of 0x80 and above become chars from 0xFF80
            // up; mapSpecialChar turns them back.
            tempChar=(char)(byte)(tempInt);
            if ((tempChar!=0x0D) && (tempInt!=65535))
            {
                concatLine=concatLine+tempChar;
            }
        }
        // Consumes the LF that follows the CR so it does not start the next line.
        readByte(); // the byte after the CR
        return concatLine;
    }

    /**
     * Tries the lower-cased name as given, then with .gif, .png and .jpg appended, keeping the
     * first image that loads; if all four fail the slot is left as it was.
     */
    public void loadBob(int bobIndex, String filename)
    {
         try
        {
            bobImages[bobIndex]=Image.createImage((filename.toLowerCase()));
            System.out.println(filename.toLowerCase()+"...OK");
        } catch (IOException ioex)  {
            try
            {
                bobImages[bobIndex]=Image.createImage((filename.toLowerCase()+".gif"));
                System.out.println(filename.toLowerCase()+".gif...OK");
            } catch (IOException ioex2)  {
                try
                {
                    bobImages[bobIndex]=Image.createImage((filename.toLowerCase()+".png"));
                    System.out.println(filename.toLowerCase()+".png...OK");
                } catch (IOException ioex3) {
                    try
                    {
                        bobImages[bobIndex]=Image.createImage((filename.toLowerCase()+".jpg"));
                        System.out.println(filename.toLowerCase()+".jpg...OK");
                    } catch (IOException ioex4) {
                        System.out.println("LoadBob Failed: "+filename.toLowerCase());
                    }
                }
            }
        }
    }

    Random random;
    /**
     * Gives a non-negative remainder for a positive divisor; modulo(-30,360) computes -30 - 0*360
     * = -30, then adds 360 to give 330.
     */
    public long modulo(long valueM, long divM)
    {
        long moduloRet=valueM-(((int)(valueM/divM))*divM);
        if (moduloRet<0)
        {
            moduloRet+=divM;
        }
        return moduloRet;
    }

    /**
     * Scales the magnitude of a random int to 0..scaleFactor; with scaleFactor 10 and a draw of
     * 1073741823 the result is 10*1073741823/2147483647 = 4.
     */
    public long scaleRandom(long scaleFactor)
    {
        final long dualMaxInt=2147483647L;
        long randomValue=random.nextInt();
        if (randomValue<0)
        {
            randomValue=-randomValue;
        }
        return (scaleFactor * randomValue)/dualMaxInt;
    }

    /**
     * Values 0 to 9 become '0' to '9'; above 9 logs and returns '?', while negative values are not
     * rejected.
     */
    private char digitChar(byte value)
    {
        if (value<=9)
        {
            return (char)(value+0x30);
        }
        else
        {
           System.out.println("Conversion error: wrong bytecode");
           return '?';
        }
    }

    /**
     * Returns -1 when the store cannot be queried, so callers that test for 0 do not take an error
     * for an empty store.
     */
    private int getRecordCount(RecordStore registered_rs)
    {
        int unlock=-1; //-1=RMS access error

        try
        {
            unlock=registered_rs.getNumRecords();
        }

        catch (Exception appCodeException)
        {
             System.out.println("RMS error: Cannot check number of records");
        }
      return unlock;
    }

    /**
     * Each call starts a fresh 1 KB buffer and resets all read counters, so a resource is always
     * read from its start.
     */
    public void openResource(String filename)
    {
        readBuffer = new byte[1024];
        // Resources are looked up relative to this canvas's class.
        input = ownerClass.getResourceAsStream(filename);
        eof = false;
        readPos = 0;
        bufferLimit = 0;
        bufferOffset = 0;
    }

    /**
     * Sets productId, makes sure the "PR" store exists without writing to it, then opens or
     * creates the "PAC" store and writes a generated application code only if the store is empty,
     * so the code is made once and kept afterwards.
     */
    public void registerProduct(String ProductID)
    {
        RecordStore rs=null;
        productId=ProductID;
        System.out.println("Your product id is "+productId);
     
     //RECORD 1: Application registration
     try
     {
        // Created here so that isRegistered and saveUnlock, which open it without creating it,
        // find it.
        rs=RecordStore.openRecordStore("PR"+productId, true /* create */ );
     }
     catch (Exception initE)
     {
        System.out.println("Protection Error: Creating Program Registration RMS Data");
        return;
     }
      
     //save nothing
     try
     {
         rs.closeRecordStore();
     }
     catch (Exception initF)
     {
         System.out.println("Protection Error: Cannot close RMS data");
     }

     //RECORD 2: Application code storing
     rs=null;
     try
     {
        rs=RecordStore.openRecordStore("PAC"+productId, true /* create */ );
     }
     catch (Exception initC)
     {
        System.out.println("Protection Error: Creating AppCode RMS Data");
        return;
     }
     // A store that cannot be counted returns -1, so no code is written in that case.
     if (getRecordCount(rs)==0)
        {
           String app_code=generateAppCode(productId);
             System.out.println("AppCode created ("+app_code+")");
         try
         {
           
             saveRecord(app_code,rs);
         }
         catch (Exception initA)
         {
            System.out.println("Protection Error: Cannot write AppCode");
            return;
         }
        }
       try
         {
             rs.closeRecordStore();
         }
         catch (Exception initB)
         {
             System.out.println("Protection Error: Cannot close RMS data");
         }
    }

    /**
     * Anchored at the top-left corner; an empty slot is caught, logged and skipped.
     */
    public void drawBob(int bobIndex, int bobX,int bobY)
    {
        if (!canDraw)
        {
            return;
        }
        try
        {
            graphics.drawImage(bobImages[bobIndex], bobX, bobY, Graphics.TOP | Graphics.LEFT);
        } catch (Exception bobEx) // bobImages[bobIndex] is null
        {
            System.out.println(bobIndex+"Bob Null");
        }
    }

    /**
     * Anchored at its centre, so bobX and bobY give the image's middle point.
     */
    public void drawBobCentered(int bobIndex, int bobX,int bobY)
    {
        if (!canDraw)
        {
            return;
        }
        try
        {
            graphics.drawImage(bobImages[bobIndex], bobX, bobY, Graphics.HCENTER | Graphics.VCENTER);
        } catch (Exception bobEx) // bobImages[bobIndex] is null
        {
            System.out.println(bobIndex+"Bob Null");
        }
    }

    public void drawLine(int x1,int y1,int x2,int y2)
    {
        if (!canDraw)
        {
            return;
        }
        graphics.drawLine(x1,y1,x2,y2);
    }

    public void fillRectangle(int x,int y,int w,int h)
    {
        if (!canDraw)
        {
            return;
        }
        graphics.fillRect(x,y,w,h);
    }

    public void drawRectangle(int x,int y,int w,int h)
    {
        if (!canDraw)
        {
            return;
        }
        graphics.drawRect(x,y,w,h);
    }

    /**
     * Same scaling as scaleRandom, drawing from the same random generator.
     */
    private long scaleRandomLocal(long scaleFactor)
    {
        final long dualMaxInt=2147483647L;
        long randomValue = random.nextInt();
        if (randomValue<0)
        {
            randomValue=-randomValue;
        }
        return (scaleFactor * randomValue)/dualMaxInt;
    }

    /**
     * Returns the record with the highest id, taken as getNextRecordID()-1; each byte becomes one
     * char.
     */
    private String readLastRecord(RecordStore localStore) throws Exception {
       // Relies on the newest record id still being present.
       int nrec = localStore.getNextRecordID()-1;
       byte[] buffer = new byte[150];
       buffer=localStore.getRecord(nrec);
       String returnString="";
       for (int ree_i=0;ree_i<buffer.length;ree_i++)
       {
           returnString=returnString+(char)buffer[ree_i];
       }
       return(returnString);
    }

    /**
     * Returns the next byte as a signed value from -128 to 127, or 65535 at end of stream; the
     * buffer is refilled when readPos passes the bytes loaded so far.
     */
    public int readByte()
     {
         int currentByte=0;
         readPos++;
         if (readPos>bufferLimit)
         {
             int bytesRead=0;
             try
             {
                 // read returns -1 at end of stream; the char cast turns it into 65535, the end
                 // marker the callers test for.
                 bytesRead=(char)input.read(readBuffer);
                 if (bytesRead==65535)//EOF
                 {
                     return 65535;
                 }
             }
             catch (Exception e)
             {
                  System.out.println("Can't read");
                  return 0;
             }

             bufferLimit+=bytesRead;
             bufferOffset+=readBuffer.length;
         }
         // After the first fill, bufferOffset is 1024 and readPos 1 gives index 1-1024+1023 = 0;
         // after a second full fill, readPos 1025 with bufferOffset 2048 also gives index 0.
         return readBuffer[readPos-bufferOffset+readBuffer.length-1];
     }

    /**
     * Spins until any key flag is set and returns its code, negative for special keys; when
     * several are held the highest code in the scan wins. Flags are not cleared.
     */
    public int waitForKey()
    {
        int returnKey = 0;
        while (returnKey == 0)
        {
            for(int anyKey = -specialKeyHeld.length + 1; anyKey< keyHeld.length; anyKey++)
                if (isKeyHeld(anyKey))
                    returnKey = anyKey;
        }
        return returnKey;
    }


    /**
     * Clears four of the five negative and positive down codes; code 2 is not cleared, so while it
     * stays held isDownHeld keeps reporting it.
     */
    public void clearDownKeys()
    {
        clearKey(-2);
        clearKey(-11);
        clearKey(-60);
        clearKey(11);
        clearKey(60);
    }

    public void clearKey(int key)
    {
        if(key>=0)
        {
           keyHeld[key]=false;
        }
        else
        {
           specialKeyHeld[-key]=false;
        }
    }

    public void clearAllKeys()
    {
        for (int i=0;i<keyHeld.length;i++)
        {
            keyHeld[i]=false;
        }
   
        for (int i=0;i<specialKeyHeld.length;i++)
        {
            specialKeyHeld[i]=false;
        }
    }

    public void clearLeftKeys()
    {
        clearKey(-3);
        clearKey(-12);
        clearKey(-61);
        clearKey(12);
        clearKey(61);
    }

    /**
     * Clears both 5 and -5, 13 and -13, 6, -6, 32 and -32, a wider set than isFireHeld tests.
     */
    public void clearFireKeys()
    {
        clearKey(-5);
        clearKey(-6);
        clearKey(-13);
        clearKey(-32);
        clearKey(5);
        clearKey(6);
        clearKey(13);
        clearKey(32);
    }

    /**
     * Clears 13 too, which also counts as a fire code.
     */
    public void clearRightKeys()
    {
        clearKey(-4);
        clearKey(-13);
        clearKey(-62);
        clearKey(13);
        clearKey(62);
    }

    public void clearUpKeys()
    {
        clearKey(-1);
        clearKey(-10);
        clearKey(-59);
        clearKey(10);
        clearKey(59);
    }

    /**
     * Opens the existing "PAC" store without creating it, so it throws until registerProduct has
     * run; the caller handles any exception.
     */
    public String loadAppCode() throws Exception
    {
            String registered_code="";
            RecordStore registered_rs=null;
            registered_rs=RecordStore.openRecordStore("PAC"+productId, false);
            int rec_id=registered_rs.getNextRecordID();
            registered_code=readLastRecord(registered_rs);
            registered_rs.closeRecordStore();
            return registered_code;
    }

    public int signLong(long sign)
    {
        if (sign<0)
        {
            return -1;
        }
        else if (sign>0)
        {
            return 1;
        }
        else
        {
            return 0;
        }
    }

    public int signInt(int sign)
    {
        if (sign>0)
        {
            return 1;
        }
        else if (sign<0)
        {
            return -1;
        }
        else
        {
            return 0;
        }
    }

    /**
     * Blocks in the message form of inputDialog until the player confirms; on a store error it
     * logs and returns without showing anything.
     */
    public void showAppCode()
    {
        String registered_code="";
        try
        {
            registered_code=loadAppCode();
        } catch (Exception appCodeException)
        {
            System.out.println("Cannot retrieve the AppCode");
            return;
        }

        showMessage("APP.CODE "+registered_code,"PRESS *");
    }
    
    /**
     * Draws a 2-pixel heap gauge along the bottom: green background, red share of used memory,
     * yellow ticks at 64000, 128000 and 192000 bytes; with a 256000-byte heap the ticks fall at
     * 32, 64 and 96.
     */
    public void drawMemoryBar()
    {
        System.gc();
        graphics.setColor(0,255,0);
        graphics.fillRect(0,bufferHeight-2,bufferWidth,2);
        graphics.setColor(255,0,0);
        int memFree = (int)Runtime.getRuntime().freeMemory();
        int memUsed = (int)Runtime.getRuntime().totalMemory();
        // Calling System.gc first makes the used figure reflect live objects more closely.
        graphics.fillRect(0,bufferHeight-2,bufferWidth*(memUsed-memFree)/memUsed,2);
        graphics.setColor(255,255,0);
        graphics.fillRect(bufferWidth*64000/memUsed,bufferHeight-2,1,2);
        graphics.fillRect(bufferWidth*128000/memUsed,bufferHeight-2,1,2);
        graphics.fillRect(bufferWidth*192000/memUsed,bufferHeight-2,1,2);
        this.drawText(1,bufferWidth-15,0,""+pressedKeyIndex(),-1);
    }
    
    /**
     * Shows two lines and waits for a confirm key; digit keys pressed meanwhile are taken and
     * discarded.
     */
    private void showMessage(String message1,String message2)
    {
        inputDialog(message1,message2,false);
    }

    /**
     * Shows the stored application code, asks for a box code and a registration code, and writes
     * the registration marker through saveUnlock only when the typed code equals the one computed
     * from the box and application codes.
     */
    public void checkRegistration()
    {
        String boxCode="?";
        String appCode="????";
        String regCode="?";
        String registered_code;
        try
        {
            registered_code=loadAppCode();
        } catch (Exception appCodeException)
        {
            System.out.println("Cannot retrieve the AppCode");
            return;
        }
        showMessage("YOUR APP.CODE IS",registered_code);
        boxCode=promptForCode("ENTER BOX.CODE");
        System.out.println("BoxCode is "+boxCode);
        regCode=promptForCode("ENTER REG.CODE");

        System.out.println("RegCode is "+regCode);

        // Computed from the stored application code, so it matches only on the device that
        // generated it.
        String computedRegCode=computeRegCode(boxCode,registered_code);

        if (computedRegCode.equals(regCode.toUpperCase())==true)
        {
            //call save unlockRMS code
           saveUnlock();
           showMessage("APPLICATION","REGISTERED");
           System.out.println("Application unlocked!");
        }
        else
        {
             showMessage("INVALID","REGISTRATION");
             System.out.println("Wrong registration code!");
        }
    }

    /**
     * Modal loop that redraws the whole buffer and polls keys until a confirm key arrives, then
     * returns the typed digits. With prompt true it draws a header with blinking message1 and an
     * entry line, ignoring message2; with prompt false it shows both messages.
     */
    private String inputDialog(String message1,String message2,boolean prompt)
    {
         int widthLimitX=5;
         int widthLimitY=2;

         String returnString="";
         int blinkCounter=0;

         // Forced on so the dialog still draws when throttleFrame had switched drawing off.
         canDraw=true;


         while (true)
         {
                 graphics.setClip(0,0,bufferWidth,bufferHeight);
                 graphics.setColor(0,0,0);
                 graphics.fillRect(0,0,bufferWidth-1,bufferHeight-1);
                 graphics.setColor(255,204,51);
                 graphics.fillRoundRect(0,0,bufferWidth-1,bufferHeight-1,10,10);
                 if (prompt==true)
                        {
                            graphics.setColor(200,200,200);
                            graphics.fillRoundRect(0,0,bufferWidth-1,20,10,10);
                            graphics.setColor(255,255,255);
                            graphics.drawLine(0,20,bufferWidth,20);
                            graphics.drawLine(0,20+1,bufferWidth,20+1);

                            // message1 shows during alternate 400 ms periods; blinkCounter only
                            // grows while shown, so after 101 visible frames it stays on.
                            if ((blinkCounter>100) | ((System.currentTimeMillis() / 400) % 2 > 0))
                            {
                             blinkCounter++;
                             graphics.setColor(255,255,255);
                             this.drawText(1,bufferWidth>>1,0+6, message1,0);
                            }

                            graphics.drawLine(0,20,bufferWidth,20);
                            graphics.drawLine(0,20+2,bufferWidth,20+2);
                            graphics.setColor(255,255,255);

                            this.drawText(1,bufferWidth>>1,(bufferHeight>>1)-(bufferHeight>>2)+7,"#  TO DELETE",0);

                            this.drawText(1,bufferWidth>>1,(bufferHeight>>1)+4,"*  TO CONFIRM",0);


                            this.drawText(1,bufferWidth>>1,(bufferHeight>>1)+(bufferHeight>>2),returnString+"-",0);
                        }
                        else
                        {
                          graphics.setColor(255,255,255);
                          this.drawText(1,bufferWidth>>1,(bufferHeight>>1)-(bufferHeight>>2),message1,0);
                          this.drawText(1,bufferWidth>>1,(bufferHeight>>1)+(bufferHeight>>2),message2,0);
                        }
                        graphics.setColor(255,255,255);
                        graphics.drawRoundRect(0,0,bufferWidth-1,bufferHeight-1,10,10);
                        // Keys are read after the frame is shown, so each digit appears on the
                        // next pass.
                        flushFrame();
                        if (isKeyHeld(Canvas.KEY_NUM0)==true)
                            {
                                clearKey(Canvas.KEY_NUM0);
                                returnString=returnString+"0";
                            }
                           if (isKeyHeld(Canvas.KEY_NUM1)==true)
                            {
                                clearKey(Canvas.KEY_NUM1);
                                returnString=returnString+"1";
                            }
                            if (isKeyHeld(Canvas.KEY_NUM2)==true)
                            {
                                clearKey(Canvas.KEY_NUM2);
                                returnString=returnString+"2";
                            }
                            if (isKeyHeld(Canvas.KEY_NUM3)==true)
                            {
                                clearKey(Canvas.KEY_NUM3);
                                returnString=returnString+"3";
                            }
                            if (isKeyHeld(Canvas.KEY_NUM4)==true)
                            {
                                clearKey(Canvas.KEY_NUM4);
                                returnString=returnString+"4";
                            }
                            if (isKeyHeld(Canvas.KEY_NUM5)==true)
                            {
                                clearKey(Canvas.KEY_NUM5);
                                returnString=returnString+"5";
                            }
                            if (isKeyHeld(Canvas.KEY_NUM6)==true)
                            {
                                clearKey(Canvas.KEY_NUM6);
                                returnString=returnString+"6";
                            }
                            if (isKeyHeld(Canvas.KEY_NUM7)==true)
                            {
                                clearKey(Canvas.KEY_NUM7);
                                returnString=returnString+"7";
                            }
                            if (isKeyHeld(Canvas.KEY_NUM8)==true)
                            {
                                clearKey(Canvas.KEY_NUM8);
                                returnString=returnString+"8";
                            }
                            if (isKeyHeld(Canvas.KEY_NUM9)==true)
                            {
                                clearKey(Canvas.KEY_NUM9);
                                returnString=returnString+"9";
                            }
                            // consumeNavigationKey clears -5, 5, 32, 13 or waits for star to be
                            // released; the star flag is cleared here as well before returning.
                            if ((consumeNavigationKey()||isKeyHeld(Canvas.KEY_STAR))==true)
                            {
                                clearKey(Canvas.KEY_STAR);
                                return returnString;
                            }
                            // '#' deletes the last digit; on an empty entry it does nothing.
                            if (isKeyHeld(Canvas.KEY_POUND)==true)
                            {
                                clearKey(Canvas.KEY_POUND);
                                if (returnString.length()>0)
                                {
                                  returnString=returnString.substring(0,returnString.length()-1);
                                }
                            }
         }
    }

    public int getDirY(int angle)
    {
        return dirYTable[angle];
    }

    /**
     * Returns the longest prefix ending just after a space or '.' whose text before that break
     * fits the width. For "AB CD EF" where "AB CD E" is too wide, the breaks at 2 and 5 fit, the
     * check at 7 fails, and "AB CD " is returned.
     */
    String wrapLine(String text, int bufferWidth)
    {
        int pos=0,beginField=0,endField=0;
        for(pos=0;pos<text.length();pos++)
        {
            if ((((text.charAt(pos)==' ')|(text.charAt(pos)=='.')|(pos==text.length()-1))==true))
            {
                // The width is measured up to, but not including, the break character.
                int longString=getTextWidth(text.substring(0,pos));
                if (longString>bufferWidth)
                {
                    // When even the first break is too wide, beginField is still 0 and only the
                    // first character is returned, so each pass shortens the text.
                    return text.substring(0,beginField+1);
                }
                else
                {
                    beginField=pos;
                }
            }
        }
        return text;
    }

    /**
     * Keeps an average frame length near the target: spare time is burnt in a busy-wait, and a
     * deficit turns canDraw off so the drawing helpers return early until something sets it true
     * again.
     */
    public void throttleFrame(int referenceFrameLength)
    {
        long frameLen=System.currentTimeMillis()-frameStart;
        // With a 50 ms target, a 30 ms frame adds 20 ms of debt and a 80 ms frame subtracts 30.
        frameDebt+=(referenceFrameLength-frameLen);
        if (frameDebt>0)//CPU is too fast .:. close eyes
        {
            if (canDraw==true)
            {
                long waitStart=System.currentTimeMillis();
                long waited=0;

                // The wait runs only after a frame that drew, spending the whole positive debt.
                while((frameDebt-waited)>0)
                {
                    waited=System.currentTimeMillis()-waitStart;
                }
                frameDebt-=waited;
            }
            canDraw=true;
        }
        else //CPU is too slow .:. peek
        {
            canDraw=false;
            // A deficit worse than two frames, such as -130 ms against a 50 ms target, is written
            // off: debt goes back to 0 and drawing resumes.
            if (frameDebt<-(referenceFrameLength<<1))
            {
                canDraw=true;
                frameDebt=0;
            }
        }
        frameStart=System.currentTimeMillis();
    }
     
    /**
     * Set by setFont in initScreen; the text measuring helpers need it.
     */
    Font textFont=null;

    int getFontHeight()
    {
        return textFont.getHeight();
    }

    int getTextWidth(String text)
    {
        return textFont.stringWidth(text);
    }

    /**
     * One shared two-element result buffer; each projectPoint call overwrites it, so callers copy
     * the values before projecting again.
     */
    public int[] projected;


    /**
     * Perspective-projects a world point with a fixed camera into buffer pixels; the origin
     * (0,0,0) gives transZ = 24000*60/10+9500 = 153500, x = 0+64-1 = 63 and y = 439+64-450 = 53.
     */
    public int[] projectPoint(int realX,int realY,int realZ,int suffix)
    {
       viewWidth=bufferWidth;
       viewHeight=bufferHeight;
       scaleX=3000;
       scaleY=5000;
       depthScale=60;
       viewDistance=9500;
       cameraX=0;
       cameraY=13500;
       cameraZ=-24000;

       int transX = realX - cameraX;
       int transY = realY - cameraY;
       int transZ = realZ - cameraZ;
       // Scales depth by 6 and adds viewDistance so every board point has a large positive
       // divisor.
       transZ = transZ*depthScale/10 + viewDistance;
       // Screen x grows with world x; screen y is negated so that larger world y goes up the
       // screen.
       projected[0] = ((transX*scaleX/(transZ))+(viewWidth>>1))- 1;
       projected[1] = -(transY*scaleY/(transZ))+(viewHeight>>1)-450;
       return projected;
       
    }

    /**
     * False means unregistered: flushFrame then stamps "demo" on each frame; run and readGameKeys
     * set it from isRegistered.
     */
    public boolean drawEnabled=true;
    /**
     * Writes a single marker record into the existing "PR" store, and only when the store is
     * empty, so registering twice leaves one record.
     */
    private void saveUnlock()
    {
        RecordStore rs=null;
     //RECORD 1: Application registration
       try
         {
             rs=RecordStore.openRecordStore("PR"+productId, false /* create */ );
         }
         catch (Exception ProtectionE)
         {
            System.out.println("Protection Error: Unable to access protection RMS Data");
            return;
         }
         if (getRecordCount(rs)==0)
         {
            try
             {
               saveRecord("Rosamund",rs);
             }
             catch (Exception ProtectionF)
             {
                System.out.println("Protection Error: Cannot write ProtectionUnlock");
                return;
             }
         }
         else
         {
              System.out.println("Application has already been registered");  
         }
         try
             {
                 rs.closeRecordStore();
             }
             catch (Exception ProtectionG)
             {
                 System.out.println("Protection Error: Cannot close RMS data");
             }
    }

    /**
     * Copies the back buffer to the screen only when canDraw is set; serviceRepaints makes paint
     * finish before the loop goes on.
     */
    public void flushFrame()
    {
        if (canDraw)
        {
            if (((drawEnabled==false)))
            {
                this.drawText(1,2,bufferHeight-15, ("demo"),1);
            }
            this.repaint(originX,originY,bufferWidth,bufferHeight);
            this.serviceRepaints();
        }
    }
     
    /**
     * Scans angles 0 to 180 for the first sign change of dx minus the table's x value, then
     * returns that angle if dy's sign matches the table's y sign, or its mirror otherwise; a
     * mirror of 30 comes out as modulo(-30,360) = 330.
     */
    public int findAngle(int dx,int dy)
    {
        int dirX_i=0;
        int signX=signInt((dx-getDirX(0)));
        int prevSignX=signX;

        while (dirX_i<=180)
        {
            signX=signInt((dx-getDirX(dirX_i)));
            if (signX!=prevSignX)
            {
                if (signInt(dy)==signInt(getDirY(dirX_i)))
                {
                    return dirX_i;
                }
                else
                {
                    return (int)modulo(-dirX_i,360);
                }
            }
            else
            {
                dirX_i++;
            }
        }
        // No sign change in the scanned half turn.
        return -1;

    }

    /**
     * Opens the "PR" store without creating it; a store that cannot be opened counts as
     * unregistered.
     */
    public boolean isRegistered()
    {
        RecordStore rs=null;
         try
        {
            rs=RecordStore.openRecordStore("PR"+productId, false);
        }
        catch (Exception initC)
        {
            System.out.println("Protection Error: Unable to access protection RMS Data");
            return false;
        }
        // Any record count other than 0 counts as registered.
        boolean unlocked=((getRecordCount(rs)!=0));
        System.out.println("Protection unlocked: "+unlocked);
        try
            {
                rs.closeRecordStore();
            }
            catch (Exception initF)
            {
                System.out.println("Protection Error: Cannot close RMS data");
            }
        return unlocked;
    }
    
    /**
     * Runs on the event thread and sets the flag even while keysEnabled is false.
     */
    protected void keyPressed(int keyCode)
    {
        if (keyCode>=0)
        {
            keyHeld[keyCode]=true;
        }
        else
        {
            specialKeyHeld[-keyCode]=true;
        }
    }
    
    /**
     * Runs on the event thread; the game thread reads the same flags without locking.
     */
    protected void keyReleased(int keyCode)
    {
        if(keysEnabled==true)
        {
            if (keyCode>=0)
            {
                 keyHeld[keyCode]=false;
            }
            else
            {
                 specialKeyHeld[-keyCode]=false;
            }
        }
    }

    /**
     * Gate checked by every drawing helper; set by markFrameStart and inputDialog, changed by
     * throttleFrame.
     */
    public boolean canDraw;

    /**
     * The first paint blacks out the full screen so the area around the centred buffer is cleared
     * once; later paints only copy the buffer.
     */
    protected void paint(Graphics g)
    {
        if (needsClear)
        {
            g.setColor(0,0,0);
            g.setClip(0,0, screenWidth , screenHeight);
            g.fillRect(0,0, screenWidth , screenHeight);
            // Asks for one more full repaint after the clear.
            this.repaint(0,0, screenWidth , screenHeight);
            needsClear=false;
        }
        if (canDraw)
        {
            g.drawImage(offscreen, originX,originY, Graphics.TOP | Graphics.LEFT);
        }
    }

   /**
    * Needs graphics from initScreen, since the font is applied to the back buffer as well.
    */
   void setFont(int fontFace,int fontStyle,int fontSize)
   {
       textFont=Font.getFont(fontFace,fontStyle,fontSize);
       graphics.setFont(textFont);
   }

    /**
     * Integer square root by Newton steps on input-1, rounding each step; for 17 the target 16
     * goes 16, 9, 5, 4, 4 and returns 4. Negative input gives 0 and inputs 0 to 2 give 1.
     */
    public static int isqrt(long input)
    {
        if (input < 0)
        {
            return 0;
        }
        else if (input<3)
        {
            return 1;
        }
        // iterates on input-1, not on input itself
        long target=input-1;
        long old, current=target;
        do
        {
            old = current;
            // Adding 1 before halving rounds the average up, which lets the sequence settle on a
            // fixed value.
            current = (old + target / old + 1) / 2;
        }
        while (current - old != 0);
        return (int)current;
    }

    /**
     * Indexed by pieceType/2 plus 8 times colorAt, so colorAt 1 selects the lowercase half.
     */
    static final String PIECE_LETTERS="?P?RNBQK?p?rnbqk"; //pieceType/2, black from 8
    /**
     * Indexed directly by board.gameState, which must therefore be 0 to 3.
     */
    static final String[] GAME_STATES={"CHECKMATE","CHECK","STALEMATE",""};
    Board board;
    Searcher searcher;
    /**
     * Squares index a 12-wide grid: up and down move by 12, left and right by 1; selected is -1
     * when nothing is chosen.
     */
    int cursor=42,selected=-1; //squares of the cursor and of the selected piece

    /**
     * Game thread: sets up the screen and record stores, shows the application code once when
     * unregistered, builds the board and searcher, then loops forever reading keys, drawing, and
     * letting the searcher answer for Black.
     */
    public void run()
    {
        initScreen();
        // Must run before isRegistered, which does not create the "PR" store.
        registerProduct(productId);
        drawEnabled=isRegistered();
        if (!drawEnabled)
        {
            showAppCode();
        }
        board=new Board();
        searcher=new Searcher(board,this);
        while (true)
        {
            markFrameStart();
            clearScreen();
            readGameKeys();
            drawBoard();
            flushFrame();
            // The computer replies only while gameState is IN_CHECK or 3; any other state leaves
            // Black without a move.
            if (board.sideToMove()==Board.BLACK && (board.gameState==Board.IN_CHECK || board.gameState==3))
            {
                board.playMove(searcher.bestMove());
            }
            throttleFrame(50);
        }
    }

    /**
     * Each direction key moves the cursor one square if the target is on the board; fire either
     * plays a move from the selected square to the cursor or changes the selection. '#' takes back
     * moves, 0 opens registration and star opens help.
     */
    void readGameKeys()
    {
        if (isUpHeld())
        {
            clearUpKeys();
            // The isOnBoard check keeps the cursor from leaving the playing area.
            if (board.isOnBoard(cursor+12)) cursor+=12;
        }
        if (isDownHeld())
        {
            clearDownKeys();
            if (board.isOnBoard(cursor-12)) cursor-=12;
        }
        if (isLeftHeld())
        {
            clearLeftKeys();
            if (board.isOnBoard(cursor-1)) cursor--;
        }
        if (isRightHeld())
        {
            clearRightKeys();
            if (board.isOnBoard(cursor+1)) cursor++;
        }
        // Among legal moves from selected to cursor the highest moveKind wins, and ties go to the
        // later one in the list.
        if (isFireHeld())
        {
            clearFireKeys();
            int move=Board.NONE;
            int[] moves=board.legalMoves();
            for (int i=1;i<=Board.listSize(moves);i++)
            {
                //a promotion takes the queen, the highest kind
                if (Board.fromSquare(moves[i])==selected && Board.toSquare(moves[i])==cursor
                    && Board.moveKind(moves[i])>=Board.moveKind(move))
                {
                    move=moves[i];
                }
            }
            if (move!=Board.NONE)
            {
                board.playMove(move);
            }
            // Fire on a White piece with no matching move selects that square; any other press,
            // including one that played a move, clears the selection.
            selected=(move==Board.NONE && board.colorAt(cursor)==Board.WHITE) ? cursor : -1;
        }
        // With White to move, takeBack runs twice so Black's reply and White's previous move are
        // both undone; otherwise once.
        if (isKeyHeld(Canvas.KEY_POUND))
        {
            clearKey(Canvas.KEY_POUND);
            if (board.sideToMove()==Board.WHITE)
            {
                board.takeBack();
            }
            board.takeBack();
            selected=-1;
        }
        if (isKeyHeld(Canvas.KEY_NUM0))
        {
            clearKey(Canvas.KEY_NUM0);
            checkRegistration();
            drawEnabled=isRegistered();
        }
        if (isKeyHeld(Canvas.KEY_STAR))
        {
            clearKey(Canvas.KEY_STAR);
            showHelp();
        }
    }

    /**
     * Draws nine lines each way from -2800 to 2800 in steps of 700, giving 8x8 cells, then
     * outlines the cursor and selection, then writes a letter for each occupied square and the
     * game state text.
     */
    void drawBoard()
    {
        graphics.setColor(0,160,0);
        for (int i=-2800;i<=2800;i+=700)
        {
            drawBoardLine(i,-2800,i,2800);
            drawBoardLine(-2800,i,2800,i);
        }
        graphics.setColor(255,255,0);
        markSquare(cursor);
        if (selected>=0)
        {
            graphics.setColor(255,0,0);
            markSquare(selected);
        }
        for (int square=0;square<144;square++)
        {
            if (board.isOnBoard(square) && board.colorAt(square)!=Board.EMPTY)
            {
                // Column c is centred at c*700-3850, the middle of the cell that markSquare draws
                // from c*700-4200, so column 2 starts at the grid edge -2800.
                int[] p=projectPoint((square%12)*700-3850,0,(square/12)*700-3850,0);
                // Half the piece type plus 8 per colour value selects the letter in PIECE_LETTERS.
                int letter=board.pieceType(square)/2+8*board.colorAt(square);
                drawText(1,p[0],p[1]-(getFontHeight()>>1),PIECE_LETTERS.substring(letter,letter+1),0);
            }
        }
        drawText(1,bufferWidth-2,bufferHeight-15,GAME_STATES[board.gameState],-1);
    }

    /**
     * The first projection is copied before the second call because projectPoint reuses its result
     * array.
     */
    void drawBoardLine(int x1,int z1,int x2,int z2)
    {
        int[] p=projectPoint(x1,0,z1,0);
        int startX=p[0],startY=p[1];
        p=projectPoint(x2,0,z2,0);
        drawLine(startX,startY,p[0],p[1]);
    }

    /**
     * Outlines one 700-unit cell in the current colour; the -4200 offset puts column and row 2 on
     * the grid's corner at -2800.
     */
    void markSquare(int square)
    {
        int x=(square%12)*700-4200,z=(square/12)*700-4200;
        drawBoardLine(x,z,x+700,z);
        drawBoardLine(x+700,z,x+700,z+700);
        drawBoardLine(x+700,z+700,x,z+700);
        drawBoardLine(x,z+700,x,z);
    }

    /**
     * Called by the searcher as it works; draws over whatever the buffer holds and shows it at
     * once.
     */
    public void thinking()
    {
        drawText(1,bufferWidth>>1,0,"THINKING",0);
        flushFrame();
    }

    /**
     * Loads and wraps the help text, then redraws it each frame at the loop's pace until any key
     * press is consumed.
     */
    void showHelp()
    {
        String[] helpLines=new String[40];
        // foundLine -1 never matches, so the whole file is read and lastIndex becomes the number
        // of wrapped lines, which must fit in 40 entries.
        readWrappedLine("/help.txt",-1,-1,helpLines,0,bufferWidth-4);
        do
        {
            markFrameStart();
            clearScreen();
            // Lines are stacked one font height apart from the top; lines past the buffer's height
            // are drawn outside it.
            for (int i=0;i<lastIndex;i++)
            {
                drawText(1,2,i*getFontHeight(),helpLines[i],1);
            }
            flushFrame();
            throttleFrame(50);
        }
        while (!consumeKeyPress());
    }
}
