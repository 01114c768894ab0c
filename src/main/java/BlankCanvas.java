/*
 * Full-screen canvas whose paint clears a 240 by 320 area to black and then leaves the colour set
 * to white.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class BlankCanvas extends Canvas {
    public BlankCanvas() {
        this.setFullScreenMode(true);
    }
    
    protected final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(16777215);
    }
}
