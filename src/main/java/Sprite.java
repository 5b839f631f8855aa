import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's animated sprite. Each animation is one sprite data resource: big-endian s16 words,
 * [0] the frame count, then 7 words per frame: image pack, image entry, x, y (the image's top-left
 * relative to the draw point, so the pivot is -x,-y), width, height and duration in ms. Frame
 * images are ordinary PNG resources fetched through SoundCanvas.loadImage.
 */
public final class Sprite
{
    /** Sprite data already read, by resource id. */
    private static Hashtable cache = new Hashtable();

    /** Current animation index. */
    public int animation;
    /** Current frame of the current animation. */
    public int frame;
    /** Index in getFrameData() where the current frame's 7-word record starts (1 + 7 * frame). */
    public int frameOffset;
    /** Particle state kept on the sprite by QuizScreen; the sprite never reads these. */
    public int posX;
    public int posY;
    public int angle;
    public int radius;

    private final short[][] animations;
    /** Frame images loaded by this instance, per animation; dropped by release. */
    private Image[][] images;
    /** -1 plays for ever, 0 holds the current frame, n > 0 plays n times. */
    private int loops;
    private int played;
    private int time;
    private boolean finished;

    /**
     * One animation. A false loop plays the animation once and then holds its last frame.
     */
    public Sprite(short[] data, boolean loop)
    {
        this(new short[][]{data}, loop);
    }

    /**
     * Element k is animation k. Null elements are animations without frames.
     */
    public Sprite(short[][] animations, boolean loop)
    {
        this.animations = animations;
        setAnimation(0, loop ? -1 : 1, true);
    }

    /**
     * Returns the sprite data of resource id as s16 words, or null for -1.
     */
    public static short[] load(int id)
    {
        if (id == -1)
        {
            return null;
        }
        Integer key = new Integer(id);
        short[] data = (short[])cache.get(key);
        if (data == null)
        {
            byte[] bytes = SoundCanvas.loadResource(id);
            if (bytes == null)
            {
                return null;
            }
            data = new short[bytes.length >> 1];
            for (int i = 0; i < data.length; i++)
            {
                data[i] = (short)((bytes[2 * i] << 8) | (bytes[2 * i + 1] & 0xFF));
            }
            cache.put(key, data);
        }
        return data;
    }

    /**
     * Loads one animation per id.
     */
    public static short[][] loadFrames(int[] ids)
    {
        short[][] result = new short[ids.length][];
        for (int i = 0; i < ids.length; i++)
        {
            result[i] = load(ids[i]);
        }
        return result;
    }

    /**
     * Returns the image of frame f of sprite data id. A resource that is itself a PNG is decoded
     * directly, so it never lands in SoundCanvas's cache as bytes and as an Image at once.
     */
    public static Image loadSpriteImage(int id, int f, int unused)
    {
        if (id == -1)
        {
            return null;
        }
        byte[] bytes = SoundCanvas.loadResource(id);
        if (bytes == null || bytes.length < 2)
        {
            return null;
        }
        if (bytes.length > 4 && bytes[0] == (byte)0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G')
        {
            return Image.createImage(bytes, 0, bytes.length);
        }
        short[] data = load(id);
        if (f < 0 || f >= data[0])
        {
            return null;
        }
        return SoundCanvas.loadImage(imageId(data, 1 + 7 * f));
    }

    /**
     * Sets up an empty sprite data cache.
     */
    public static void loadCache()
    {
        cache = new Hashtable();
    }

    /**
     * Forgets the cached sprite data; sprites that hold their data keep working.
     */
    public static void reset()
    {
        cache.clear();
    }

    private static int imageId(short[] data, int offset)
    {
        return (data[offset] << 16) | (data[offset + 1] & 0xFFFF);
    }

    /**
     * Selects animation anim (clamped). loops: -1 for ever, n > 0 n times then finished, 0 holds
     * the frame. The frame and time restart when restart is set or the animation changes.
     */
    public void setAnimation(int anim, int loops, boolean restart)
    {
        anim = Math.max(0, Math.min(anim, animations.length - 1));
        this.loops = loops;
        if (restart || anim != animation)
        {
            animation = anim;
            setFrame(0);
        }
    }

    /**
     * Selects frame f (clamped) of the current animation, restarts its time and clears finished.
     */
    public void setFrame(int f)
    {
        frame = Math.max(0, Math.min(f, getFrameCount() - 1));
        frameOffset = 1 + 7 * frame;
        time = 0;
        played = 0;
        finished = false;
    }

    /**
     * Moves the animation forward by ms milliseconds.
     */
    public void update(int ms)
    {
        int count = getFrameCount();
        if (count == 0 || finished || loops == 0)
        {
            return;
        }
        short[] data = animations[animation];
        time += ms;
        while (true)
        {
            int duration = data[frameOffset + 6];
            // A frame without a duration shows for 100 ms, so the loop always ends.
            if (duration <= 0)
            {
                duration = 100;
            }
            if (time < duration)
            {
                return;
            }
            time -= duration;
            if (frame + 1 < count)
            {
                frame++;
            }
            else if (loops < 0 || ++played < loops)
            {
                frame = 0;
            }
            else
            {
                finished = true;
                time = 0;
                return;
            }
            frameOffset = 1 + 7 * frame;
        }
    }

    /**
     * Draws the current frame with its pivot at (x, y).
     */
    public void paint(Graphics g, int x, int y)
    {
        if (getFrameCount() == 0)
        {
            return;
        }
        short[] data = animations[animation];
        if (images == null)
        {
            images = new Image[animations.length][];
        }
        if (images[animation] == null)
        {
            images[animation] = new Image[data[0]];
        }
        Image image = images[animation][frame];
        if (image == null)
        {
            image = images[animation][frame] = SoundCanvas.loadImage(imageId(data, frameOffset));
        }
        if (image != null)
        {
            g.drawImage(image, x + data[frameOffset + 2], y + data[frameOffset + 3], Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * True once a finite animation has played through, and always for a sprite without frames.
     */
    public boolean isFinished()
    {
        return finished || getFrameCount() == 0;
    }

    /**
     * Drops this sprite's image references; the shared data stays and paint reloads on demand.
     */
    public void release()
    {
        images = null;
    }

    public int getFrameCount()
    {
        short[] data = getFrameData();
        return data == null || data.length == 0 ? 0 : data[0];
    }

    public int getAnimationCount()
    {
        return animations.length;
    }

    /**
     * The data array of the current animation (frame records start at frameOffset).
     */
    public short[] getFrameData()
    {
        return animations.length == 0 ? null : animations[animation];
    }

    public int getWidth()
    {
        return value(4);
    }

    public int getHeight()
    {
        return value(5);
    }

    public int getPivotX()
    {
        return -value(2);
    }

    public int getPivotY()
    {
        return -value(3);
    }

    public int getMinX()
    {
        return value(2);
    }

    public int getMaxX()
    {
        return value(2) + value(4);
    }

    public int getMinY()
    {
        return value(3);
    }

    public int getMaxY()
    {
        return value(3) + value(5);
    }

    /** Word k of the current frame's record, 0 without frames. */
    private int value(int k)
    {
        return getFrameCount() == 0 ? 0 : getFrameData()[frameOffset + k];
    }
}
