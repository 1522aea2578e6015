package actionengine;

import java.io.DataInputStream;
import java.io.InputStream;

import unnamed.Sprite;

/**
 * Builds sprites from their data files under /res/.
 */
public final class ActorFactory
{
    private ActorFactory()
    {
    }

    /**
     * Reads /res/&lt;file&gt; into a Sprite standing at (x, y), facing right, playing animation 0,
     * with info[0] = type, info[1] = mode and info[2] = param. Mode 0 sprites turn to face their
     * motion (autoFace).
     * <p>
     * The file (big endian): byte image slot (a GameScreen.resourceImages index); four boxes of
     * short x, y, w, h relative to the feet point for facing right (0 drawn frame, 1 body, 2 feet
     * band, 3 attack reach); byte animation count; per animation byte frame count, byte hit frame
     * (-1 none), byte loop (1 loops, 0 holds its last frame), then per frame short sx, sy, w, h
     * (the region of the sheet) and byte ticks. A missing or short file prints its name and gives
     * a sprite without animations.
     */
    public static Sprite create(String file, int x, int y, int type, String mode, String param)
    {
        int slot = -1;
        int[][] boxes = new int[4][4];
        int[][] anims = new int[0][];
        try
        {
            // A missing file gives a null stream; the first read then throws and the catch below
            // handles it.
            InputStream in = GameScreen.class.getResourceAsStream(new StringBuffer("/res/").append(file).toString());
            DataInputStream data = new DataInputStream(in);
            // Masked to read the slot as 0..255.
            slot = data.readByte() & 0xff;
            for (int i = 0; i < 4; i++)
                for (int j = 0; j < 4; j++)
                    boxes[i][j] = data.readShort();
            anims = new int[data.readByte() & 0xff][];
            for (int a = 0; a < anims.length; a++)
            {
                int frames = data.readByte() & 0xff;
                // Layout: frame count, hit frame, loop flag, then 5 ints per frame; 4 frames give
                // 3 + 20 = 23 ints.
                int[] anim = new int[3 + frames * 5];
                anim[0] = frames;
                // Signed on purpose so a stored -1 (no hit frame) stays -1.
                anim[1] = data.readByte();
                anim[2] = data.readByte();
                for (int k = 3; k < anim.length; k += 5)
                {
                    for (int j = 0; j < 4; j++)
                        anim[k + j] = data.readShort();
                    anim[k + 4] = data.readByte() & 0xff;
                }
                anims[a] = anim;
            }
            data.close();
        }
        catch (Exception e)
        {
            System.out.println(new StringBuffer("sprite data not read: ").append(file).toString());
        }
        Sprite sprite = new Sprite(slot, anims);
        for (int i = 0; i < 4; i++)
            sprite.setBox(i, boxes[i][0], boxes[i][1], boxes[i][2], boxes[i][3]);
        sprite.setPosition(x, y);
        sprite.info[0] = type;
        // mode and param must be decimal integers; parseInt throws outside the try otherwise.
        sprite.info[1] = Integer.parseInt(mode);
        sprite.info[2] = Integer.parseInt(param);
        sprite.autoFace = sprite.info[1] == 0;
        sprite.setAnimation(0, 0);
        return sprite;
    }
}
