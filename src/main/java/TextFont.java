import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A text font: glyphs cut from an image atlas, and the MIDP Font for every character the atlas
 * lacks. Font-drawn text uses the colour given to the constructor, with a 1-pixel outline first when outline is
 * a colour (>= 0), drawn as four offset copies like SoundCanvas.drawSoftKeys. Without an image
 * everything comes from the Font. Callers' g.setColor is overridden.
 */
public final class TextFont
{
    private final Image image;
    private final Font font;
    private final int color;
    private final int outline;
    private int lineHeight;
    /** Glyph table: character, and its x, y and width in the image. */
    private char[] glyphs = new char[0];
    private short[] glyphX;
    private short[] glyphY;
    private short[] glyphWidth;

    /**
     * data holds s16 lineHeight (0 = the Font's height), s16 glyphCount, then glyphCount records
     * {char; s16 x; s16 y; s16 w}. It is not read when image is null.
     */
    public TextFont(Image image, DataInputStream data, Font font, int color, int outline) throws IOException
    {
        this.image = image;
        this.font = font;
        this.color = color;
        this.outline = outline;
        if (image != null && data != null)
        {
            lineHeight = data.readShort();
            int count = data.readShort();
            glyphs = new char[count];
            glyphX = new short[count];
            glyphY = new short[count];
            glyphWidth = new short[count];
            for (int i = 0; i < count; i++)
            {
                glyphs[i] = data.readChar();
                glyphX[i] = data.readShort();
                glyphY[i] = data.readShort();
                glyphWidth[i] = data.readShort();
            }
        }
        if (lineHeight <= 0)
        {
            lineHeight = font.getHeight();
        }
    }

    /**
     * Line height, outline included; always > 0.
     */
    public int getHeight()
    {
        return lineHeight + getPadding();
    }

    /**
     * Extra width and height taken by the outline: 2 with an outline, else 0.
     */
    public int getPadding()
    {
        return outline >= 0 ? 2 : 0;
    }

    /**
     * Width of s without the outline padding; 0 for null.
     */
    public int stringWidth(String s)
    {
        if (s == null)
        {
            return 0;
        }
        if (glyphs.length == 0)
        {
            return font.stringWidth(s);
        }
        int width = 0;
        for (int i = 0; i < s.length(); i++)
        {
            width += charWidth(s.charAt(i));
        }
        return width;
    }

    public int charWidth(char c)
    {
        int index = glyphIndex(c);
        return index < 0 ? font.charWidth(c) : glyphWidth[index];
    }

    public void drawChar(Graphics g, char c, int x, int y, int anchor)
    {
        drawString(g, String.valueOf(c), x, y, anchor);
    }

    /**
     * Draws s (nothing for null). Anchors combine HCENTER or RIGHT with TOP or BOTTOM; 0 is
     * TOP|LEFT. The anchor box includes the outline padding.
     */
    public void drawString(Graphics g, String s, int x, int y, int anchor)
    {
        if (s == null)
        {
            return;
        }
        int pad = getPadding();
        if ((anchor & Graphics.HCENTER) != 0)
        {
            x -= (stringWidth(s) + pad) >> 1;
        }
        else if ((anchor & Graphics.RIGHT) != 0)
        {
            x -= stringWidth(s) + pad;
        }
        if ((anchor & Graphics.BOTTOM) != 0)
        {
            y -= getHeight();
        }
        x += pad >> 1;
        y += pad >> 1;
        if (glyphs.length == 0)
        {
            drawWithFont(g, s, x, y);
            return;
        }
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            int index = glyphIndex(c);
            if (index < 0)
            {
                drawWithFont(g, String.valueOf(c), x, y);
                x += font.charWidth(c);
                continue;
            }
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            g.clipRect(x, y, glyphWidth[index], lineHeight);
            g.drawImage(image, x - glyphX[index], y - glyphY[index], Graphics.TOP | Graphics.LEFT);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            x += glyphWidth[index];
        }
    }

    private void drawWithFont(Graphics g, String s, int x, int y)
    {
        g.setFont(font);
        if (outline >= 0)
        {
            g.setColor(outline);
            g.drawString(s, x - 1, y, Graphics.TOP | Graphics.LEFT);
            g.drawString(s, x + 1, y, Graphics.TOP | Graphics.LEFT);
            g.drawString(s, x, y - 1, Graphics.TOP | Graphics.LEFT);
            g.drawString(s, x, y + 1, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(color);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    private int glyphIndex(char c)
    {
        for (int i = 0; i < glyphs.length; i++)
        {
            if (glyphs[i] == c)
            {
                return i;
            }
        }
        return -1;
    }
}
