/*
 * Runs up to four short-lived particle bursts in world space and draws them as screen-space
 * circles or image frames. spawnEffect takes the next of four emitter slots in turn, returns that
 * slot's old particles, and fills it from a shared pool of 59 nodes (4..62) with random offsets,
 * velocities and a type/size nibble from per-effect ranges. render projects each emitter's anchor
 * through Archive, depth-tests its center column against Archive.depthBuffer, and places each
 * particle by time since spawn. Particles that leave a box of ±64 offset units return to the free
 * list during drawing. Node data lives in static parallel arrays chained through nextNode, and
 * init must run before spawning or rendering.
 */
import javax.microedition.lcdui.Image;

public final class SpriteAnimator {

    public static int classLoaded = 1;
    /**
     * Next emitter slot to reuse; it cycles 0..3, so a fifth burst replaces the oldest.
     */
    private static int nextSlot = 0;
    private static SpriteAnimator[] emitters;
    /**
     * Indexed by an emitter's imageIndex; cells are 24x24, with the column picked by the distance
     * level and the row by the particle's size bits.
     */
    public static Image[] images = new Image[3];
    /**
     * Anchor as world coordinates multiplied by 16.
     */
    private short[] position = new short[3];
    /**
     * Multiplies the squared-time term of the vertical offset: -196 by default, 0 for effect 0.
     */
    private int tilt;
    private byte imageIndex;
    private int color;
    /**
     * App.elapsedTime at spawn; render measures particle age from it.
     */
    private int startTime;
    // Linked lists of particle nodes: entries 0..3 head each emitter's list, entry 63 heads the free list.
    private static final byte[] nextNode = new byte[64];
    private static final byte[] offsetX = new byte[64];
    private static final byte[] offsetY = new byte[64];
    private static final short[] velocityX = new short[64];
    private static final short[] velocityY = new short[64];
    // Two 4-bit entries per byte: bit 3 selects an image sprite, bits 0..2 hold the size or frame row.
    private static final byte[] frameFlags = new byte[32];
    public static final int[] palette = {-1, -12963026, -10329502, -8421505, -3027183, -161512, -14634995};
    /**
     * Maps animation frame 0..3 to the last argument of drawRegionAnchored.
     */
    private static int[] frameMap = {0, 5, 3, 6};
    private static int[] clipRect = new int[4];
    /**
     * When set, spawnEffect lowers y by 30 before storing the anchor.
     */
    public static boolean lowDetail = false;

    public static final void init() {
        emitters = new SpriteAnimator[4];
        for (int i = 0; i < emitters.length; ++i) {
            emitters[i] = new SpriteAnimator();
        }
        initFreeList();
    }

    /**
     * Removes and returns the node after head, clearing its link; an empty list returns 255,
     * because a stored -1 reads as 255 after masking.
     */
    private static int unlinkAfter(int head) {
        int slot = nextNode[head] & 255;
        if (slot != 255) {
            nextNode[head] = nextNode[slot];
            nextNode[slot] = -1;
        }
        return slot;
    }

    /**
     * Pushes slot right after head; slot must not be in any list at the time.
     */
    private static void linkAfter(int head, int slot) {
        nextNode[slot] = nextNode[head];
        nextNode[head] = (byte) slot;
    }

    /**
     * Empties the four emitter lists and pushes 4..62 onto the free list, leaving it ordered 62,
     * 61, ... 4.
     */
    public static final void initFreeList() {
        nextNode[63] = -1;
        for (int i = 0; i < 63; ++i) {
            if (i < 4) {
                nextNode[i] = -1;
            } else {
                linkAfter(63, i);
            }
        }
    }

    public static final void render(Painter painter) {
        // Starts from the full screen; in state 18 the clip is moved and resized to overlayRect,
        // and then it is inset by one pixel on each side.
        System.arraycopy(Player.fullScreenRect, 0, clipRect, 0, 4);
        if (Player.state == 18) {
            clipRect[0] += Player.overlayRect[0];
            clipRect[1] += Player.overlayRect[1];
            clipRect[2] = Player.overlayRect[2];
            clipRect[3] = Player.overlayRect[3];
        }
        clipRect[0]++;
        clipRect[1]++;
        clipRect[2] -= 2;
        clipRect[3] -= 2;
        for (int slot = 0; slot < 4; ++slot) {
            // The clip is set again for every slot because resetClip clears it at the end of each
            // pass.
            painter.setClipRect(clipRect);
            SpriteAnimator emitter = emitters[slot];
            int prev = slot;
            int node = nextNode[slot] & 255;
            if (node != 255) {
                // The elapsed difference is scaled by 1024/1000: a difference of 500 gives age 512
                // and t = 512 * 512 >> 10 = 256.
                int t = App.elapsedTime - emitter.startTime << 10;
                t /= 1000;
                int age = t;
                t = t * t >> 10;
                // Offset of 64 units along the view direction; index + 256 in the 1024-entry sine
                // table reads a quarter turn later.
                int sx = 64 * MapRenderer.sineTable[MapRenderer.viewAngle & 1023] >> 12;
                int sy = 64 * MapRenderer.sineTable[MapRenderer.viewAngle + 256 & 1023] >> 12;
                // Three points span the billboard: top and bottom give its height of 2048, and top
                // and side give its width across the view.
                Vertex top = Archive.vertexPool[0];
                top.x = emitter.position[0] + sx;
                top.y = emitter.position[1] + sy;
                top.z = emitter.position[2] + 1024;
                Vertex bottom = Archive.vertexPool[1];
                bottom.x = top.x;
                bottom.y = top.y;
                bottom.z = top.z - 2048;
                Vertex side = Archive.vertexPool[2];
                side.x = top.x - (sx << 1);
                side.y = top.y - (sy << 1);
                side.z = top.z;
                Vertex[] projected;
                // Continues only when w + z is non-negative for all three points.
                if ((projected = Archive.transformVertices(Archive.vertexPool, 3))[0].w + projected[0].z >= 0 && projected[1].w + projected[1].z >= 0 && projected[2].w + projected[2].z >= 0) {
                    Archive.projectVertices(projected, 3);
                    int span = projected[0].x;
                    int px = projected[2].x;
                    span >>= 3;
                    sx = px >> 3;
                    // Depth value of the anchor; the emitter is drawn only if it is not above the
                    // depthBuffer entry at its center column.
                    sy = 8388607 / projected[0].z;
                    int column;
                    if ((column = span + sx >> 1) >= 0 && column < Archive.screenWidth && sy <= Archive.depthBuffer[column]) {
                        // sx and sy become the projected width and height in eighth pixels and act
                        // as the particle scale.
                        int width = projected[1].x - projected[2].x;
                        span = projected[1].y - projected[0].y;
                        sx = width << 7;
                        sx /= 128;
                        sy = span << 7;
                        sy /= 128;
                        // Pixel box of the billboard, clamped to the viewport; a negative origin
                        // shrinks the size by the overhang.
                        int pw = width >> 3;
                        int ph = span >> 3;
                        px = 0 + (projected[2].x >> 3);
                        int py = 0 + (projected[0].y >> 3);
                        int[] viewport = Player.fullScreenRect;
                        if (px < 0) {
                            pw -= -px;
                            px = 0;
                        }
                        if (py < 0) {
                            ph -= -py;
                            py = 0;
                        }
                        if (pw + px > viewport[2]) {
                            pw -= px + pw - viewport[2];
                        }
                        if (ph + py > viewport[3]) {
                            ph -= py + ph - viewport[3];
                        }
                        // A negative size means the box lies fully outside the viewport.
                        if (pw >= 0 && ph >= 0) {
                            painter.clipRect(px, py, pw, ph);
                            // px and pw now hold the emitter's screen center
                            px = 0 + (projected[1].x + projected[2].x >> 4);
                            pw = 0 + (projected[0].y + projected[1].y >> 4);
                            // the emitter keeps its own colour; fog greys only what is drawn
                            painter.setColor(MapRenderer.fogDensity != 0 ? MapRenderer.toGray(emitter.color) : emitter.color);
                            while (node != 255) {
                                // Node 5 reads the high nibble of frameFlags[2].
                                int bits = frameFlags[node >> 1] >> ((node & 1) << 2) & 15;
                                int particleType = (bits & 8) != 0 ? 1 : 0;
                                int size = bits & 7;
                                // Offsets in 1/1024 units: offsetX 10, velocityX 64 and age 512
                                // give 10240 + 32768 = 43008, inside the ±65536 box.
                                ph = (offsetX[node] << 10) + velocityX[node] * age;
                                py = (offsetY[node] << 10) - (velocityY[node] * age + t * emitter.tilt);
                                if (ph >= -65536 && ph <= 65536 && py <= 65536 && py >= -65536) {
                                    // Scaling by width >> 20 maps the box edge 65536 to sx/16,
                                    // which is half the width in pixels, around the center.
                                    ph = px + (ph * sx >> 20);
                                    py = pw + (py * sy >> 20);
                                    if (particleType == 0) {
                                        // Radius grows with the projected width, capped at 1024:
                                        // size 5 at sx 512 gives 2.
                                        painter.fillCircle(ph, py, size * Math.min(sx, 1024) >> 10);
                                    } else {
                                        int level;
                                        // Widths under 342 give a negative level and draw nothing;
                                        // level 0..2 picks column (2 - level) * 24, so larger
                                        // projections use column 0.
                                        if ((level = Math.min(sx * 3 >> 10, 3) - 1) >= 0) {
                                            // Shifting the node by 6 staggers each particle's
                                            // phase; the frame advances every 256 age units, and
                                            // negative horizontal velocity plays the frames in
                                            // reverse.
                                            int frame = (node << 6) + age >> 8 & 3;
                                            if (velocityX[node] < 0) {
                                                frame = 3 - frame;
                                            }
                                            painter.drawRegionAnchored(images[emitter.imageIndex], (2 - level) * 24, size * 24, 24, 24, ph, py, 3, frameMap[frame]);
                                        }
                                    }
                                } else {
                                    // particle left its area: return it to the free list
                                    linkAfter(63, unlinkAfter(prev));
                                    // Resetting to prev makes the next step continue with the node
                                    // that followed the removed one.
                                    node = prev;
                                }
                                prev = node;
                                node = nextNode[node] & 255;
                            }
                        }
                    }
                }
            }
            painter.resetClip();
        }
    }

    /**
     * Reads the entity's x, y and z from MapRenderer.objectData at separate offsets. Category 9
     * lowers z by 26, and subtypes 15 and 16 use -1 as the colour. Effect 4 is chosen only when
     * alternate is set and the subtype's bit is set in 0x619; otherwise effect 1.
     */
    public static final void spawnHitEffect(Hud entity, boolean alternate) {
        if (entity == null) {
            return;
        } else {
            int tile = entity.index();
            int zOffset = 0;
            if (entity.def.category == 9) {
                zOffset -= 26;
            }
            int color = -14634995;
            if (entity.def.subtype == 15 || entity.def.subtype == 16) {
                color = -1;
            }
            if (alternate && (0x619 & 1 << entity.def.subtype) != 0) {
                spawnEffect(
                    4,
                    color,
                    MapRenderer.objectData[tile],
                    MapRenderer.objectData[MapRenderer.yOffset + tile],
                    MapRenderer.objectData[MapRenderer.zOffset + tile] + zOffset
                );
            } else {
                spawnEffect(
                    1,
                    color,
                    MapRenderer.objectData[tile],
                    MapRenderer.objectData[MapRenderer.yOffset + tile],
                    MapRenderer.objectData[MapRenderer.zOffset + tile] + zOffset
                );
            }
        }
    }

    public static final void spawnAt(int effectType, int color, int tileIndex) {
        spawnEffect(
            effectType,
            color,
            MapRenderer.objectData[tileIndex],
            MapRenderer.objectData[MapRenderer.yOffset + tileIndex],
            MapRenderer.objectData[MapRenderer.zOffset + tileIndex]
        );
    }

    /**
     * Defaults give 15 circle particles spread over ±64 with a -196 tilt; each case overrides part
     * of them. Each random value is min + (range * App.nextShort() >> 8), so 128 lands midway: for
     * -16..16 it gives 0.
     */
    public static final void spawnEffect(int effectType, int color, int x, int y, int z) {
        int offXMin = -64;
        int offXMax = 64;
        int offYMin = -64;
        int offYMax = 64;
        if (lowDetail) {
            y -= 30;
        }
        int velXMin = -128;
        int velXMax = 128;
        int velYMin = -32;
        int velYMax = 32;
        int tiltStart = -196;
        int spriteCount = 15;
        int solidCount = 0;
        int imageIdx = -1;
        switch(effectType) {
            case 0:
                velXMin = 0;
                velXMax = 0;
                velYMax = 0;
                velYMin = 0;
                tiltStart = 0;
                imageIdx = 0;
                solidCount = 5;
                break;
            case 1:
                offXMin = -16;
                offXMax = 16;
                offYMin = -16;
                offYMax = 16;
                velYMin = 96;
                velYMax = 110;
                break;
            case 2:
                offXMin = -16;
                offXMax = 16;
                offYMin = -16;
                offYMax = 16;
                velXMin = -32;
                velXMax = 32;
                velYMin = 64;
                velYMax = 78;
                solidCount = 0;
                imageIdx = -1;
                break;
            case 3:
                offXMin = -16;
                offXMax = 16;
                offYMin = -16;
                offYMax = 16;
                velXMin = -32;
                velXMax = 32;
                velYMin = 118;
                velYMax = 128;
                solidCount = 5;
                imageIdx = 1;
                break;
            case 4:
                offXMin = -16;
                offXMax = 16;
                offYMin = -16;
                offYMax = 16;
                velXMin = -32;
                velXMax = 32;
                velYMin = 64;
                velYMax = 78;
                solidCount = 5;
                imageIdx = 2;
                break;
            case 5:
                offXMin = -8;
                offXMax = 8;
                offYMin = -8;
                offYMax = 8;
                spriteCount = 8;
                velXMin = -128;
                velXMax = 128;
                velYMin = -128;
                velYMax = 128;
                break;
            case 6:
                offXMin = -32;
                offXMax = 32;
                offYMin = -64;
                offYMax = -40;
                solidCount = 0;
                velXMin = 0;
                velXMax = 0;
                velYMin = 0;
                velYMax = -128;
                break;
            case 7:
                offXMin = -8;
                offXMax = 8;
                offYMin = -8;
                offYMax = 8;
                velXMin = -128;
                velXMax = 128;
                velYMin = -128;
                velYMax = 128;
                break;
            case 8:
                offXMin = -16;
                offXMax = 16;
                offYMin = -15;
                offYMax = 15;
                spriteCount = 8;
                solidCount = 0;
                velXMin = 0;
                velXMax = -128;
                velYMin = 0;
                velYMax = -128;
        }
        // Slots are taken in turn, not by age or activity.
        int node = nextSlot;
        nextSlot = (nextSlot + 1) % 4;
        SpriteAnimator emitter = emitters[node];
        int emitterSlot = node;
        // release the particles still owned by this emitter slot
        for (node = unlinkAfter(node); node != 255; node = unlinkAfter(emitterSlot)) {
            linkAfter(63, node);
        }
        emitter.color = color;
        emitter.tilt = tiltStart;
        emitter.imageIndex = (byte) imageIdx;
        emitter.startTime = App.elapsedTime;
        // Coordinates must stay within ±2047 to fit a short after the multiplication by 16.
        emitter.position[0] = (short) (x << 4);
        emitter.position[1] = (short) (y << 4);
        emitter.position[2] = (short) (z << 4);
        // When the free list runs out, the burst ends early with the particles already linked.
        while (solidCount > 0 || spriteCount > 0) {
            if ((node = unlinkAfter(63)) == 255) {
                return;
            }
            int flagBits = 0;
            // spriteCount particles clear bit 3 and draw as circles of size (4 + (r * 3 >> 8)) &
            // 7, so r = 128 gives 5; solidCount particles set bit 3 and draw image rows 0..3.
            if (spriteCount > 0) {
                flagBits = 4 + (App.nextShort() * 3 >> 8) & 7;
                --spriteCount;
            } else if (solidCount > 0) {
                flagBits = (App.nextShort() % 4) | 8;
                --solidCount;
            }
            offsetX[node] = (byte) (offXMin + ((offXMax - offXMin) * App.nextShort() >> 8));
            offsetY[node] = (byte) (offYMin + ((offYMax - offYMin) * App.nextShort() >> 8));
            velocityX[node] = (short) (velXMin + ((velXMax - velXMin) * App.nextShort() >> 8));
            velocityY[node] = (short) (velYMin + ((velYMax - velYMin) * App.nextShort() >> 8));
            // Clears the node's nibble before setting it, because neighbouring nodes share the
            // byte.
            frameFlags[node >> 1] &= ~(15 << ((node & 1) << 2));
            frameFlags[node >> 1] |= flagBits << ((node & 1) << 2);
            // Prepends the node to this emitter's list.
            linkAfter(emitterSlot, node);
        }
    }
}
