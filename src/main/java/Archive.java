/**
 * Fixed-point software renderer that turns world polygons, wall segments and run-length sprites
 * into pixels and per-column depths. setCamera builds the view and projection matrices (16384 is
 * 1.0) that transformVertices and transformPoints apply. drawPolygon culls back faces and
 * transforms into the shared workVertices array. It then clips through clipQuad or clipToPlanes,
 * and rasterizeSpans projects and walks the edges, handing fog-shaded spans to spanRenderer.
 * isSegmentVisible and writeSegmentDepth read endpoints in the form projectVertices produces, and
 * drawRleSprite feeds sprite columns to spanRenderer.drawColumn. initialize must run first, since
 * it allocates every buffer and vertex array.
 */
public final class Archive {
    static int cullMode = 2;
    /**
     * Receives every span from rasterizeSpans and every sprite column from drawRleSprite; it must
     * be set before either draws, as neither checks it for null.
     */
    public static SpanRenderer spanRenderer;
    public static int frameCounter;
    /**
     * Sprite data block for drawRleSprite: it starts at dataOffset within textureData and runs for
     * texSize bytes, with its run table at the end.
     */
    static byte[] textureData;
    static int dataOffset;
    static int texSize;
    /** minU, maxU, minV, maxV of the bound texture. */
    static int[] texBounds = new int[4];
    /** The bound palette: 16 fog rows of paletteSize colours (0x00RRGGBB). */
    static int[] palette;
    /** One fog row of the palette with the sprite effect applied (selectPalette), for drawColumn. */
    static int[] colorBuffer;
    /** Blend of the pixels being drawn: 0 opaque, 1 quarter, 2/7 half, 3 additive, 4-6 scaled additive. */
    static int shadeMode;
    /** ARGB fog colour: alpha is the strongest blend, 0 is no fog. */
    static int fogColor;
    /** Set when cooldown 17 starts its fade (Game); nothing reads them. */
    static int pos;
    static int mode;
    static int[] clipBuffer;
    static int[] scratchBuffer;
    /**
     * Palette offset from computeFogShade, from 0 up to 15 times paletteSize, set just before each
     * drawSpan call.
     */
    static int shade;
    static int paletteSize;
    /**
     * texMaskU equals texWidth - 1, and texLastRow equals (texHeight - 1) * texWidth, 63 * 64 =
     * 4032, for the default 64 by 64 size.
     */
    static int texWidth = 64;
    static int texShiftU = 20;
    static int texMaskU = 63;
    static int texHeight = 64;
    static int texShiftV = 14;
    static int texLastRow = 4032;
    /**
     * When set, rasterizeSpans swaps each vertex's x and y and writes spans down columns, stepping
     * by screenWidth instead of 1; a bound sky texture clears it.
     */
    static boolean flipped;
    static int screenWidth;
    static int screenHeight;
    /**
     * Frame buffer of screenWidth * screenHeight ARGB pixels stored row by row; clear forces alpha
     * to 0xFF.
     */
    static int[] pixels;
    /**
     * One depth per screen column. Entries hold 8388607 / z, where z is the projected reciprocal
     * depth, so a smaller value is nearer, which is how both segment tests compare.
     */
    static int[] depthBuffer;
    /**
     * 4x4 fixed-point matrices with 16384 as 1.0, applied to row vectors: output component j sums
     * input x, y and z times entries j, j + 4 and j + 8, then adds entry j + 12 as translation.
     */
    static int[] viewMatrix;
    private static int[] yawMatrix;
    private static int[] projectionMatrix;
    /**
     * combinedMatrix is viewMatrix times the projection and drives transformVertices; finalMatrix
     * is yawMatrix times a projection widened by the tilt and drives transformPoints.
     */
    static int[] combinedMatrix;
    private static int[] finalMatrix;
    /**
     * Holds the polygon being transformed, clipped and rasterized; drawPolygon, clipQuad,
     * clipToPlanes and rasterizeSpans all work in place on it.
     */
    static Vertex[] workVertices;
    private static Vertex[] clipVerticesB;
    static Vertex[] vertexPool = new Vertex[18];
    /** The corner vertices MapRenderer fills for sprites. */
    static Vertex[] cornerVerts;
    /**
     * The two edge walkers that rasterizeSpans reuses for each polygon, one going backward and one
     * forward around the vertex list.
     */
    private static Edge[] edges = { new Edge(), new Edge() };
    /**
     * computeFogShade parameters: fogNear is subtracted from the reciprocal depth, and the
     * difference times 16 is divided by fogRange, so fogRange must not be 0.
     */
    public static int fogNear = 32752;
    public static int fogRange = 1;
    public static int spanCount = 0;
    /**
     * Clip rectangle in whole pixels, with clipRight and clipBottom exclusive; clear and
     * drawRleSprite keep inside it.
     */
    public static int clipLeft;
    public static int clipTop;
    public static int clipWidth;
    public static int clipHeight;
    /**
     * The clip edges in eighth pixels, for example 8 and 1999 with clipLeft 1 and clipRight 249.
     */
    static int clipMinX;
    static int clipMaxX;
    public static int clipRight;
    public static int clipBottom;
    /**
     * Projection scale and centre in eighth pixels, set by setClip and read by rasterizeSpans and
     * projectVertices.
     */
    private static int halfWidthEighths;
    private static int centerX;
    private static int halfHeightEighths;
    private static int centerY;
    /**
     * Eye position from setCamera, read only by the back-face test in drawPolygon.
     */
    private static int eyeX;
    private static int eyeY;
    private static int eyeZ;
    /**
     * Counters of culled, drawn, clipped, wholly visible and rejected polygons, only incremented
     * here.
     */
    private static int backfaceCount;
    private static int facesDrawn;
    private static int polygonCount;
    private static int clipCount;
    private static int fullyVisibleCount;
    private static int rejectedCount;

    /**
     * Allocates the matrices, vertex arrays, frame buffer and depth buffer, clears the screen, and
     * sets a camera at the origin with both field-of-view angles 250; it always returns true.
     */
    static boolean initialize(int width, int height) {
        Archive.combinedMatrix = new int[16];
        Archive.finalMatrix = new int[16];
        Archive.viewMatrix = new int[16];
        Archive.yawMatrix = new int[16];
        Archive.projectionMatrix = new int[16];
        // 20 slots leave room for each clipping plane to add a vertex and still keep a spare at
        // slot count (see clipToPlanes).
        Archive.workVertices = new Vertex[20];
        for (int i = 0; i < Archive.workVertices.length; ++i) {
            Archive.workVertices[i] = new Vertex();
        }
        for (int i = 0; i < Archive.vertexPool.length; ++i) {
            Archive.vertexPool[i] = new Vertex();
        }
        Archive.cornerVerts = new Vertex[6];
        Archive.clipVerticesB = new Vertex[6];
        for (int i = 0; i < Archive.cornerVerts.length; ++i) {
            Archive.cornerVerts[i] = new Vertex();
            Archive.clipVerticesB[i] = new Vertex();
        }
        // screenWidth and screenHeight must be stored before the buffers are sized and before
        // resetClip, which reads them.
        Archive.screenWidth = width;
        Archive.screenHeight = height;
        Archive.depthBuffer = new int[Archive.screenWidth];
        Archive.pixels = new int[Archive.screenWidth * Archive.screenHeight];
        // resetClip clears the whole screen and leaves a clip inset one pixel on each side.
        // setCamera then fills every matrix so drawing works before the first real camera call.
        resetClip();
        setCamera(0, 0, 0, 0, 0, 0, 250, 250);
        return true;
    }

    /**
     * Maps a reciprocal depth to a palette offset. Subtraction binds tighter than the shift, so
     * the whole difference is multiplied by 16. With the defaults, z >> 16 = 256 gives 32767 -
     * 32752 = 15, times 16 is 240, clamped to row 15. z >> 16 = 257 gives 32640 - 32752 < 0, so
     * row 0.
     */
    public static final int computeFogShade(final int z) {
        // Reciprocal depth becomes a distance past fogNear, and the result is clamped to 0..15
        // steps of paletteSize. The z >> 16 term must be nonzero. With fog on, z is 2^28:
        // 8388607/4096 = 2047, and 2047 - 32752 < 0, so the shade is 0.
        final int level = (8388607 / (z >> 16) - Archive.fogNear << 4) / Archive.fogRange;
        // branch-free clamp of level to the range 0..15
        final int fromTop = (level & ~level >> 31) - 15;
        // level & ~level >> 31 is level, or 0 when negative; fromTop & fromTop >> 31 keeps fromTop
        // only when negative. Level 20 gives fromTop 5, then 0 + 15 = 15; level -3 gives -15, then
        // 0.
        return ((fromTop & fromTop >> 31) + 15) * Archive.paletteSize;
    }

    /**
     * Fills only the clip rectangle: the first row is written with the colour made opaque, then
     * copied into each following row.
     */
    static void clear(final int color) {
        final int[] pixels = Archive.pixels;
        final int argb = color | 0xFF000000;
        final int start = Archive.clipLeft + Archive.clipTop * Archive.screenWidth;
        for (int i = 0; i < Archive.clipWidth; ++i) {
            pixels[start + i] = argb;
        }
        int rowStart = start;
        for (int j = 1; j < Archive.clipHeight; ++j) {
            rowStart += Archive.screenWidth;
            System.arraycopy(pixels, start, pixels, rowStart, Archive.clipWidth);
        }
    }

    /**
     * Builds a rotation from the three angles plus a translation row that sends the eye point (x,
     * y, z) to the origin, because entries 12 to 14 are minus the eye rotated by the 3x3 part.
     * Angles index MapRenderer.sineTable modulo 1024. Each entry is shifted down 2 bits and each
     * product of two down 14, so the matrix keeps 16384 as 1.0, as entry 15 shows.
     */
    private static void buildRotation(final int x, final int y, final int z, final int yaw, final int tilt, final int roll, final int[] out) {
        final int negSinYaw = MapRenderer.sineTable[yaw + 512 & 0x3FF] >> 2;
        final int cosYaw = MapRenderer.sineTable[yaw + 256 & 0x3FF] >> 2;
        final int negSinTilt = MapRenderer.sineTable[tilt + 512 & 0x3FF] >> 2;
        final int cosTilt = MapRenderer.sineTable[tilt + 256 & 0x3FF] >> 2;
        final int sinRoll = MapRenderer.sineTable[roll & 0x3FF] >> 2;
        final int cosRoll = MapRenderer.sineTable[roll + 256 & 0x3FF] >> 2;
        final int tiltSinRoll = sinRoll * negSinTilt >> 14;
        final int tiltCosRoll = cosRoll * negSinTilt >> 14;
        out[0] = (cosRoll * -negSinYaw + tiltSinRoll * cosYaw >> 14);
        out[4] = (cosRoll * cosYaw + tiltSinRoll * negSinYaw >> 14);
        out[8] = sinRoll * cosTilt >> 14;
        out[1] = -(tiltCosRoll * cosYaw + -sinRoll * -negSinYaw) >> 14;
        out[5] = -(tiltCosRoll * negSinYaw + -sinRoll * cosYaw) >> 14;
        out[9] = -(cosRoll * cosTilt) >> 14;
        out[2] = -(cosTilt * cosYaw) >> 14;
        out[6] = -(cosTilt * negSinYaw) >> 14;
        out[10] = negSinTilt;
        for (int i = 0; i < 3; ++i) {
            out[i + 12] = -(x * out[i] + y * out[i + 4] + z * out[i + 8]) >> 14;
        }
        // The last column is (0, 0, 0, 16384), so this matrix leaves w at 1.0 and adds no
        // perspective.
        out[3] = 0;
        out[7] = 0;
        out[11] = 0;
        out[15] = 16384;
    }

    /**
     * Perspective matrix: entry 5 is cosHalf / sinHalf of half fovY. Entry 0 divides that by
     * aspect, which is fov over fovY in 14-bit fixed point, so equal angles give equal x and y
     * scales.
     */
    private static void buildProjection(final int fov, final int fovY, final int[] out) {
        final int halfFovY = fovY >> 1;
        final int aspect = (fov << 14) / fovY;
        final int sinHalf = MapRenderer.sineTable[halfFovY & 0x3FF] >> 2;
        final int cosHalf = MapRenderer.sineTable[halfFovY + 256 & 0x3FF] >> 2;
        out[0] = (cosHalf << 14) / (aspect * sinHalf >> 14);
        out[4] = 0;
        out[8] = 0;
        out[12] = 0;
        out[1] = 0;
        out[5] = (cosHalf << 14) / sinHalf;
        out[9] = 0;
        out[13] = 0;
        out[2] = 0;
        out[6] = 0;
        // Clip w becomes minus view z, and clip z becomes minus view z minus 512. The clippers' w
        // + z >= 0 test therefore keeps only points with w of roughly 256 or more, and w - z is
        // always about 512.
        out[10] = -16384;
        out[14] = -512;
        out[3] = 0;
        out[7] = 0;
        out[11] = -16384;
        out[15] = 0;
    }

    /**
     * out = a * b, with each sum shifted down 14 bits. out must be a different array from a and b,
     * since entries are written while both are still being read.
     */
    private static void multiplyMatrices(final int[] a, final int[] b, final int[] out) {
        for (int i = 0; i < 4; ++i) {
            for (int j = 0; j < 4; ++j) {
                out[(i << 2) + j] = (a[i << 2] * b[j] + a[(i << 2) + 1] * b[j + 4] + a[(i << 2) + 2] * b[j + 8] + a[(i << 2) + 3] * b[j + 12] >> 14);
            }
        }
    }

    /**
     * Stores the clip rectangle and derives the values rasterizeSpans and drawRleSprite use;
     * halfWidthEighths = width * 4 is half the width in eighth pixels.
     */
    private static void setClip(final int left, final int top, final int width, final int height) {
        Archive.clipLeft = left;
        Archive.clipTop = top;
        Archive.clipWidth = width;
        Archive.clipHeight = height;
        Archive.clipRight = left + width;
        Archive.clipBottom = top + height;
        Archive.clipMinX = Archive.clipLeft << 3;
        Archive.clipMaxX = (Archive.clipRight << 3) + 8 - 1;
        Archive.halfWidthEighths = Archive.clipWidth << 2;
        Archive.halfHeightEighths = Archive.clipHeight << 2;
        // Centre in eighth pixels, minus half a pixel. halfWidthEighths is the half-width in eighths. For
        // width 250, centerX = 996 and x/w = 1 maps to 1996, which is 249.5 px.
        Archive.centerX = (left + width / 2 << 3) - 4;
        Archive.centerY = (top + height / 2 << 3) - 4;
    }

    /**
     * Clears the full screen to opaque black under a temporary full-screen clip, then keeps a clip
     * one pixel smaller on every side than asked, leaving a border. It also clears bit 0x40 of
     * Player.dirtyFlags.
     */
    static void setClipRect(final int left, final int top, final int width, final int height) {
        if (Archive.clipLeft == left && Archive.clipTop == top && Archive.clipWidth == width && Archive.clipHeight == height) {
            return;
        }
        setClip(0, 0, Archive.screenWidth, Archive.screenHeight);
        clear(0);
        setClip(left + 1, top + 1, width - 2, height - 2);
        Player.dirtyFlags &= 0xFFFFFFBF;
    }

    public static void resetClip() {
        setClipRect(0, 0, Archive.screenWidth, Archive.screenHeight);
    }

    /**
     * Builds every matrix for a new eye and orientation. combinedMatrix must be multiplied out
     * before projectionMatrix is rebuilt for finalMatrix, because both products share that array.
     * The second projection widens fov by the tilt's distance from 0: tilt 1000 becomes -24 and
     * adds 24, while tilt 100 adds 100.
     */
    static void setCamera(final int eyeX, final int eyeY, final int eyeZ, final int angle, int tilt, final int roll, final int fov, final int fovY) {
        Archive.eyeX = eyeX;
        Archive.eyeY = eyeY;
        Archive.eyeZ = eyeZ;
        final int yaw = angle & 0x3FF;
        tilt &= 0x3FF;
        buildRotation(eyeX, eyeY, eyeZ, yaw, tilt, roll, Archive.viewMatrix);
        buildRotation(eyeX, eyeY, 0, yaw, 0, 0, Archive.yawMatrix);
        buildProjection(fov, fovY, Archive.projectionMatrix);
        multiplyMatrices(Archive.viewMatrix, Archive.projectionMatrix, Archive.combinedMatrix);
        buildProjection(fov + Math.abs(tilt > 512 ? (tilt - 1024) : tilt), fovY, Archive.projectionMatrix);
        multiplyMatrices(Archive.yawMatrix, Archive.projectionMatrix, Archive.finalMatrix);
    }

    /**
     * Moves a world point along the camera axes, read from columns 0, 1 and 2 of viewMatrix.
     * Forward and lift are negated because clip w is minus view z, so a positive forward moves the
     * point away from the eye. A positive lift moves it toward negative view y, which projects to
     * a smaller screen y.
     */
    static void offsetVertex(final Vertex vertex, final int forward, final int side, final int lift) {
        if (forward != 0) {
            final int negForward = -forward;
            vertex.x += Archive.viewMatrix[2] * negForward >> 14;
            vertex.y += Archive.viewMatrix[6] * negForward >> 14;
            vertex.z += Archive.viewMatrix[10] * negForward >> 14;
        }
        if (side != 0) {
            vertex.x += Archive.viewMatrix[0] * side >> 14;
            vertex.y += Archive.viewMatrix[4] * side >> 14;
            vertex.z += Archive.viewMatrix[8] * side >> 14;
        }
        if (lift != 0) {
            final int negLift = -lift;
            vertex.x += Archive.viewMatrix[1] * negLift >> 14;
            vertex.y += Archive.viewMatrix[5] * negLift >> 14;
            vertex.z += Archive.viewMatrix[9] * negLift >> 14;
        }
    }

    /**
     * Draws one world polygon of count vertices, with count at least 3. MapRenderer.layerMask bit
     * 0 gates the whole call and bit 1 gates everything after the transform. Four-vertex polygons
     * take clipQuad's quick test; others go straight to full clipping from plane 0.
     */
    static void drawPolygon(final Vertex[] polygon, final int count) {
        if ((MapRenderer.layerMask & 0x1) == 0x0) {
            return;
        }
        if (Archive.cullMode != 0) {
            final Vertex a = polygon[0];
            final Vertex b = polygon[1];
            final Vertex c = polygon[2];
            final int abx = b.x - a.x;
            final int aby = b.y - a.y;
            final int abz = b.z - a.z;
            final int acx = c.x - a.x;
            final int acy = c.y - a.y;
            final int acz = c.z - a.z;
            // Dot of the eye offset with the face normal; the cross product is rescaled by 14 bits
            // first. Only the first three vertices count, so count must be at least 3.
            final int facing = (Archive.eyeX - a.x) * (aby * acz - abz * acy >> 14) + (Archive.eyeY - a.y) * (abz * acx - abx * acz >> 14) + (Archive.eyeZ - a.z) * (abx * acy - aby * acx >> 14);
            // cullMode 2 drops faces with a negative result, 1 drops positive ones, and 0 culls
            // nothing.
            if ((Archive.cullMode == 2 && facing < 0) || (Archive.cullMode == 1 && facing > 0)) {
                ++Archive.backfaceCount;
                return;
            }
        }
        ++Archive.facesDrawn;
        // transformed is workVertices itself, which clipQuad receives and clipToPlanes reads
        // directly.
        final Vertex[] transformed = transformVertices(polygon, count);
        if ((MapRenderer.layerMask & 0x2) == 0x0) {
            return;
        }
        if (count == 4) {
            clipQuad(transformed[0], transformed[1], transformed[2], transformed[3]);
            return;
        }
        clipToPlanes(0, count);
    }

    /**
     * Transforms count world vertices by combinedMatrix into the first count slots of
     * workVertices, copying u and v, and returns that shared array, so each call overwrites the
     * previous result.
     */
    static Vertex[] transformVertices(final Vertex[] source, final int count) {
        final int[] combinedMatrix = Archive.combinedMatrix;
        for (int i = 0; i < count; ++i) {
            final Vertex src = source[i];
            final Vertex dst = Archive.workVertices[i];
            final int x = src.x;
            final int y = src.y;
            final int z = src.z;
            dst.x = (x * combinedMatrix[0] + y * combinedMatrix[4] + z * combinedMatrix[8] >> 14) + combinedMatrix[12];
            dst.y = (x * combinedMatrix[1] + y * combinedMatrix[5] + z * combinedMatrix[9] >> 14) + combinedMatrix[13];
            dst.z = (x * combinedMatrix[2] + y * combinedMatrix[6] + z * combinedMatrix[10] >> 14) + combinedMatrix[14];
            dst.w = (x * combinedMatrix[3] + y * combinedMatrix[7] + z * combinedMatrix[11] >> 14) + combinedMatrix[15];
            dst.u = src.u;
            dst.v = src.v;
        }
        return Archive.workVertices;
    }

    /**
     * Transforms source[0] and source[1] by finalMatrix using only their x and y. It writes x, z
     * and w plus u and v, the fields clipSegment's plane tests read.
     */
    static Vertex[] transformPoints(final Vertex[] source, final int count) {
        final int[] finalMatrix = Archive.finalMatrix;
        for (int i = 0; i < 2; ++i) {
            final Vertex src = source[i];
            final Vertex dst = Archive.workVertices[i];
            final int x = src.x;
            final int y = src.y;
            dst.x = (x * finalMatrix[0] + y * finalMatrix[4] >> 14) + finalMatrix[12];
            dst.z = (x * finalMatrix[2] + y * finalMatrix[6] >> 14) + finalMatrix[14];
            dst.w = (x * finalMatrix[3] + y * finalMatrix[7] >> 14) + finalMatrix[15];
            dst.u = src.u;
            dst.v = src.v;
        }
        return Archive.workVertices;
    }

    /**
     * Tests the four corners against planes 0 to 4 in order: x >= -w, x <= w, y >= -w, y <= w and
     * z >= -w. If all four lie outside one plane, the quad is rejected. If only some do,
     * clipToPlanes starts at that plane, since every earlier plane already holds all four. The
     * corners must be workVertices[0] to [3], because the later steps read that array.
     */
    static void clipQuad(final Vertex a, final Vertex b, final Vertex c, final Vertex d) {
        ++Archive.polygonCount;
        for (int i = 0; i < 5; ++i) {
            int distA;
            int distB;
            int distC;
            int distD;
            switch (i) {
                case 1: {
                    distA = a.w - a.x;
                    distB = b.w - b.x;
                    distC = c.w - c.x;
                    distD = d.w - d.x;
                    break;
                }
                case 2: {
                    distA = a.w + a.y;
                    distB = b.w + b.y;
                    distC = c.w + c.y;
                    distD = d.w + d.y;
                    break;
                }
                case 3: {
                    distA = a.w - a.y;
                    distB = b.w - b.y;
                    distC = c.w - c.y;
                    distD = d.w - d.y;
                    break;
                }
                case 4: {
                    distA = a.w + a.z;
                    distB = b.w + b.z;
                    distC = c.w + c.z;
                    distD = d.w + d.z;
                    break;
                }
                case 5: {
                    distA = a.w - a.z;
                    distB = b.w - b.z;
                    distC = c.w - c.z;
                    distD = d.w - d.z;
                    break;
                }
                default: {
                    distA = a.w + a.x;
                    distB = b.w + b.x;
                    distC = c.w + c.x;
                    distD = d.w + d.x;
                    break;
                }
            }
            // Bit k is set when corner k lies outside; 15 means every corner is out.
            final int outside = ((distA < 0) ? 1 : 0) | ((distB < 0) ? 2 : 0) | ((distC < 0) ? 4 : 0) | ((distD < 0) ? 8 : 0);
            if (outside != 0) {
                if (outside == 15) {
                    ++Archive.rejectedCount;
                    return;
                }
                ++Archive.clipCount;
                clipToPlanes(i, 4);
                return;
            }
        }
        ++Archive.fullyVisibleCount;
        rasterizeSpans(4);
    }

    /**
     * Clips the polygon in workVertices in place against each plane from plane up to 4, then
     * rasterizes it unless fewer than 3 vertices survive. A clip value below 0 is outside, and 0
     * counts as inside.
     */
    private static void clipToPlanes(int plane, int count) {
        // clip the polygon in workVertices against each remaining frustum plane in turn
        for (; plane < 5; ++plane) {
            switch (plane) {
                case 1: {
                    for (int j = 0; j < count; ++j) {
                        Archive.workVertices[j].clip = Archive.workVertices[j].w - Archive.workVertices[j].x;
                    }
                    break;
                }
                case 2: {
                    for (int j = 0; j < count; ++j) {
                        Archive.workVertices[j].clip = Archive.workVertices[j].w + Archive.workVertices[j].y;
                    }
                    break;
                }
                case 3: {
                    for (int j = 0; j < count; ++j) {
                        Archive.workVertices[j].clip = Archive.workVertices[j].w - Archive.workVertices[j].y;
                    }
                    break;
                }
                case 4: {
                    for (int j = 0; j < count; ++j) {
                        Archive.workVertices[j].clip = Archive.workVertices[j].w + Archive.workVertices[j].z;
                    }
                    break;
                }
                case 5: {
                    for (int j = 0; j < count; ++j) {
                        Archive.workVertices[j].clip = Archive.workVertices[j].w - Archive.workVertices[j].z;
                    }
                    break;
                }
                default: {
                    for (int j = 0; j < count; ++j) {
                        Archive.workVertices[j].clip = Archive.workVertices[j].w + Archive.workVertices[j].x;
                    }
                    break;
                }
            }
            for (int cur = 0; cur < count; ++cur) {
                int next;
                if ((next = cur + 1) == count) {
                    next = 0;
                }
                if ((Archive.workVertices[cur].clip < 0) != (Archive.workVertices[next].clip < 0)) {
                    // the edge crosses the plane: insert an intersection vertex after cur
                    int after;
                    // An inserted vertex reuses the spare object at slot count, just past the live
                    // vertices. Later vertices shift up one slot, so the successor index moves
                    // with them. When cur is the last vertex, slot cur+1 already is the spare.
                    if ((after = count - 1 - cur) > 0) {
                        final Vertex spare = Archive.workVertices[count];
                        System.arraycopy(Archive.workVertices, cur + 1, Archive.workVertices, cur + 2, after);
                        Archive.workVertices[cur + 1] = spare;
                        ++next;
                    }
                    final Vertex inserted = Archive.workVertices[cur + 1];
                    inserted.clip = 0;
                    Vertex inside;
                    Vertex outside;
                    if (Archive.workVertices[cur].clip < 0) {
                        inside = Archive.workVertices[next];
                        outside = Archive.workVertices[cur];
                    }
                    else {
                        inside = Archive.workVertices[cur];
                        outside = Archive.workVertices[next];
                    }
                    // t is the fraction from inside to outside at which clip reaches 0, with 16
                    // fraction bits: inside 30 and outside -10 give 30 * 65536 / 40 = 49152, which
                    // is 0.75. The shift stays in int range only while inside.clip is below 32768.
                    final int t = (inside.clip << 16) / (inside.clip - outside.clip);
                    inserted.x = inside.x + ((outside.x - inside.x) * t >> 16);
                    inserted.y = inside.y + ((outside.y - inside.y) * t >> 16);
                    inserted.z = inside.z + ((outside.z - inside.z) * t >> 16);
                    inserted.w = inside.w + ((outside.w - inside.w) * t >> 16);
                    inserted.u = inside.u + ((outside.u - inside.u) * t >> 16);
                    inserted.v = inside.v + ((outside.v - inside.v) * t >> 16);
                    ++count;
                    // Skip the new vertex, whose clip is 0. Testing the edge from it to next would
                    // find a second crossing and insert a duplicate.
                    ++cur;
                }
            }
            // drop the vertices that lie outside the plane
            for (int j = 0; j < count; ++j) {
                final Vertex dropped;
                if ((dropped = Archive.workVertices[j]).clip < 0) {
                    System.arraycopy(Archive.workVertices, j + 1, Archive.workVertices, j, count - 1 - j);
                    --j;
                    --count;
                    // Dropped vertices are rotated past the live count rather than discarded. The
                    // array keeps every Vertex object, so later planes still find spares at slot
                    // count.
                    Archive.workVertices[count] = dropped;
                }
            }
            // A polygon cut down to fewer than three vertices has no area and draws nothing.
            if (count < 3) {
                return;
            }
        }
        rasterizeSpans(count);
    }

    /**
     * Clips a two-point segment in place against x >= -w, x <= w and z >= -w, moving an outside
     * endpoint onto the plane. It returns false when both ends lie outside one plane.
     */
    static boolean clipSegment(final Vertex[] segment) {
        final Vertex a = segment[0];
        final Vertex b = segment[1];
        for (int i = 0; i < 3; ++i) {
            int distA;
            int distB;
            switch (i) {
                case 1: {
                    distA = a.w - a.x;
                    distB = b.w - b.x;
                    break;
                }
                case 2: {
                    distA = a.w + a.z;
                    distB = b.w + b.z;
                    break;
                }
                default: {
                    distA = a.w + a.x;
                    distB = b.w + b.x;
                    break;
                }
            }
            final int outside = ((distA < 0) ? 1 : 0) | ((distB < 0) ? 2 : 0);
            if (outside != 0) {
                if (outside == 3) {
                    return false;
                }
                switch (outside) {
                    case 1: {
                        // t is where the plane cuts, measured from the inside end b, with 14
                        // fraction bits: distB 60 and distA -20 give 60 * 16384 / 80 = 12288,
                        // which is 0.75, so a moves three quarters of the way from b to a.
                        final int t = (distB << 14) / (distB - distA);
                        a.x = b.x + ((a.x - b.x) * t >> 14);
                        a.y = b.y + ((a.y - b.y) * t >> 14);
                        a.z = b.z + ((a.z - b.z) * t >> 14);
                        a.w = b.w + ((a.w - b.w) * t >> 14);
                        a.u = b.u + ((a.u - b.u) * t >> 14);
                        a.v = b.v + ((a.v - b.v) * t >> 14);
                        break;
                    }
                    case 2: {
                        final int t = (distA << 14) / (distA - distB);
                        b.x = a.x + ((b.x - a.x) * t >> 14);
                        b.y = a.y + ((b.y - a.y) * t >> 14);
                        b.z = a.z + ((b.z - a.z) * t >> 14);
                        b.w = a.w + ((b.w - a.w) * t >> 14);
                        b.u = a.u + ((b.u - a.u) * t >> 14);
                        b.v = a.v + ((b.v - a.v) * t >> 14);
                        break;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Converts clipped points to screen space: x and y become eighth pixels around the clip
     * centre, z becomes 8388607 / w, and u and v are multiplied by that z so they can be
     * interpolated linearly and divided later. w must not be 0; points past the near plane have w
     * of roughly 256 or more, which keeps z near or below 32767.
     */
    static void projectVertices(final Vertex[] vertices, final int count) {
        for (int i = 0; i < count; ++i) {
            final Vertex vertex;
            (vertex = vertices[i]).x = Archive.centerX + vertex.x * Archive.halfWidthEighths / vertex.w;
            vertex.y = Archive.centerY + vertex.y * Archive.halfHeightEighths / vertex.w;
            vertex.z = 8388607 / vertex.w;
            vertex.u *= vertex.z;
            vertex.v *= vertex.z;
        }
    }

    /**
     * Projects the polygon in workVertices as projectVertices does, then fills it row by row.
     * layerMask bit 2 gates everything, and bit 3 gates everything after the projection, which
     * still counts in SpanRenderer.drawCount.
     */
    private static void rasterizeSpans(final int count) {
        if ((MapRenderer.layerMask & 0x4) == 0x0) {
            return;
        }
        for (int i = 0; i < count; ++i) {
            final Vertex vertex;
            (vertex = Archive.workVertices[i]).x = Archive.centerX + vertex.x * Archive.halfWidthEighths / vertex.w;
            vertex.y = Archive.centerY + vertex.y * Archive.halfHeightEighths / vertex.w;
            // With the sky texture bound, u and v come from the screen position plus the scroll,
            // and w is fixed at 1024. Every vertex then gets z = 8191, so the sky ignores
            // perspective.
            if (MapRenderer.skyTextureBound) {
                Archive.flipped = false;
                vertex.u = MapRenderer.skyScrollU + (vertex.x << 7 >> 8);
                vertex.v = MapRenderer.skyScrollV + (vertex.y << 7 >> 8);
                vertex.w = 1024;
            }
            vertex.z = 8388607 / vertex.w;
            vertex.u *= vertex.z;
            vertex.v *= vertex.z;
        }
        ++SpanRenderer.drawCount;
        if ((MapRenderer.layerMask & 0x8) == 0x0) {
            return;
        }
        // Swapping x and y turns rows into columns; the spans later step by screenWidth to write
        // them downward.
        if (Archive.flipped) {
            for (int j = 0; j < count; ++j) {
                final int x = Archive.workVertices[j].x;
                Archive.workVertices[j].x = Archive.workVertices[j].y;
                Archive.workVertices[j].y = x;
            }
        }
        // start both edges at the topmost vertex
        int topY = Archive.workVertices[0].y;
        int indexA = 0;
        for (int k = 1; k < count; ++k) {
            if (Archive.workVertices[k].y < topY) {
                topY = Archive.workVertices[k].y;
                indexA = k;
            }
        }
        int indexB = indexA;
        Vertex vertexA = Archive.workVertices[indexA];
        Vertex vertexB = Archive.workVertices[indexB];
        // The first pixel row at or below the top vertex: an eighth-pixel y of 9 starts at row 2.
        int row = topY + 7 >> 3;
        final Edge edgeA = Archive.edges[0];
        final Edge edgeB = Archive.edges[1];
        edgeB.endRow = row;
        edgeA.endRow = row;
        final int step = Archive.flipped ? Archive.screenWidth : 1;
        final int start = indexA;
        // edgeA walks backward and edgeB forward around the vertex list, starting from the top
        // vertex. A walker whose edge ends at this row moves on to its next edge, and drawing
        // stops once both reach the same vertex.
        while (true) {
            if (row == edgeA.endRow) {
                if (indexA == indexB && indexA != start) {
                    return;
                }
                indexA = ((indexA == 0) ? (count - 1) : (indexA - 1));
                final Vertex prevA = vertexA;
                vertexA = Archive.workVertices[indexA];
                edgeA.setup(prevA, vertexA);
            }
            if (row == edgeB.endRow) {
                if (indexA == indexB) {
                    return;
                }
                if (++indexB == count) {
                    indexB = 0;
                }
                final Vertex prevB = vertexB;
                vertexB = Archive.workVertices[indexB];
                edgeB.setup(prevB, vertexB);
            }
            // Rows are drawn up to the nearer of the two edge ends; if row is already past it, no
            // rows remain.
            final int end = (edgeA.endRow < edgeB.endRow) ? edgeA.endRow : edgeB.endRow;
            if (row > end) {
                return;
            }
            while (row != end) {
                Edge left;
                Edge right;
                if (edgeB.x < edgeA.x) {
                    left = edgeB;
                    right = edgeA;
                }
                else {
                    left = edgeA;
                    right = edgeB;
                }
                // Edge x is in eighth pixels with 16 fraction bits, so adding 2^19 - 1 and
                // shifting by 19 rounds up to a whole column: 100 eighths (12.5 px), stored as
                // 6553600, gives column 13.
                final int startCol = left.x + 524287 >> 19;
                final int endCol;
                if ((endCol = right.x + 524287 >> 19) > startCol) {
                    final int offset = (Archive.flipped ? (startCol * Archive.screenWidth + row) : (row * Archive.screenWidth + startCol));
                    final int width = right.x - left.x >> 16;
                    final int zLeft = left.z >> 16;
                    // Dividing by the edge's z removes the perspective weighting, giving texture u
                    // and v at each end; across the span they are then interpolated linearly.
                    final int uLeft = left.u / zLeft << 16;
                    final int vLeft = left.v / zLeft << 16;
                    final int zRight = right.z >> 16;
                    final int uRight = right.u / zRight << 16;
                    final int vRight = right.v / zRight << 16;
                    // A span under one eighth pixel wide uses the right end's coordinates with
                    // zero gradients, which avoids dividing by 0.
                    if (width == 0) {
                        Archive.shade = computeFogShade(MapRenderer.skyTextureBound ? 268435456 : right.z);
                        Archive.spanRenderer.drawSpan(offset, uRight, vRight, step, 0, 0, 0, endCol - startCol);
                    }
                    else {
                        // pre is the distance in eighths from the left edge to the first drawn
                        // column, so u and v start at that column. du, dv and dz are per eighth
                        // pixel and are shifted up 3 to give a whole-pixel step.
                        final int pre = (startCol << 3) - (left.x >> 16);
                        final int dz = (right.z - left.z) / width;
                        final int du = (uRight - uLeft) / width;
                        final int dv = (vRight - vLeft) / width;
                        Archive.shade = computeFogShade(MapRenderer.skyTextureBound ? 268435456 : left.z);
                        Archive.spanRenderer.drawSpan(offset, uLeft + du * pre, vLeft + dv * pre, step, du << 3, dv << 3, dz << 3, endCol - startCol);
                    }
                }
                edgeB.x += edgeB.xStep;
                edgeB.z += edgeB.zStep;
                edgeB.u += edgeB.uStep;
                edgeB.v += edgeB.vStep;
                edgeA.x += edgeA.xStep;
                edgeA.z += edgeA.zStep;
                edgeA.u += edgeA.uStep;
                edgeA.v += edgeA.vStep;
                ++row;
            }
        }
    }

    /**
     * Reports whether any column from start.x to end.x is nearer than the stored depth. The
     * columns are eighth pixels rounded up and clamped to the depth buffer. z is the projected
     * reciprocal from projectVertices, stepped by dz per column, and must stay nonzero.
     */
    static boolean isSegmentVisible(final Vertex start, final Vertex end, final boolean b) {
        final int startCol = start.x + 7 >> 3;
        final int endCol = end.x + 7 >> 3;
        final int[] depthBuffer = Archive.depthBuffer;
        int col;
        if ((col = startCol) < 0) {
            col = 0;
        }
        int stop;
        if ((stop = endCol) > depthBuffer.length) {
            stop = depthBuffer.length;
        }
        if (stop <= col) {
            return false;
        }
        final int dz = (end.z - start.z) / (stop - col);
        // Moves z from start.x to the first column's position: start.x 20 begins at column 3, 4
        // eighths on, so half of dz is added.
        int z = start.z + (dz * ((col << 3) - start.x) >> 3);
        while (col < stop) {
            if (8388607 / z < depthBuffer[col]) {
                return true;
            }
            ++col;
            z += dz;
        }
        return false;
    }

    /**
     * Walks the columns as isSegmentVisible does, but stores each nearer depth and returns whether
     * any entry changed. A segment whose end.x is at or left of start.x changes nothing.
     */
    static boolean writeSegmentDepth(final Vertex start, final Vertex end) {
        final int startCol = start.x + 7 >> 3;
        final int endCol = end.x + 7 >> 3;
        final int[] depthBuffer = Archive.depthBuffer;
        int col;
        if ((col = startCol) < 0) {
            col = 0;
        }
        int stop;
        if ((stop = endCol) > depthBuffer.length) {
            stop = depthBuffer.length;
        }
        if (stop <= col) {
            return false;
        }
        final int dz = (end.z - start.z) / (stop - col);
        int z = start.z + (dz * ((col << 3) - start.x) >> 3);
        boolean changed = false;
        while (col < stop) {
            final int depth;
            if ((depth = 8388607 / z) < depthBuffer[col]) {
                depthBuffer[col] = depth;
                changed = true;
            }
            ++col;
            z += dz;
        }
        return changed;
    }

    /**
     * Draws a run-length sprite column by column between left.x and right.x, scaled to the height
     * from top.y to left.y. Flag 0x20000 mirrors columns and 0x40000 flips rows. The cursor of
     * column, runPtr and dataPos keeps its place between screen columns, so neighbouring columns
     * seek only a short way.
     */
    static void drawRleSprite(final Vertex left, final Vertex right, final Vertex top, final int flags) {
        int column = 0;
        // Pixels per texel row with 12 fraction bits. This equals the eighth-pixel height times 8,
        // so 64 px tall gives 4096, which is 1.0. left.y must exceed top.y.
        final int rowScale = (left.y - top.y << 12) / 64 >> 3;
        final int topRow = top.y >> 3;
        // texStep is texels per pixel with 12 fraction bits, computed as 2^24 / rowScale: rowScale
        // 4096 (1.0) gives 4096, one texel per pixel, and rowScale 8192 gives 2048.
        int texStep = 16777216 / rowScale;
        if (0 != (flags & 0x40000)) {
            texStep = -texStep;
        }
        final byte[] textureData = Archive.textureData;
        final int dataOffset = Archive.dataOffset;
        final int dataLength = Archive.texSize;
        // the last two bytes of the block hold the size of the run-count table that precedes them
        final int countTable = dataOffset + (dataLength - ((textureData[dataOffset + dataLength - 1] & 0xFF) << 8 | textureData[dataOffset + dataLength - 2] & 0xFF)) - 2;
        final int minU = Archive.texBounds[0];
        final int maxU = Archive.texBounds[1];
        // Run pairs start after the count nibbles for columns texBounds[0] up to
        // texBounds[1].
        int runPtr = countTable + (maxU - minU + 1 >> 1);
        // Texel data for the runs lies back to back from dataOffset, so dataPos advances by each
        // run's length.
        int dataPos = dataOffset;
        int startX = left.x + 7 >> 3;
        int endX = right.x + 7 >> 3;
        if (startX < Archive.clipLeft) {
            startX = Archive.clipLeft;
        }
        if (endX > Archive.clipRight) {
            endX = Archive.clipRight;
        }
        if (endX - startX <= 0) {
            return;
        }
        final int du = (right.u - left.u) / (endX - startX);
        for (int u = left.u, x = startX; x < endX; ++x, u += du) {
            // The texture column comes from u divided by left's z; only columns from minU up to
            // but not including maxU are drawn.
            int texColumn = (u / left.z << 6) / 64 >> 4;
            if (0 != (flags & 0x20000)) {
                texColumn = 63 - texColumn;
            }
            if (texColumn >= minU && texColumn < maxU) {
                final int target = texColumn - minU;
                // seek forward or backward through the run data to the wanted column
                for (; column < target; ++column) {
                    // Each column's run count is a nibble, the low one for even columns and the
                    // high one for odd; & 0xF discards the byte's sign extension.
                    int runs = textureData[countTable + (column >> 1)] >> ((column & 1) << 2) & 0xF;
                    while (runs-- > 0) {
                        dataPos += textureData[runPtr + 1];
                        runPtr += 2;
                    }
                }
                while (column > target) {
                    --column;
                    int runs = textureData[countTable + (column >> 1)] >> ((column & 1) << 2) & 0xF;
                    while (runs-- > 0) {
                        // When stepping back, runPtr - 1 is the length byte of the pair just
                        // before runPtr.
                        dataPos -= textureData[runPtr - 1];
                        runPtr -= 2;
                    }
                }
                int runs = textureData[countTable + (column >> 1)] >> ((column & 1) << 2) & 0xF;
                while (runs-- > 0) {
                    int startRow = textureData[runPtr++];
                    final byte runLength = textureData[runPtr++];
                    int texPos = dataPos << 12;
                    dataPos += runLength;
                    if (0 != (flags & 0x40000)) {
                        // Flipped rows mirror the run within the 64-row sprite and read it from
                        // its last texel: startRow 10 with length 5 becomes 49.
                        startRow = 64 - (startRow + runLength);
                        texPos += (runLength << 12) - 1;
                    }
                    int y = topRow + (startRow * rowScale >> 12);
                    int height = rowScale * runLength >> 12;
                    // Rows above the clip are skipped by advancing texPos by texStep for each row
                    // cut.
                    if (y < Archive.clipTop) {
                        final int cut = Archive.clipTop - y;
                        height -= cut;
                        texPos += cut * texStep;
                        y = Archive.clipTop;
                    }
                    if (y + height > Archive.clipBottom) {
                        height = Archive.clipBottom - y;
                    }
                    if (height > 0) {
                        Archive.spanRenderer.drawColumn(x + y * Archive.screenWidth, texPos, Archive.screenWidth, texStep, height);
                    }
                }
                // The run pointers now sit at the next column's runs, so the cursor moves on with
                // them.
                ++column;
            }
        }
    }
}
