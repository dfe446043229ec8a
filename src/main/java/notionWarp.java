/*
 * Plays a timed warp sequence. Each frame, the tunnel effect draws from two source images into the
 * shared screen buffer, one row is duplicated into the two below it, and an overlay image is added
 * at (55, 16) with saturating per-channel addition. run fades in from white between clock times
 * 90000 and 91000, shows plain frames until 109000, then fades to white by 110000, calling
 * host.drawFrame after each frame.
 */
import java.awt.Image;

// warp demo

public class notionWarp
{
    public ScreenBuffer screen;
    public Bitmap warpA;
    public Bitmap warpB;
    public Bitmap warpLayer;
    public notionTunnel warper;
    public static int width;
    public static int height;
    public DemoCanvas host;
    public Clock clock;
    public float angle;
    public float speed;
    public long startTime;
    
    public notionWarp(final DemoCanvas host, final ScreenBuffer screen, final Clock clock) {
        this.angle = 1.4707963f;
        this.speed = 0.012f;
        this.startTime = 0L;
        this.host = host;
        this.screen = screen;
        this.clock = clock;
        this.init();
    }
    
    private Image loadImage(final String name) {
        return this.host.loadImage(name);
    }

    public void init() {
        width = 320;
        height = 240;
        this.warpA = new Bitmap(this.loadImage("data/warp1.jpg"));
        this.warpB = new Bitmap(this.loadImage("data/warp2.jpg"));
        this.warpLayer = new Bitmap(this.loadImage("data/warp_layer.jpg"));
        // The warper is built at 324 by 244, four more than the width and height set just above.
        this.warper = new notionTunnel(this.warpA, this.warpB, notionWarp.width + 4, notionWarp.height + 4);
        this.warper.motion = 9900;
    }
    
    private void renderFrame() {
        this.warper.render(this.screen.pixelArray);
        this.warper.renderBlended(this.screen.pixelArray);
        // 77436, 77760 and 78084 are 239, 240 and 241 times 324, so with 324-pixel rows these
        // calls copy row 239 over rows 240 and 241.
        System.arraycopy(this.screen.pixelArray, 77436, this.screen.pixelArray, 77760, 324);
        System.arraycopy(this.screen.pixelArray, 77436, this.screen.pixelArray, 78084, 324);
        this.drawSprite(55, 16, this.warpLayer);
    }
    
    public void run() {
        final int fadeStart = 90000;
        final int fadeEnd = 91000;
        float fadeScale = 255.0f / (fadeEnd - fadeStart);
        // Fade in from white, by adding a shrinking grey level with saturation.
        for (int time = this.clock.elapsed(); time < fadeEnd; time = this.clock.elapsed()) {
            this.renderFrame();
            // Example: time 90500 gives level 127, which is inverted to 128, so every channel
            // gains 128; times before 90000 clamp to 0 and invert to a full 255.
            int level = (int)((time - fadeStart) * fadeScale);
            if (level < 0) {
                level = 0;
            }
            else if (level > 255) {
                level = 255;
            }
            level = 255 - level;
            final int length = this.screen.pixelArray.length;
            // Addition binds tighter than the AND, so the whole grey is masked; clearing each
            // channel's low bit keeps any channel sum at or under 508, so overflow lands only on
            // bits 8, 16 and 24.
            final int addColor = (level << 16) + (level << 8) + level & 0xFEFEFE;
            for (int i = 0; i < length; ++i) {
                final int sum = (this.screen.pixelArray[i] & 0xFEFEFE) + addColor;
                final int carry = sum & 0x1010100;
                // Subtracting the carry shifted right by 8 turns each carry bit into 255 in the
                // channel below it, and the OR saturates that channel: channels 200 and 100 sum to
                // 300, and the result becomes 255.
                this.screen.pixelArray[i] = (carry - (carry >> 8) | sum);
            }
            this.host.drawFrame();
        }
        int time;
        for (time = this.clock.elapsed(); time < 109000; time = this.clock.elapsed()) {
            this.renderFrame();
            this.host.drawFrame();
        }
        fadeScale = 255.0f / (fadeEnd - fadeStart);
        final int fadeOutStart = 109000;
        final int fadeOutEnd = 110000;
        // Fade out to white.
        while (time < fadeOutEnd) {
            this.renderFrame();
            int level = (int)((time - fadeOutStart) * fadeScale);
            if (level < 0) {
                level = 0;
            }
            else if (level > 255) {
                level = 255;
            }
            final int length = this.screen.pixelArray.length;
            final int addColor = (level << 16) + (level << 8) + level & 0xFEFEFE;
            for (int j = 0; j < length; ++j) {
                final int sum = (this.screen.pixelArray[j] & 0xFEFEFE) + addColor;
                final int carry = sum & 0x1010100;
                this.screen.pixelArray[j] = (carry - (carry >> 8) | sum);
            }
            this.host.drawFrame();
            time = this.clock.elapsed();
        }
    }
    
    // Adds the sprite onto the screen with saturation, skipping black pixels.
    public void drawSprite(int x, int y, final Bitmap sprite) {
        int spriteWidth = sprite.getWidth();
        final int stride = spriteWidth;
        int spriteHeight = sprite.getHeight();
        final int right = x + spriteWidth;
        final int bottom = y + spriteHeight;
        if (x >= this.screen.width || right < 0 || y >= this.screen.height || bottom < 0) {
            return;
        }
        final int[] spritePixels = sprite.pixelData;
        final int[] pixelArray = this.screen.pixelArray;
        int skipX = 0;
        int skipY = 0;
        // A left or top edge off the screen shifts the start inside the sprite: x = -10 skips the
        // sprite's first 10 columns and draws from screen column 0.
        if (x < 0) {
            skipX = -x;
            x = 0;
            spriteWidth -= skipX;
        }
        if (y < 0) {
            skipY = -y;
            y = 0;
            spriteHeight -= skipY;
        }
        if (right >= this.screen.width) {
            spriteWidth -= right - this.screen.width + 1;
        }
        if (bottom >= this.screen.height) {
            spriteHeight -= bottom - this.screen.height + 1;
        }
        for (int i = y; i < y + spriteHeight; ++i) {
            int dst = i * this.screen.width + x;
            // src steps through the sprite using its full width as the stride, so clipped columns
            // are skipped at each row's start.
            int src = (i - y + skipY) * stride + skipX;
            for (int j = 0; j < spriteWidth; ++j) {
                final int pixel = spritePixels[src++];
                if (pixel != 0) {
                    final int sum = (pixelArray[dst] & 0xFEFEFE) + (pixel & 0xFEFEFE);
                    final int carry = sum & 0x1010100;
                    pixelArray[dst] = (carry - (carry >> 8) | sum);
                }
                ++dst;
            }
        }
    }
}
