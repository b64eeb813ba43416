/**
 * Static state for a software renderer. Matrices are fixed point with 16384 as 1.0, and screen x
 * and y are kept in eighths of a pixel. All scratch vertices and edges are shared, so calls must
 * not overlap or nest.
 */
public final class Archive {
    static int blendMode = 2;
    public static SpanRenderer spanRenderer;
    public static int frameCounter;
    static byte[] textureData;
    static int dataOffset;
    static int texSize;
    static int[] textureRange = new int[4];
    /** textureRange: minU, maxU, minV, maxV of the bound texture. */
    static int[] texBounds = textureRange;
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
    static int shade;
    static int paletteSize;
    static int texWidth = 64;
    static int texShiftU = 20;
    static int texMaskU = 63;
    static int texHeight = 64;
    static int texShiftV = 14;
    static int texLastRow = 4032;
    static boolean flipped;
    static int screenWidth;
    static int screenHeight;
    static int[] pixels;
    static int[] depthBuffer;
    static int[] viewMatrix;
    private static int[] projMatrix;
    private static int[] scratchMatrix;
    static int[] combinedMatrix;
    private static int[] finalMatrix;
    static Vertex[] workVertices;
    private static Vertex[] clipVerticesA;
    private static Vertex[] clipVerticesB;
    static Vertex[] vertexPool = new Vertex[18];
    /** The 18 input vertices of vertexPool under the name MapRenderer uses. */
    static Vertex[] verts = vertexPool;
    /** clipVerticesA, the corner vertices MapRenderer fills for sprites. */
    static Vertex[] cornerVerts;
    private static Edge[] edges = { new Edge(), new Edge() };
    public static int fogNear = 32752;
    public static int fogRange = 1;
    public static int spanCount = 0;
    public static int clipLeft;
    public static int clipTop;
    public static int clipWidth;
    public static int clipHeight;
    static int clipMinX;
    static int clipMaxX;
    public static int clipRight;
    public static int clipBottom;
    private static int scaleX4;
    private static int centerX;
    private static int scaleY4;
    private static int centerY;
    private static int eyeX;
    private static int eyeY;
    private static int eyeZ;
    private static int backfaceCount;
    private static int facesDrawn;
    private static int polygonCount;
    private static int clipCount;
    private static int fullyVisibleCount;
    private static int rejectedCount;

    static boolean initialize(int n, int n2) {
        Archive.combinedMatrix = new int[16];
        Archive.finalMatrix = new int[16];
        Archive.viewMatrix = new int[16];
        Archive.projMatrix = new int[16];
        Archive.scratchMatrix = new int[16];
        // 20 slots leave room for each clipping plane to add a vertex and still keep a spare at
        // slot n.
        Archive.workVertices = new Vertex[20];
        for (int i = 0; i < Archive.workVertices.length; ++i) {
            Archive.workVertices[i] = new Vertex();
        }
        for (int i = 0; i < Archive.vertexPool.length; ++i) {
            Archive.vertexPool[i] = new Vertex();
        }
        Archive.cornerVerts = Archive.clipVerticesA = new Vertex[6];
        Archive.clipVerticesB = new Vertex[6];
        for (int i = 0; i < Archive.clipVerticesA.length; ++i) {
            Archive.clipVerticesA[i] = new Vertex();
            Archive.clipVerticesB[i] = new Vertex();
        }
        Archive.screenWidth = n;
        Archive.screenHeight = n2;
        // Depth is stored once per screen column, not per pixel.
        Archive.depthBuffer = new int[Archive.screenWidth];
        Archive.pixels = new int[Archive.screenWidth * Archive.screenHeight];
        // resetClip clears pixels and needs screenWidth, so it must come after both are set.
        // setCamera needs the matrices allocated above.
        resetClip();
        setCamera(0, 0, 0, 0, 0, 0, 250, 250);
        return true;
    }

    public static final int computeDepthScale(final int n) {
        // Reciprocal depth becomes a distance past fogNear, and the result is clamped to 0..15
        // steps of paletteSize. The z >> 16 term must be nonzero. With fog on, z is 2^28:
        // 8388607/4096 = 2047, and 2047 - 32752 < 0, so the shade is 0.
        final int n2 = (8388607 / (n >> 16) - Archive.fogNear << 4) / Archive.fogRange;
        // branch-free clamp of n2 to the range 0..15
        final int n3 = (n2 & ~n2 >> 31) - 15;
        return ((n3 & n3 >> 31) + 15) * Archive.paletteSize;
    }

    static void clear(final int n) {
        final int[] pixels = Archive.pixels;
        // The top byte is forced to 0xFF, so the fill is always opaque.
        final int n2 = n | 0xFF000000;
        final int n3 = Archive.clipLeft + Archive.clipTop * Archive.screenWidth;
        for (int i = 0; i < Archive.clipWidth; ++i) {
            pixels[n3 + i] = n2;
        }
        int n4 = n3;
        for (int j = 1; j < Archive.clipHeight; ++j) {
            n4 += Archive.screenWidth;
            // Fills the first clip row, then copies it down the rest of the clip rectangle.
            System.arraycopy(pixels, n3, pixels, n4, Archive.clipWidth);
        }
    }

    private static void buildRotation(final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int[] array) {
        // Angles are 1024 per turn. +256 reads the table a quarter turn on, and +512 a half turn
        // on, which negates it.
        final int n7 = MapRenderer.sineTable[n4 + 512 & 0x3FF] >> 2;
        final int n8 = MapRenderer.sineTable[n4 + 256 & 0x3FF] >> 2;
        final int n9 = MapRenderer.sineTable[n5 + 512 & 0x3FF] >> 2;
        final int n10 = MapRenderer.sineTable[n5 + 256 & 0x3FF] >> 2;
        final int n11 = MapRenderer.sineTable[n6 & 0x3FF] >> 2;
        final int n12 = MapRenderer.sineTable[n6 + 256 & 0x3FF] >> 2;
        final int n13 = n11 * n9 >> 14;
        final int n14 = n12 * n9 >> 14;
        array[0] = (n12 * -n7 + n13 * n8 >> 14);
        array[4] = (n12 * n8 + n13 * n7 >> 14);
        array[8] = n11 * n10 >> 14;
        array[1] = -(n14 * n8 + -n11 * -n7) >> 14;
        array[5] = -(n14 * n7 + -n11 * n8) >> 14;
        array[9] = -(n12 * n10) >> 14;
        array[2] = -(n10 * n8) >> 14;
        array[6] = -(n10 * n7) >> 14;
        array[10] = n9;
        for (int i = 0; i < 3; ++i) {
            // Translation is the eye position negated and rotated, so the eye maps to the origin.
            array[i + 12] = -(n * array[i] + n2 * array[i + 4] + n3 * array[i + 8]) >> 14;
        }
        array[3] = 0;
        array[7] = 0;
        array[11] = 0;
        array[15] = 16384;
    }

    private static void buildProjection(final int n, final int n2, final int[] array) {
        final int n3 = n2 >> 1;
        // Ratio of the two arguments with 14 fraction bits. For 250 and 250 it is 16384. A zero
        // second argument, or a zero half-angle sine, divides by zero.
        final int n4 = (n << 14) / n2;
        final int n5 = MapRenderer.sineTable[n3 & 0x3FF] >> 2;
        final int n6 = MapRenderer.sineTable[n3 + 256 & 0x3FF] >> 2;
        array[0] = (n6 << 14) / (n4 * n5 >> 14);
        array[4] = 0;
        array[8] = 0;
        array[12] = 0;
        array[1] = 0;
        array[5] = (n6 << 14) / n5;
        array[9] = 0;
        array[13] = 0;
        array[2] = 0;
        array[6] = 0;
        // These entries give w = -z, so points in front of the camera have negative view z and
        // positive w.
        array[10] = -16384;
        array[14] = -512;
        array[3] = 0;
        array[7] = 0;
        array[11] = -16384;
        array[15] = 0;
    }

    private static void multiplyMatrices(final int[] array, final int[] array2, final int[] array3) {
        for (int i = 0; i < 4; ++i) {
            for (int j = 0; j < 4; ++j) {
                array3[(i << 2) + j] = (array[i << 2] * array2[j] + array[(i << 2) + 1] * array2[j + 4] + array[(i << 2) + 2] * array2[j + 8] + array[(i << 2) + 3] * array2[j + 12] >> 14);
            }
        }
    }

    private static void setClip(final int n, final int n2, final int width, final int height) {
        Archive.clipLeft = n;
        Archive.clipTop = n2;
        Archive.clipWidth = width;
        Archive.clipHeight = height;
        Archive.clipRight = n + width;
        Archive.clipBottom = n2 + height;
        Archive.clipMinX = Archive.clipLeft << 3;
        // Rightmost eighth inside the last clipped pixel.
        Archive.clipMaxX = (Archive.clipRight << 3) + 8 - 1;
        Archive.scaleX4 = Archive.clipWidth << 2;
        Archive.scaleY4 = Archive.clipHeight << 2;
        // Centre in eighth pixels, minus half a pixel. scaleX4 is the half-width in eighths. For
        // width 250, centerX = 996 and x/w = 1 maps to 1996, which is 249.5 px.
        Archive.centerX = (n + width / 2 << 3) - 4;
        Archive.centerY = (n2 + height / 2 << 3) - 4;
    }

    static void setClipRect(final int n, final int n2, final int n3, final int n4) {
        if (Archive.clipLeft == n && Archive.clipTop == n2 && Archive.clipWidth == n3 && Archive.clipHeight == n4) {
            return;
        }
        // Clears the whole screen to opaque black, then insets the clip by one pixel on each side.
        setClip(0, 0, Archive.screenWidth, Archive.screenHeight);
        clear(0);
        setClip(n + 1, n2 + 1, n3 - 2, n4 - 2);
        Player.dirtyFlags &= 0xFFFFFFBF;
    }

    public static void resetClip() {
        setClipRect(0, 0, Archive.screenWidth, Archive.screenHeight);
    }

    static void setCamera(final int eyeX, final int eyeY, final int eyeZ, final int n, int n2, final int n3, final int n4, final int n5) {
        Archive.eyeX = eyeX;
        Archive.eyeY = eyeY;
        Archive.eyeZ = eyeZ;
        final int n6 = n & 0x3FF;
        n2 &= 0x3FF;
        buildRotation(eyeX, eyeY, eyeZ, n6, n2, n3, Archive.viewMatrix);
        buildRotation(eyeX, eyeY, 0, n6, 0, 0, Archive.projMatrix);
        buildProjection(n4, n5, Archive.scratchMatrix);
        multiplyMatrices(Archive.viewMatrix, Archive.scratchMatrix, Archive.combinedMatrix);
        // The second projection widens the first argument by the absolute pitch, folded to
        // -512..511. For example, 900 adds 124.
        buildProjection(n4 + Math.abs(n2 > 512 ? (n2 - 1024) : n2), n5, Archive.scratchMatrix);
        multiplyMatrices(Archive.projMatrix, Archive.scratchMatrix, Archive.finalMatrix);
    }

    static void offsetVertex(final Vertex vertex, final int n, final int n2, final int n3) {
        if (n != 0) {
            final int n4 = -n;
            vertex.x += Archive.viewMatrix[2] * n4 >> 14;
            vertex.y += Archive.viewMatrix[6] * n4 >> 14;
            vertex.z += Archive.viewMatrix[10] * n4 >> 14;
        }
        if (n2 != 0) {
            vertex.x += Archive.viewMatrix[0] * n2 >> 14;
            vertex.y += Archive.viewMatrix[4] * n2 >> 14;
            vertex.z += Archive.viewMatrix[8] * n2 >> 14;
        }
        if (n3 != 0) {
            final int n5 = -n3;
            vertex.x += Archive.viewMatrix[1] * n5 >> 14;
            vertex.y += Archive.viewMatrix[5] * n5 >> 14;
            vertex.z += Archive.viewMatrix[9] * n5 >> 14;
        }
    }

    static void drawPolygon(final Vertex[] array, final int n) {
        if ((MapRenderer.layerMask & 0x1) == 0x0) {
            return;
        }
        if (Archive.blendMode != 0) {
            final Vertex vertex = array[0];
            final Vertex vertex2 = array[1];
            final Vertex vertex3 = array[2];
            final int n2 = vertex2.x - vertex.x;
            final int n3 = vertex2.y - vertex.y;
            final int n4 = vertex2.z - vertex.z;
            final int n5 = vertex3.x - vertex.x;
            final int n6 = vertex3.y - vertex.y;
            final int n7 = vertex3.z - vertex.z;
            // Dot of the eye offset with the face normal; the cross product is rescaled by 14 bits
            // first. Only the first three vertices count, so n must be at least 3.
            final int n8 = (Archive.eyeX - vertex.x) * (n3 * n7 - n4 * n6 >> 14) + (Archive.eyeY - vertex.y) * (n4 * n5 - n2 * n7 >> 14) + (Archive.eyeZ - vertex.z) * (n2 * n6 - n3 * n5 >> 14);
            // blendMode 2 drops faces with a negative result, 1 drops positive ones, and 0 culls
            // nothing.
            if ((Archive.blendMode == 2 && n8 < 0) || (Archive.blendMode == 1 && n8 > 0)) {
                ++Archive.backfaceCount;
                return;
            }
        }
        ++Archive.facesDrawn;
        final Vertex[] transformVertices = transformVertices(array, n);
        if ((MapRenderer.layerMask & 0x2) == 0x0) {
            return;
        }
        // Quads first get a trivial accept or reject test. Other sizes are clipped from the first
        // plane.
        if (n == 4) {
            cullQuad(transformVertices[0], transformVertices[1], transformVertices[2], transformVertices[3]);
            return;
        }
        clipToPlanes(0, n);
    }

    static Vertex[] transformVertices(final Vertex[] array, final int n) {
        final int[] combinedMatrix = Archive.combinedMatrix;
        for (int i = 0; i < n; ++i) {
            final Vertex vertex = array[i];
            final Vertex vertex2 = Archive.workVertices[i];
            final int x = vertex.x;
            final int y = vertex.y;
            final int z = vertex.z;
            // Each term is a coordinate times an entry of up to 16384, so three summed terms
            // overflow int once coordinates pass about 43690.
            vertex2.x = (x * combinedMatrix[0] + y * combinedMatrix[4] + z * combinedMatrix[8] >> 14) + combinedMatrix[12];
            vertex2.y = (x * combinedMatrix[1] + y * combinedMatrix[5] + z * combinedMatrix[9] >> 14) + combinedMatrix[13];
            vertex2.z = (x * combinedMatrix[2] + y * combinedMatrix[6] + z * combinedMatrix[10] >> 14) + combinedMatrix[14];
            vertex2.w = (x * combinedMatrix[3] + y * combinedMatrix[7] + z * combinedMatrix[11] >> 14) + combinedMatrix[15];
            vertex2.u = vertex.u;
            vertex2.v = vertex.v;
        }
        return Archive.workVertices;
    }

    static Vertex[] transformPoints(final Vertex[] array, final int n) {
        final int[] finalMatrix = Archive.finalMatrix;
        for (int i = 0; i < 2; ++i) {
            final Vertex vertex = array[i];
            final Vertex vertex2 = Archive.workVertices[i];
            final int x = vertex.x;
            final int y = vertex.y;
            vertex2.x = (x * finalMatrix[0] + y * finalMatrix[4] >> 14) + finalMatrix[12];
            vertex2.z = (x * finalMatrix[2] + y * finalMatrix[6] >> 14) + finalMatrix[14];
            vertex2.w = (x * finalMatrix[3] + y * finalMatrix[7] >> 14) + finalMatrix[15];
            vertex2.u = vertex.u;
            vertex2.v = vertex.v;
        }
        return Archive.workVertices;
    }

    static void cullQuad(final Vertex vertex, final Vertex vertex2, final Vertex vertex3, final Vertex vertex4) {
        ++Archive.polygonCount;
        // Planes tested, in order: x >= -w, x <= w, y >= -w, y <= w, z >= -w. A corner with a
        // negative value is outside. If all four corners are outside one plane, the quad is
        // rejected.
        for (int i = 0; i < 5; ++i) {
            int mask1;
            int mask2;
            int mask3;
            int mask4;
            switch (i) {
                case 1: {
                    mask1 = vertex.w - vertex.x;
                    mask2 = vertex2.w - vertex2.x;
                    mask3 = vertex3.w - vertex3.x;
                    mask4 = vertex4.w - vertex4.x;
                    break;
                }
                case 2: {
                    mask1 = vertex.w + vertex.y;
                    mask2 = vertex2.w + vertex2.y;
                    mask3 = vertex3.w + vertex3.y;
                    mask4 = vertex4.w + vertex4.y;
                    break;
                }
                case 3: {
                    mask1 = vertex.w - vertex.y;
                    mask2 = vertex2.w - vertex2.y;
                    mask3 = vertex3.w - vertex3.y;
                    mask4 = vertex4.w - vertex4.y;
                    break;
                }
                case 4: {
                    mask1 = vertex.w + vertex.z;
                    mask2 = vertex2.w + vertex2.z;
                    mask3 = vertex3.w + vertex3.z;
                    mask4 = vertex4.w + vertex4.z;
                    break;
                }
                case 5: {
                    mask1 = vertex.w - vertex.z;
                    mask2 = vertex2.w - vertex2.z;
                    mask3 = vertex3.w - vertex3.z;
                    mask4 = vertex4.w - vertex4.z;
                    break;
                }
                default: {
                    mask1 = vertex.w + vertex.x;
                    mask2 = vertex2.w + vertex2.x;
                    mask3 = vertex3.w + vertex3.x;
                    mask4 = vertex4.w + vertex4.x;
                    break;
                }
            }
            final int mask5 = ((mask1 < 0) ? 1 : 0) | ((mask2 < 0) ? 2 : 0) | ((mask3 < 0) ? 4 : 0) | ((mask4 < 0) ? 8 : 0);
            if (mask5 != 0) {
                if (mask5 == 15) {
                    ++Archive.rejectedCount;
                    return;
                }
                ++Archive.clipCount;
                // Planes before i were passed by all four corners, so clipping starts at i. This
                // only works because the corners are workVertices[0..3], which clipToPlanes reads
                // directly.
                clipToPlanes(i, 4);
                return;
            }
        }
        ++Archive.fullyVisibleCount;
        rasterizeSpans(4);
    }

    private static void clipToPlanes(int i, int n) {
        // clip the polygon in workVertices against each remaining frustum plane in turn
        for (; i < 5; ++i) {
            switch (i) {
                case 1: {
                    for (int j = 0; j < n; ++j) {
                        Archive.workVertices[j].clip = Archive.workVertices[j].w - Archive.workVertices[j].x;
                    }
                    break;
                }
                case 2: {
                    for (int k = 0; k < n; ++k) {
                        Archive.workVertices[k].clip = Archive.workVertices[k].w + Archive.workVertices[k].y;
                    }
                    break;
                }
                case 3: {
                    for (int l = 0; l < n; ++l) {
                        Archive.workVertices[l].clip = Archive.workVertices[l].w - Archive.workVertices[l].y;
                    }
                    break;
                }
                case 4: {
                    for (int n2 = 0; n2 < n; ++n2) {
                        Archive.workVertices[n2].clip = Archive.workVertices[n2].w + Archive.workVertices[n2].z;
                    }
                    break;
                }
                case 5: {
                    for (int n3 = 0; n3 < n; ++n3) {
                        Archive.workVertices[n3].clip = Archive.workVertices[n3].w - Archive.workVertices[n3].z;
                    }
                    break;
                }
                default: {
                    for (int n4 = 0; n4 < n; ++n4) {
                        Archive.workVertices[n4].clip = Archive.workVertices[n4].w + Archive.workVertices[n4].x;
                    }
                    break;
                }
            }
            for (int n5 = 0; n5 < n; ++n5) {
                int n6;
                if ((n6 = n5 + 1) == n) {
                    n6 = 0;
                }
                if ((Archive.workVertices[n5].clip < 0) != (Archive.workVertices[n6].clip < 0)) {
                    // the edge crosses the plane: insert an intersection vertex after n5
                    int n7;
                    // An inserted vertex reuses the spare object at slot n, just past the live
                    // vertices. Later vertices shift up one slot, so the successor index moves
                    // with them. When n5 is the last vertex, slot n5+1 already is the spare.
                    if ((n7 = n - 1 - n5) > 0) {
                        final Vertex vertex = Archive.workVertices[n];
                        System.arraycopy(Archive.workVertices, n5 + 1, Archive.workVertices, n5 + 2, n7);
                        Archive.workVertices[n5 + 1] = vertex;
                        ++n6;
                    }
                    final Vertex vertex2 = Archive.workVertices[n5 + 1];
                    vertex2.clip = 0;
                    Vertex vertex3;
                    Vertex vertex4;
                    if (Archive.workVertices[n5].clip < 0) {
                        vertex3 = Archive.workVertices[n6];
                        vertex4 = Archive.workVertices[n5];
                    }
                    else {
                        vertex3 = Archive.workVertices[n5];
                        vertex4 = Archive.workVertices[n6];
                    }
                    // t runs from the inside vertex (clip >= 0) toward the outside one with 16
                    // fraction bits, so t lies between 0 and 65536. An inside clip value of 32768
                    // or more overflows the shift.
                    final int n8 = (vertex3.clip << 16) / (vertex3.clip - vertex4.clip);
                    vertex2.x = vertex3.x + ((vertex4.x - vertex3.x) * n8 >> 16);
                    vertex2.y = vertex3.y + ((vertex4.y - vertex3.y) * n8 >> 16);
                    vertex2.z = vertex3.z + ((vertex4.z - vertex3.z) * n8 >> 16);
                    vertex2.w = vertex3.w + ((vertex4.w - vertex3.w) * n8 >> 16);
                    vertex2.u = vertex3.u + ((vertex4.u - vertex3.u) * n8 >> 16);
                    vertex2.v = vertex3.v + ((vertex4.v - vertex3.v) * n8 >> 16);
                    ++n;
                    // Skip the new vertex, whose clip is 0. Testing the edge from it to n6 would
                    // find a second crossing and insert a duplicate.
                    ++n5;
                }
            }
            // drop the vertices that lie outside the plane
            for (int n9 = 0; n9 < n; ++n9) {
                final Vertex vertex5;
                if ((vertex5 = Archive.workVertices[n9]).clip < 0) {
                    System.arraycopy(Archive.workVertices, n9 + 1, Archive.workVertices, n9, n - 1 - n9);
                    --n9;
                    --n;
                    // Dropped vertices are rotated past the live count rather than discarded. The
                    // array keeps every Vertex object, so later planes still find spares at slot
                    // n.
                    Archive.workVertices[n] = vertex5;
                }
            }
            // Fewer than three vertices leave nothing to fill, so the polygon is not rasterized.
            if (n < 3) {
                return;
            }
        }
        rasterizeSpans(n);
    }

    /**
     * Clips a two-vertex segment in place against x >= -w, x <= w and z >= -w. Returns false when
     * both ends are outside one plane.
     */
    static boolean inFrontOfCamera(final Vertex[] array) {
        final Vertex vertex = array[0];
        final Vertex vertex2 = array[1];
        for (int i = 0; i < 3; ++i) {
            int n;
            int n2;
            switch (i) {
                case 1: {
                    n = vertex.w - vertex.x;
                    n2 = vertex2.w - vertex2.x;
                    break;
                }
                case 2: {
                    n = vertex.w + vertex.z;
                    n2 = vertex2.w + vertex2.z;
                    break;
                }
                default: {
                    n = vertex.w + vertex.x;
                    n2 = vertex2.w + vertex2.x;
                    break;
                }
            }
            final int n3 = ((n < 0) ? 1 : 0) | ((n2 < 0) ? 2 : 0);
            if (n3 != 0) {
                if (n3 == 3) {
                    return false;
                }
                switch (n3) {
                    case 1: {
                        // Moves the outside endpoint toward the inside one, with 14 fraction bits.
                        // The inside value must stay below 131072 or the shift overflows.
                        final int n4 = (n2 << 14) / (n2 - n);
                        vertex.x = vertex2.x + ((vertex.x - vertex2.x) * n4 >> 14);
                        vertex.y = vertex2.y + ((vertex.y - vertex2.y) * n4 >> 14);
                        vertex.z = vertex2.z + ((vertex.z - vertex2.z) * n4 >> 14);
                        vertex.w = vertex2.w + ((vertex.w - vertex2.w) * n4 >> 14);
                        vertex.u = vertex2.u + ((vertex.u - vertex2.u) * n4 >> 14);
                        vertex.v = vertex2.v + ((vertex.v - vertex2.v) * n4 >> 14);
                        break;
                    }
                    case 2: {
                        final int n5 = (n << 14) / (n - n2);
                        vertex2.x = vertex.x + ((vertex2.x - vertex.x) * n5 >> 14);
                        vertex2.y = vertex.y + ((vertex2.y - vertex.y) * n5 >> 14);
                        vertex2.z = vertex.z + ((vertex2.z - vertex.z) * n5 >> 14);
                        vertex2.w = vertex.w + ((vertex2.w - vertex.w) * n5 >> 14);
                        vertex2.u = vertex.u + ((vertex2.u - vertex.u) * n5 >> 14);
                        vertex2.v = vertex.v + ((vertex2.v - vertex.v) * n5 >> 14);
                        break;
                    }
                }
            }
        }
        return true;
    }

    static void projectVertices(final Vertex[] array, final int n) {
        for (int i = 0; i < n; ++i) {
            final Vertex vertex;
            (vertex = array[i]).x = Archive.centerX + vertex.x * Archive.scaleX4 / vertex.w;
            vertex.y = Archive.centerY + vertex.y * Archive.scaleY4 / vertex.w;
            // z becomes 8388607/w, a reciprocal depth. u and v are premultiplied by it so they
            // interpolate linearly in screen space. w must be nonzero; clipping against both x
            // planes only guarantees w >= |x|.
            vertex.z = 8388607 / vertex.w;
            vertex.u *= vertex.z;
            vertex.v *= vertex.z;
        }
    }

    private static void rasterizeSpans(final int n) {
        if ((MapRenderer.layerMask & 0x4) == 0x0) {
            return;
        }
        for (int i = 0; i < n; ++i) {
            final Vertex vertex;
            (vertex = Archive.workVertices[i]).x = Archive.centerX + vertex.x * Archive.scaleX4 / vertex.w;
            vertex.y = Archive.centerY + vertex.y * Archive.scaleY4 / vertex.w;
            if (MapRenderer.fogEnabled) {
                Archive.flipped = false;
                // With fog on, u and v come from the screen position, which is half the
                // eighth-pixel coordinate. w = 1024 fixes z at 8191 and turns off the transpose.
                vertex.u = MapRenderer.fogCounter + (vertex.x << 7 >> 8);
                vertex.v = MapRenderer.fogLimit + (vertex.y << 7 >> 8);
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
        // Flipped rasterizes with x and y swapped. Each span then runs down a screen column, so
        // the pixel step is screenWidth instead of 1.
        if (Archive.flipped) {
            for (int j = 0; j < n; ++j) {
                final int x = Archive.workVertices[j].x;
                Archive.workVertices[j].x = Archive.workVertices[j].y;
                Archive.workVertices[j].y = x;
            }
        }
        // start both edges at the topmost vertex
        int n2 = Archive.workVertices[0].y;
        int n7 = 0;
        for (int k = 1; k < n; ++k) {
            if (Archive.workVertices[k].y < n2) {
                n2 = Archive.workVertices[k].y;
                n7 = k;
            }
        }
        int n8 = n7;
        Vertex vertex2 = Archive.workVertices[n7];
        Vertex vertex3 = Archive.workVertices[n8];
        // First pixel row at or below the topmost vertex: eighths are rounded up to whole rows.
        int n9 = n2 + 7 >> 3;
        final Edge edge = Archive.edges[0];
        final Edge edge2 = Archive.edges[1];
        edge2.endRow = n9;
        edge.endRow = n9;
        final int n6 = Archive.flipped ? Archive.screenWidth : 1;
        final int start = n7;
        while (true) {
            if (n9 == edge.endRow) {
                // edges[0] walks vertex indices downward and edges[1] walks them upward. The
                // polygon is finished when they meet. The start check stops an exit on the very
                // first step, when both sit at the top vertex.
                if (n7 == n8 && n7 != start) {
                    return;
                }
                n7 = ((n7 == 0) ? (n - 1) : (n7 - 1));
                final Vertex vertex4 = vertex2;
                vertex2 = Archive.workVertices[n7];
                edge.setup(vertex4, vertex2);
            }
            if (n9 == edge2.endRow) {
                if (n7 == n8) {
                    return;
                }
                if (++n8 == n) {
                    n8 = 0;
                }
                final Vertex vertex5 = vertex3;
                vertex3 = Archive.workVertices[n8];
                edge2.setup(vertex5, vertex3);
            }
            final int end = (edge.endRow < edge2.endRow) ? edge.endRow : edge2.endRow;
            if (n9 > end) {
                return;
            }
            while (n9 != end) {
                Edge edge3;
                Edge edge4;
                if (edge2.x < edge.x) {
                    edge3 = edge2;
                    edge4 = edge;
                }
                else {
                    edge3 = edge;
                    edge4 = edge2;
                }
                // Edge x holds eighth-pixel units with 16 fraction bits, so adding 2^19-1 and
                // shifting by 19 rounds up to a whole pixel. For example, x = 3.5 px is 28
                // eighths, which is 1835008; adding 524287 gives 2359295, and shifting gives
                // column 4.
                final int n10 = edge3.x + 524287 >> 19;
                final int n11;
                if ((n11 = edge4.x + 524287 >> 19) > n10) {
                    final int offset = (Archive.flipped ? (n10 * Archive.screenWidth + n9) : (n9 * Archive.screenWidth + n10));
                    // Span width in eighths. Zero means the span is narrower than an eighth of a
                    // pixel, so it gets flat values with no gradients.
                    final int n12 = edge4.x - edge3.x >> 16;
                    final int n13 = edge3.z >> 16;
                    // Dividing by z recovers true u and v at both span ends. Between the ends they
                    // are interpolated linearly, so edge z >> 16 must not be 0.
                    final int n14 = edge3.u / n13 << 16;
                    final int n15 = edge3.v / n13 << 16;
                    final int n16 = edge4.z >> 16;
                    final int n17 = edge4.u / n16 << 16;
                    final int n18 = edge4.v / n16 << 16;
                    if (n12 == 0) {
                        Archive.shade = computeDepthScale(MapRenderer.fogEnabled ? 268435456 : edge4.z);
                        Archive.spanRenderer.drawSpan(offset, n17, n18, n6, 0, 0, 0, n11 - n10);
                    }
                    else {
                        // Distance in eighths from the left edge to the first covered column. It
                        // advances the start values so sampling begins at that column. Steps are
                        // per eighth, and the shift by 3 makes them per pixel.
                        final int n19 = (n10 << 3) - (edge3.x >> 16);
                        final int n20 = (edge4.z - edge3.z) / n12;
                        final int n21 = (n17 - n14) / n12;
                        final int n22 = (n18 - n15) / n12;
                        // One shade, taken from the left end's depth, is used for the whole span.
                        Archive.shade = computeDepthScale(MapRenderer.fogEnabled ? 268435456 : edge3.z);
                        Archive.spanRenderer.drawSpan(offset, n14 + n21 * n19, n15 + n22 * n19, n6, n21 << 3, n22 << 3, n20 << 3, n11 - n10);
                    }
                }
                // Both edges advance one row together, whichever of them was on the left.
                edge2.x += edge2.xStep;
                edge2.z += edge2.zStep;
                edge2.u += edge2.uStep;
                edge2.v += edge2.vStep;
                edge.x += edge.xStep;
                edge.z += edge.zStep;
                edge.u += edge.uStep;
                edge.v += edge.vStep;
                ++n9;
            }
        }
    }

    static boolean isSegmentVisible(final Vertex vertex, final Vertex vertex2, final boolean b) {
        final int n = vertex.x + 7 >> 3;
        final int n2 = vertex2.x + 7 >> 3;
        final int[] depthBuffer = Archive.depthBuffer;
        int n3;
        if ((n3 = n) < 0) {
            n3 = 0;
        }
        int length;
        if ((length = n2) > depthBuffer.length) {
            length = depthBuffer.length;
        }
        if (length <= n3) {
            return false;
        }
        final int n5 = (vertex2.z - vertex.z) / (length - n3);
        // Start depth is corrected from the exact x to the first whole column. Slope is per column
        // and the offset is in eighths, hence the shift by 3.
        int n4 = vertex.z + (n5 * ((n3 << 3) - vertex.x) >> 3);
        while (n3 < length) {
            // Converts back to the stored depth scale, where smaller is nearer. Returns true as
            // soon as any column is nearer than the buffer.
            if (8388607 / n4 < depthBuffer[n3]) {
                return true;
            }
            ++n3;
            n4 += n5;
        }
        return false;
    }

    static boolean drawSegment(final Vertex vertex, final Vertex vertex2) {
        final int n = vertex.x + 7 >> 3;
        final int n2 = vertex2.x + 7 >> 3;
        final int[] depthBuffer = Archive.depthBuffer;
        int n3;
        if ((n3 = n) < 0) {
            n3 = 0;
        }
        int length;
        if ((length = n2) > depthBuffer.length) {
            length = depthBuffer.length;
        }
        if (length <= n3) {
            return false;
        }
        final int n6 = (vertex2.z - vertex.z) / (length - n3);
        int n4 = vertex.z + (n6 * ((n3 << 3) - vertex.x) >> 3);
        boolean b = false;
        while (n3 < length) {
            final int n5;
            // Keeps the nearer value per column. Returns whether any column changed.
            if ((n5 = 8388607 / n4) < depthBuffer[n3]) {
                depthBuffer[n3] = n5;
                b = true;
            }
            ++n3;
            n4 += n6;
        }
        return b;
    }

    static void drawTexturedSpan(final Vertex vertex, final Vertex vertex2, final Vertex vertex3, final int n) {
        int column = 0;
        // Pixels per texel row with 12 fraction bits. This equals the eighth-pixel height times 8,
        // so 64 px tall gives 4096, which is 1.0. vertex.y must exceed vertex3.y.
        final int n2 = (vertex.y - vertex3.y << 12) / 64 >> 3;
        final int n3 = vertex3.y >> 3;
        // Texels per pixel, also with 12 fraction bits: 2^24 / 4096 = 4096. Bit 0x40000 walks the
        // column bottom up.
        int n4 = 16777216 / n2;
        if (0 != (n & 0x40000)) {
            n4 = -n4;
        }
        final byte[] textureData = Archive.textureData;
        final int dataOffset = Archive.dataOffset;
        final int dataLength = Archive.texSize;
        // the last two bytes of the block hold the size of the run-count table that precedes them
        final int countTable = dataOffset + (dataLength - ((textureData[dataOffset + dataLength - 1] & 0xFF) << 8 | textureData[dataOffset + dataLength - 2] & 0xFF)) - 2;
        final int n6 = Archive.textureRange[0];
        final int n7 = Archive.textureRange[1];
        // Run pairs start after the count nibbles for columns textureRange[0] up to
        // textureRange[1].
        int n5 = countTable + (n7 - n6 + 1 >> 1);
        int n8 = dataOffset;
        int n9 = vertex.x + 7 >> 3;
        int n10 = vertex2.x + 7 >> 3;
        if (n9 < Archive.clipLeft) {
            n9 = Archive.clipLeft;
        }
        if (n10 > Archive.clipRight) {
            n10 = Archive.clipRight;
        }
        if (n10 - n9 <= 0) {
            return;
        }
        final int n11 = (vertex2.u - vertex.u) / (n10 - n9);
        for (int e = vertex.u, n12 = n9; n12 < n10; ++n12, e += n11) {
            // Texture column is u/z with 4 fraction bits dropped. For example, 1000 gives column
            // 62.
            int n13 = (e / vertex.z << 6) / 64 >> 4;
            if (0 != (n & 0x20000)) {
                n13 = 63 - n13;
            }
            if (n13 >= n6 && n13 < n7) {
                final int target = n13 - n6;
                // seek forward or backward through the run data to the wanted column
                for (; column < target; ++column) {
                    // Counts are 4-bit nibbles, two columns per byte, with the even column in the
                    // low nibble. Each run is a start-row byte and a length byte.
                    int runs = textureData[countTable + (column >> 1)] >> ((column & 1) << 2) & 0xF;
                    while (runs-- > 0) {
                        n8 += textureData[n5 + 1];
                        n5 += 2;
                    }
                }
                // Column, the run pointer and the data offset persist across screen columns, so
                // nearby texture columns need only a short seek.
                while (column > target) {
                    --column;
                    int runs = textureData[countTable + (column >> 1)] >> ((column & 1) << 2) & 0xF;
                    while (runs-- > 0) {
                        n8 -= textureData[n5 - 1];
                        n5 -= 2;
                    }
                }
                int n15 = textureData[countTable + (column >> 1)] >> ((column & 1) << 2) & 0xF;
                while (n15-- > 0) {
                    int n18 = textureData[n5++];
                    final byte b = textureData[n5++];
                    // Start of this run's texel data, with 12 fraction bits. Flipped runs start
                    // just below their end and step backward.
                    int n16 = n8 << 12;
                    n8 += b;
                    if (0 != (n & 0x40000)) {
                        n18 = 64 - (n18 + b);
                        n16 += (b << 12) - 1;
                    }
                    int n20 = n3 + (n18 * n2 >> 12);
                    int n21 = n2 * b >> 12;
                    if (n20 < Archive.clipTop) {
                        final int n22 = Archive.clipTop - n20;
                        n21 -= n22;
                        // Rows cut off above clipTop also advance the texture position by one step
                        // each.
                        n16 += n22 * n4;
                        n20 = Archive.clipTop;
                    }
                    if (n20 + n21 > Archive.clipBottom) {
                        n21 = Archive.clipBottom - n20;
                    }
                    if (n21 > 0) {
                        Archive.spanRenderer.drawColumn(n12 + n20 * Archive.screenWidth, n16, Archive.screenWidth, n4, n21);
                    }
                }
                ++column;
            }
        }
    }
}
