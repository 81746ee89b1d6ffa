/*
 * On first start, creates the chess canvas, shows it, and runs it on its own thread.
 */
package lanrator;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class ChessMIDlet extends MIDlet
{
    ChessCanvas canvas;

    protected void startApp()
    {
        // Calling startApp again after a pause reuses the canvas instead of starting a second
        // thread.
        if (canvas == null)
        {
            canvas = new ChessCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        }
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
    }
}
