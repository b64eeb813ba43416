/*
 * Loads a level's map into static arrays and renders it. load reads tile mappings, fetches only
 * the palettes and texels of tile groups the map uses, then fills BSP nodes, faces, wall edges, a
 * height map and object planes. renderTile places the camera, fills the background, walks the tree
 * near side first collecting leaves and wall depths, then draws each leaf's faces and depth-sorted
 * objects back to front through queueObject, drawObject and drawBillboard. traceCollision tests
 * movement against the same tree; the rest handles fog, fades, tints and the final blit. All state
 * is static: load must precede rendering, and clearTiles releases the arrays.
 */
import java.io.IOException;
import java.io.InputStream;

final class MapRenderer
{

    /**
     * Prepares for a new map: takes the shared sine table from App, clears the debug skip flags,
     * drops the object and visible-tile arrays, empties the first two marker slots and copies the
     * scene width and height from Game.sceneRect. It returns true in every case.
     */
    public static final boolean reset()
    {
        sineTable = App.sineTable;
        mapLoading = false;
        skipDraw = false;
        skipTextures = false;
        skipSorting = false;
        tileCount = 0;
        objectData = null;
        objectFlags = null;
        visibleCursor = -1;
        visibleCount = 0;
        visibleTiles = null;
        objectCount = 0;
        scriptData = null;
        frameStart = 0;
        markerIds[0] = -1;
        markerIds[1] = -1;
        mapWidth = Game.sceneRect[2];
        // An odd scene height is lowered by one, so 181 becomes 180 and mapHeight stays even.
        if(((mapHeight = Game.sceneRect[3]) & 1) != 0)
            mapHeight--;
        return true;
    }

    /**
     * Continues a lookup begun by findVisibleTile and returns the visibleTiles index of the next
     * entry for the same tile, or -1 when the run ends.
     */
    public static final int nextVisibleTile()
    {
        if(visibleCursor == -1)
            return -1;
        // visibleCursor holds the tile id in its upper 16 bits and the last matched slot in its
        // lower 16; -1 means no lookup is in progress.
        int tile = visibleCursor >> 16;
        int slot = visibleCursor & 0xffff;
        int tiles[] = visibleTiles;
        // Only the slot straight after the last match is tested, so entries for one tile must be
        // stored next to each other. Example: cursor (5 << 16) | 3 tests slot 4, and if tiles[8] &
        // 0x3ff is 5 it stores slot 4 and returns 8.
        if(++slot < visibleCount)
        {
            int k = slot << 1;
            if((tiles[k] & 0x3ff) == tile)
            {
                visibleCursor = tile << 16 | slot;
                return k;
            }
        }
        visibleCursor = -1;
        return -1;
    }

    /**
     * Scans from slot 0 for the first entry whose low 10 bits equal tile and returns its index
     * into visibleTiles (slot * 2); the second int of the pair sits at that index plus one. The
     * match is kept in visibleCursor for nextVisibleTile; no match returns -1 and clears the
     * cursor.
     */
    public static final int findVisibleTile(int tile)
    {
        int tiles[] = visibleTiles;
        for(int slot = 0; slot < visibleCount; slot++)
        {
            int k = slot << 1;
            if((tiles[k] & 0x3ff) == tile)
            {
                visibleCursor = tile << 16 | slot;
                return k;
            }
        }

        visibleCursor = -1;
        return -1;
    }

    /**
     * Releases every map array that load allocated, resets fog to its far setting, empties the
     * counters, sector caches and text slot, then calls System.gc().
     */
    public static final void clearTiles()
    {
        // A zero-frame fade applies its target immediately; equal near and far values would give a
        // range of 0, which startFade replaces with 1.
        startFade(32752, 32752, 0);
        tileGroups = null;
        tileSizeBits = null;
        tilePaletteEntries = null;
        tileTexelEntries = null;
        texelOffsets = null;
        textureBytes = null;
        paletteArrays = null;
        Archive.colorBuffer = null;
        planeNormals = null;
        nodePlanes = null;
        nodeData = null;
        nodeObjects = null;
        nodeBounds = null;
        groupFirstVertex = null;
        groupFirstFace = null;
        faceTextures = null;
        faceAttributes = null;
        cornerXs = null;
        cornerYs = null;
        cornerZs = null;
        cornerUs = null;
        cornerVs = null;
        edgeData = null;
        heightMap = null;
        tileCount = 0;
        objectData = null;
        objectFlags = null;
        visibleCount = 0;
        objectCount = 0;
        GameWorld.dayCounter = 0;
        visibleTiles = null;
        scriptData = null;
        skyTexels = null;
        skyPalette = null;
        // All twelve counters that load reads are marked -1.
        for(int i = 0; i < 12; i++)
            tileCounters[i] = -1;

        // The text slot is freed only when one is held and is then marked -1, so a second call
        // does not free it again.
        if(Game.textSlot != -1)
            TextBuffer.freeStringSlot(Game.textSlot);
        Game.textSlot = -1;
        for(int j = 0; j < sectorCache.length; j++)
            sectorCache[j] = -1;

        for(int k = 0; k < sectorCacheExtra.length; k++)
            sectorCacheExtra[k] = -1;

        System.gc();
    }

    /**
     * Marks every tile of one group as used by setting bit 0x4000 in its palette and texel
     * entries, which loadTextureData later checks. A group's tiles run from tileGroups[group] up
     * to, not including, tileGroups[group + 1].
     */
    private static final void markTileGroup(int group)
    {
        short texelEntries[] = tileTexelEntries;
        short paletteEntries[] = tilePaletteEntries;
        int tile = tileGroups[group];
        short end = tileGroups[group + 1];
        for(; tile < end; tile++)
        {
            int slot = tile;
            // An entry with bit 0x8000 is an alias whose low 10 bits name the tile whose data it
            // shares, and that tile is marked instead, so shared data is loaded once. Palette and
            // texel entries are resolved separately because a tile may alias one and not the
            // other.
            if((paletteEntries[slot] & 0x8000) != 0)
                slot = paletteEntries[slot] & 0x3ff;
            paletteEntries[slot] |= 0x4000;
            int texSlot = tile;
            if((texelEntries[texSlot] & 0x8000) != 0)
                texSlot = texelEntries[texSlot] & 0x3ff;
            texelEntries[texSlot] |= 0x4000;
        }
    }

    /**
     * Fills paletteArrays and textureBytes with the marked tiles only, in three passes over the
     * 1024 tiles: size the buffers, read palettes, read texels. The passes rewrite the entry words
     * so that afterwards a palette entry's low bits index paletteArrays, and a texel entry's low
     * bits index textureBytes (bit 0x2000 set) or texelOffsets (bit 0x2000 clear); aliases of
     * loaded tiles carry their target's new value plus 0x8000. bindTexture depends on this final
     * form.
     */
    private static final void loadTextureData()
        throws IOException
    {
        short texelEntries[] = tileTexelEntries;
        int offsets[] = texelOffsets;
        short paletteEntries[] = tilePaletteEntries;
        int palettes[][] = paletteArrays;
        byte textures[][] = textureBytes;
        Player.refresh(false);
        texelBytes = 0;
        paletteBytes = 0;
        int paletteSlot = 0;
        int textureSlot = 1;
        int sharedSize = 0;
        for(int tile = 0; tile < 1024; tile++)
        {
            boolean hasTexels = (texelEntries[tile] & 0x4000) != 0;
            boolean hasPalette = (paletteEntries[tile] & 0x4000) != 0;
            if(hasTexels)
            {
                // The low 13 bits hold the texel size minus one, so 0x0fff means 4096 bytes.
                int size = (texelEntries[tile] & 0x1fff) + 1;
                // power-of-two textures get their own buffer, the rest share buffer 0
                if((size - 1 & size) == 0)
                {
                    // Example: 4096 passes the power-of-two test and takes the next own slot (1,
                    // 2, ...) in tile order, and bit 0x2000 tells the third pass to read into that
                    // same slot. 3000 fails the test and is added to the shared buffer.
                    textures[textureSlot++] = new byte[size];
                    texelEntries[tile] |= 0x2000;
                } else
                {
                    sharedSize += size;
                }
                texelBytes += size;
            }
            if(hasPalette)
            {
                int colors;
                // Palettes shorter than 16 colours are padded to 16. Each palette is 16 rows of
                // that many colours: row 0 holds the file's colours and applyFogColor fills rows 1
                // to 15.
                if((colors = paletteEntries[tile] & 0x3fff) < 16)
                    colors = 16;
                // Counted in bytes: colours times 16 rows times 4 bytes per int, so 32 colours add
                // 2048.
                paletteBytes += colors << 2 << 4;
                palettes[paletteSlot] = new int[colors << 4];
                paletteSlot++;
            }
        }

        // The shared buffer can only be allocated once every non-power-of-two size has been
        // summed.
        textures[0] = new byte[sharedSize];
        // Memory figures for the debug menu: texels plus palettes, and texels of that total.
        cacheBytes = texelBytes + paletteBytes;
        tilesLoaded = texelBytes;
        tileCapacity = cacheBytes;
        Player.refresh(false);
        int loaded = 0;
        // Second pass: palettes are stored in tile order, colours * 2 bytes each, with no data for
        // alias entries.
        InputStream stream = App.openResource("/newPalettes.bin");
        App.trackPeakMemory("Loading Palettes");
        for(int tile = 0; tile < 1024; tile++)
        {
            boolean used = (paletteEntries[tile] & 0x4000) != 0;
            boolean shared = (paletteEntries[tile] & 0x8000) != 0;
            int colors = paletteEntries[tile] & 0x3fff;
            if(used && !shared)
            {
                DataReader.readBuffer(stream, colors << 1);
                for(int c = 0; c < colors; c++)
                {
                    int palette[] = palettes[loaded];
                    int rgb555;
                    // Each colour is 16 bits with 5 bits per channel, red highest; every channel
                    // is shifted left 3 into 0xRRGGBB. Example: 0x7fff gives 0xf8f8f8.
                    int blue = ((rgb555 = DataReader.readUnsignedShort()) & 0x1f) << 3;
                    palette[c] = (rgb555 >> 10 & 0x1f) << 3 << 16 | (rgb555 >> 5 & 0x1f) << 3 << 8 | blue;
                }

                // Later tiles that alias this one become 0xc000 | loaded, used and alias bits both
                // set, so their low bits already name the loaded palette.
                short alias = (short)(tile | 0x8000);
                for(int other = tile + 1; other < 1024; other++)
                {
                    if(paletteEntries[other] == alias)
                        paletteEntries[other] = (short)(0xc000 | loaded);
                }

                // The tile's own entry becomes the index of its palette array, keeping the used
                // bit.
                paletteEntries[tile] = (short)(0x4000 | loaded);
                loaded++;
            } else
            if(!shared)
                DataReader.readStreamChunked(stream, colors << 1, true);
            // (tile & 0x1e) == 30 holds for tiles 30, 31, 62, 63 and so on, so Player.refresh runs
            // twice per 32 tiles.
            if((tile & 0x1e) == 30)
                Player.refresh(false);
        }

        Player.refresh(true);
        stream.close();
        InputStream texStream = null;
        System.gc();
        // ownSlot repeats the slot numbering of the first pass. filePos is where the current
        // tile's data starts in the open file and readPos how far that stream has been read;
        // sharedOffset and sharedIndex are the next free place in buffer 0 and in texelOffsets.
        int ownSlot = 1;
        int openFile = -1;
        int readPos = 0;
        int filePos = 0;
        int fileIndex = 0;
        int sharedOffset = 0;
        int sharedIndex = 0;
        Player.refresh(false);
        App.trackPeakMemory("Loading Texels");
        for(int tile = 0; tile < 1024; tile++)
        {
            boolean used = (texelEntries[tile] & 0x4000) != 0;
            boolean shared = (texelEntries[tile] & 0x8000) != 0;
            int size = (texelEntries[tile] & 0x1fff) + 1;
            boolean own = (texelEntries[tile] & 0x2000) != 0;
            if(used && !shared)
            {
                // Texels are spread over several numbered files; moving to a new file closes the
                // old stream, opens the next and restarts reading at position 0.
                if(fileIndex != openFile)
                {
                    if(texStream != null)
                    {
                        texStream.close();
                        System.gc();
                    }
                    // Index 3 opens /tex03.bin and index 12 opens /tex12.bin.
                    String prefix = "/tex0";
                    if(fileIndex >= 10)
                        prefix = "/tex";
                    texStream = App.openResource(new StringBuffer().append(prefix).append(fileIndex).append(".bin").toString());
                    openFile = fileIndex;
                    readPos = 0;
                    Player.refresh(false);
                }
                // Bytes of unused tiles between the last read and this tile are skipped.
                if(readPos != filePos)
                    DataReader.readStreamChunked(texStream, filePos - readPos, true);
                short alias = (short)(tile | 0x8000);
                short entry;
                // An own-buffer texture is read whole into the slot the first pass allocated for
                // it.
                if(own)
                {
                    DataReader.readFully(texStream, textures[ownSlot], 0, size);
                    // Own-buffer entries keep bit 13 and store their buffer index. Shared entries
                    // store an index into texelOffsets.
                    entry = (short)(0x4000 | (0x2000 | ownSlot));
                } else
                {
                    // A shared texture is appended to buffer 0 and its start recorded; bindTexture
                    // derives its length from the next recorded offset.
                    DataReader.readFully(texStream, textures[0], sharedOffset, size);
                    offsets[sharedIndex] = sharedOffset;
                    entry = (short)(0x4000 | sharedIndex);
                }
                // Aliases of this tile become its new entry plus 0x8000, so lookups through them
                // need no second step.
                for(int other = tile + 1; other < 1024; other++)
                {
                    if(texelEntries[other] == alias)
                        texelEntries[other] = (short)(entry | 0x8000);
                }

                texelEntries[tile] = entry;
                if(own)
                {
                    ownSlot++;
                } else
                {
                    sharedOffset += size;
                    sharedIndex++;
                }
                // Both positions advance together because the bytes were consumed from the stream.
                readPos = filePos += size;
            } else
            if(!shared)
                filePos += size;
            // texel files are split every 32 KB
            if(filePos > 32768)
            {
                // Example: filePos 32000 plus a 1024-byte tile gives 33024, so the next tile is
                // read from the start of the next file.
                fileIndex++;
                filePos = 0;
            }
            // Player.refresh(false) runs after every 16th tile.
            if((tile & 0xf) == 15)
                Player.refresh(false);
        }

        Player.refresh(false);
        if(texStream != null)
        {
            texStream.close();
            System.gc();
        }
        Player.refresh(false);
    }

    /**
     * Loads level number level (1-based); it returns false only when the map file's first header
     * byte is not 3. It reads the tile mapping file, then the map file in two passes: the first
     * takes the header and the used tile groups so loadTextureData can run and array sizes are
     * known, the second reopens the file, skips what was already read and fills geometry, objects
     * and world data. initObjects and the sky tables finish the setup. IOExceptions from the
     * readers reach the caller.
     */
    public static final boolean load(int level)
        throws IOException
    {
        mapLevel = level;
        // The title id comes from GameWorld.levelNames[level - 1], and text slot 4 + level - 1 is
        // reloaded and kept in Game.textSlot for clearTiles to free.
        levelTitle = TextBuffer.packId((short)3, GameWorld.levelNames[level - 1]);
        TextBuffer.reloadString(Game.textSlot = (short)(4 + (mapLevel - 1)));
        // Bit 0x40 and the low nibble of each tile's mask are OR-ed in later, so the array is
        // zeroed first.
        for(int j = 0; j < tileBitmask.length; j++)
            tileBitmask[j] = 0;

        fogStart = -1;
        lastPaletteB = -1;
        for(int k = 0; k < paletteIndex.length; k++)
            paletteIndex[k] = -1;

        for(int l = 0; l < textureIndex.length; l++)
            textureIndex[l] = -1;

        highlightState = 0;
        highlightPrevState = 0;
        highlightActive = false;
        // Bits 0xc00 are set together with the level's entry from GameWorld.spawnTable.
        mapFlags = 0xc00 | GameWorld.spawnTable[mapLevel - 1];
        // Mapping tables for 1024 tiles: 512 group starts, one size byte per tile, four bound
        // bytes per tile, and the palette and texel entry words loadTextureData rewrites.
        // textureBytes holds buffer 0 for shared texels plus up to 447 own buffers.
        tileGroups = new short[512];
        tileSizeBits = new byte[1024];
        tileBounds = new byte[4096];
        tilePaletteEntries = new short[1024];
        tileTexelEntries = new short[1024];
        texelOffsets = new int[1024];
        textureBytes = new byte[448][];
        Player.refresh(false);
        // The five tables are read back to back in this order, so the file layout and these reads
        // must match.
        InputStream stream = App.openResource("/newMappings.bin");
        DataReader.readShortData(stream, tileGroups, 0, 512);
        DataReader.readFully(stream, tileSizeBits, 0, 1024);
        DataReader.readFully(stream, tileBounds, 0, 4096);
        DataReader.readShortData(stream, tilePaletteEntries, 0, 1024);
        DataReader.readShortData(stream, tileTexelEntries, 0, 1024);
        stream.close();
        System.gc();
        Player.refresh(false);
        // Level 3 opens /map02.bin and level 11 /map010.bin.
        InputStream header = App.openResource(new StringBuffer().append("/map0").append(level - 1).append(".bin").toString());
        // The header is 46 bytes and its first byte must be 3; anything else shows error code 68
        // and aborts.
        DataReader.readBuffer(header, 46);
        if(DataReader.readUnsignedByte() != 3)
        {
            App.showErrorCode(68);
            header.close();
            return false;
        }
        // Header fields follow in fixed order: map id, start cell, start direction, fog mode,
        // GameWorld.dayTarget, one ignored byte, then the counts that size the arrays below.
        mapId = DataReader.readInt();
        startCell = DataReader.readUnsignedShort();
        startDir = DataReader.readUnsignedByte();
        fogMode = DataReader.readByte();
        GameWorld.dayTarget = DataReader.readByte();
        DataReader.readUnsignedByte();
        nodeCount = DataReader.readUnsignedShort();
        faceGroupCount = DataReader.readUnsignedShort();
        edgeCount = DataReader.readUnsignedShort();
        planeCount = DataReader.readUnsignedShort();
        faceTotal = DataReader.readUnsignedShort();
        cornerTotal = DataReader.readUnsignedShort();
        fixedTiles = DataReader.readUnsignedShort();
        extraTiles = DataReader.readShort();
        // 48 sector slots and 16 extra slots follow the map's own tiles
        allTiles = (tileCount = fixedTiles + extraTiles) + 48 + 16;
        // visibleCount pairs of ints and objectCount script bytes are read near the end of the
        // file.
        visibleCount = DataReader.readShort();
        objectCount = DataReader.readShort();
        GameWorld.gridSize = DataReader.readByte();
        GameWorld.rowCount = DataReader.readShort();
        Player.refresh(false);
        // Six section sizes follow; GameWorld.scratchShorts[i] gets the sum of the sizes before
        // section i, and -1 counts as 0. Example: sizes 10, -1, 5 give offsets 0, 10, 10, and
        // layerTotal is the sum of all six.
        short total = 0;
        for(int section = 0; section < 6; section++)
        {
            GameWorld.scratchShorts[section] = total;
            short size;
            if((size = DataReader.readShort()) != -1)
                total += size;
        }

        GameWorld.layerTotal = total;
        DataReader.skipBlockHeader(header);
        // Next block: two bytes holding a count of tile groups, then that many group ids, each
        // marked so its tiles' data gets loaded.
        DataReader.readBuffer(header, 2);
        int groupCount = DataReader.readUnsignedShort();
        DataReader.readBuffer(header, groupCount << 1);
        for(int g = 0; g < groupCount; g++)
            markTileGroup(DataReader.readUnsignedShort());

        DataReader.skipBlockHeader(header);
        header.close();
        System.gc();
        // Room for 128 loaded palettes; Archive.colorBuffer receives one shaded palette row from
        // selectPalette per primitive.
        paletteArrays = new int[128][];
        Archive.colorBuffer = new int[256];
        // Runs after the header stream is closed and before the geometry arrays are allocated.
        loadTextureData();
        // One byte per node: the index of the plane in planeNormals that planeSide uses.
        nodePlanes = new byte[nodeCount];
        // Three planes of nodeCount each. Plane 0 is the split plane index, or 65535 for a
        // leaf. The planes at nodeFrontOffset and nodeBackOffset hold the child nodes for an
        // inner node, and the face and edge ranges for a leaf.
        nodeData = new short[nodeCount * 3];
        nodeFrontOffset = nodeCount;
        nodeBackOffset = nodeCount << 1;
        nodeObjects = new short[nodeCount];
        // Two bytes per node for min/max X, then, starting at nodeBoundsY, two bytes per node for
        // min/max Y.
        nodeBounds = new byte[nodeCount << 2];
        nodeBoundsY = nodeCount << 1;
        // Per face group, the first corner in the corner arrays and the first face in faceTextures
        // and faceAttributes; renderTile walks faces and corners forward from these starts.
        groupFirstVertex = new short[faceGroupCount];
        groupFirstFace = new short[faceGroupCount];
        // Per face: a texture type byte and an attribute byte giving corner count, flip, texture
        // bank and axis bits.
        faceTextures = new byte[faceTotal];
        faceAttributes = new byte[faceTotal];
        // Five parallel byte arrays, one entry per corner: position X, Y, Z and texture U, V.
        cornerXs = new byte[cornerTotal];
        cornerYs = new byte[cornerTotal];
        cornerZs = new byte[cornerTotal];
        cornerUs = new byte[cornerTotal];
        cornerVs = new byte[cornerTotal];
        // edgeData holds a 4-bit kind per edge packed two to a byte (even edge in the low nibble),
        // then two X bytes per edge from edgeXOffset, then two Y bytes per edge from edgeYOffset.
        // Example: 5 edges need 3 kind bytes, X at 3 to 12, Y at 13 to 22, 23 bytes in all.
        edgeData = new byte[(edgeCount + 1) / 2 + (edgeCount << 2)];
        edgeYOffset = (edgeXOffset = (edgeCount + 1) / 2) + (edgeCount << 1);
        // Three shorts per plane, the normal's x, y and z, scaled so planeSide divides their dot
        // product by 16384.
        planeNormals = new short[planeCount * 3];
        // A 32 by 32 grid of ground heights, one byte per 64-unit cell, read by sampleHeight.
        heightMap = new byte[1024];
        // -1 marks an empty object list; placeObject pushes onto these heads.
        for(int k = 0; k < nodeObjects.length; k++)
            nodeObjects[k] = -1;

        // Nine planes of allTiles shorts, each plane allTiles entries wide: x, y, z, mode, owning
        // leaf (leafOffset), next object in the leaf (leafNextOffset), next object in the draw
        // list (drawNextOffset), entity index, scale.
        objectData = new short[allTiles * 9];
        // Two planes: the object's flag word, then the depth computed by queueObject. The second
        // plane starts at depthOffset.
        objectFlags = new int[allTiles << 1];
        // Plane starts inside objectData; depthOffset instead indexes objectFlags, whose second
        // half holds the depths queueObject computes.
        yOffset = allTiles;
        zOffset = allTiles << 1;
        frameOffset = allTiles * 3;
        leafOffset = allTiles << 2;
        leafNextOffset = allTiles * 5;
        drawNextOffset = allTiles * 6;
        entityOffset = allTiles * 7;
        scaleOffset = allTiles << 3;
        depthOffset = allTiles;
        // Two ints per visible-tile entry; findVisibleTile matches the low 10 bits of the first.
        visibleTiles = new int[visibleCount << 1];
        scriptData = new byte[objectCount];
        // GameWorld tables are sized from header counts, and each grid slot gets its own Animator
        // before computeStrides runs.
        GameWorld.worldInfos = new Animator[GameWorld.gridSize];
        GameWorld.tileData = new short[GameWorld.rowCount * 7];
        GameWorld.byteTable = new byte[GameWorld.layerTotal];
        GameWorld.heightTable = new short[GameWorld.rowCount * 6];
        for(int k = 0; k < GameWorld.gridSize; k++)
            GameWorld.worldInfos[k] = new Animator();

        GameWorld.computeStrides();
        App.trackPeakMemory("Allocated memory for the map");
        // Second pass over the same file: the header and tile-group block are read again and
        // discarded, and each block below is preceded by a header that skipBlockHeader steps over,
        // so blocks must be consumed in file order.
        InputStream data = App.openResource(new StringBuffer().append("/map0").append(level - 1).append(".bin").toString());
        Player.refresh(false);
        App.trackPeakMemory("Reading in final map data");
        DataReader.readBuffer(data, 46);
        DataReader.skipBlockHeader(data);
        DataReader.readBuffer(data, (groupCount << 1) + 2);
        DataReader.skipBlockHeader(data);
        DataReader.readShortData(data, planeNormals, 0, planeNormals.length);
        DataReader.skipBlockHeader(data);
        // Node plane 0 is read first, then the per-node plane indices, then the two child planes.
        DataReader.readShortData(data, nodeData, 0, nodeCount);
        DataReader.skipBlockHeader(data);
        DataReader.readFully(data, nodePlanes, 0, nodePlanes.length);
        DataReader.skipBlockHeader(data);
        DataReader.readShortData(data, nodeData, nodeCount, nodeCount);
        DataReader.readShortData(data, nodeData, nodeCount << 1, nodeCount);
        DataReader.skipBlockHeader(data);
        // Bounds are two X bytes per node, then from nodeBoundsY two Y bytes per node; callers
        // scale them by 128 for plane units or by 8 for object units.
        DataReader.readFully(data, nodeBounds, 0, nodeCount << 2);
        DataReader.skipBlockHeader(data);
        Player.refresh(false);
        DataReader.readShortData(data, groupFirstVertex, 0, faceGroupCount);
        DataReader.readShortData(data, groupFirstFace, 0, faceGroupCount);
        DataReader.skipBlockHeader(data);
        DataReader.readFully(data, faceTextures, 0, faceTotal);
        DataReader.readFully(data, faceAttributes, 0, faceTotal);
        DataReader.readFully(data, cornerXs, 0, cornerTotal);
        DataReader.readFully(data, cornerYs, 0, cornerTotal);
        DataReader.readFully(data, cornerZs, 0, cornerTotal);
        DataReader.readFully(data, cornerUs, 0, cornerTotal);
        DataReader.readFully(data, cornerVs, 0, cornerTotal);
        DataReader.skipBlockHeader(data);
        // Kinds, X and Y bytes arrive as one block matching the layout allocated above.
        DataReader.readFully(data, edgeData, 0, edgeData.length);
        DataReader.skipBlockHeader(data);
        DataReader.readFully(data, heightMap, 0, heightMap.length);
        DataReader.skipBlockHeader(data);
        Player.refresh(false);
        // Positions of fixed and extra objects go into planes 0 and 1; the 64 pool slots after
        // tileCount are set up by initObjects.
        DataReader.readByteScaled(data, objectData, 0, tileCount);
        DataReader.readByteScaled(data, objectData, yOffset, tileCount);
        Player.refresh(false);
        // Defaults: no leaf, no list links, no entity, scale 64 and z 32; initObjects later adds
        // ground height to z, and extra objects get their own z below.
        for(int k = 0; k < tileCount; k++)
        {
            objectData[leafOffset + k] = -1;
            objectData[leafNextOffset + k] = -1;
            objectData[drawNextOffset + k] = -1;
            objectData[entityOffset + k] = -1;
            objectData[scaleOffset + k] = 64;
            objectData[zOffset + k] = 32;
        }

        // Low byte of each flag word, the object type. At most 15360 bytes are buffered at a time,
        // so 20000 objects are read as 15360 then 4640.
        int pos = 0;
        int remaining = tileCount;
        int flags[] = objectFlags;
        // read in chunks so the reader's buffer is never overrun
        while(remaining > 0)
        {
            int chunk = 15360 > remaining ? remaining : 15360;
            remaining -= chunk;
            DataReader.readBuffer(data, chunk);
            while(--chunk >= 0)
                flags[pos++] = DataReader.readUnsignedByte();
        }
        DataReader.skipBlockHeader(data);
        Player.refresh(false);
        // Upper 16 bits of each flag word, two bytes per object, so a chunk holds 7680 objects to
        // stay at 15360 bytes.
        int highPos = 0;
        int highRemaining = tileCount;
        while(highRemaining > 0)
        {
            int chunk = 7680 > highRemaining ? highRemaining : 7680;
            highRemaining -= chunk;
            DataReader.readBuffer(data, chunk << 1);
            while(--chunk >= 0)
                flags[highPos++] |= (DataReader.readUnsignedShort() & 0xffff) << 16;
        }
        DataReader.skipBlockHeader(data);
        // Only extra objects (from fixedTiles on) get a stored z; fixed objects keep the default
        // 32.
        DataReader.readUnsignedBytes(data, objectData, zOffset + fixedTiles, extraTiles);
        DataReader.skipBlockHeader(data);
        // Extra objects also get flag bits 8 to 15, the frame byte drawObject reads.
        int extraPos = fixedTiles;
        int extraRemaining = extraTiles;
        while(extraRemaining > 0)
        {
            int chunk = 15360 > extraRemaining ? extraRemaining : 15360;
            extraRemaining -= chunk;
            DataReader.readBuffer(data, chunk);
            while(--chunk >= 0)
                flags[extraPos++] |= DataReader.readUnsignedByte() << 8;
        }
        Player.refresh(false);
        DataReader.skipBlockHeader(data);
        DataReader.readUnsignedShorts(data, tileCounters, 0, 12);
        DataReader.skipBlockHeader(data);
        // Each visible-tile entry sets bit 0x40 in the mask of the tile named by its first int's
        // low 10 bits.
        DataReader.readIntArray(data, visibleTiles, 0, visibleCount << 1);
        for(int k = 0; k < visibleCount; k++)
            tileBitmask[visibleTiles[k << 1] & 0x3ff] |= 0x40;

        DataReader.skipBlockHeader(data);
        // One script byte per object count from the header.
        DataReader.readFully(data, scriptData, 0, objectCount);
        DataReader.skipBlockHeader(data);
        Player.refresh(false);
        // GameWorld reads its own block from the same stream here, so the length of that block is
        // decided by loadWorldData.
        GameWorld.loadWorldData(data);
        DataReader.skipBlockHeader(data);
        // 512 bytes give 1024 nibbles, one per tile: the low nibble goes to the even tile and the
        // high nibble to the odd one. OR keeps the 0x40 bits set above.
        int nibbles = 512;
        int maskPos = 0;
        DataReader.readBuffer(data, 512);
        // each byte holds the low flags of two tiles
        while(--nibbles >= 0)
        {
            short packed = DataReader.readUnsignedByte();
            tileBitmask[maskPos++] |= (byte)(packed & 0xf);
            tileBitmask[maskPos++] |= (byte)(packed >> 4 & 0xf);
        }
        DataReader.skipBlockHeader(data);
        data.close();
        System.gc();
        Player.refresh(false);
        // Runs after flags, positions and the height map are loaded, since it reads all three to
        // set z, modes and leaf links.
        initObjects();
        Player.refresh(false);
        int part;
        int colorCount;
        // Sky tables alternate every five levels: levels 1 to 5 and 11 to 15 use entries 11 and
        // 12, levels 6 to 10 use 13 and 14 (level 7: 6 / 5 = 1, 1 % 2 = 1, shifted to 2). At least
        // 256 colours are allocated.
        if((colorCount = DataReader.entryIntCount((part = (mapLevel - 1) / 5 % 2 << 1) + 11)) < 256)
            colorCount = 256;
        // 16 rows of colorCount colours; only row 0 is filled here and applyFogColor derives the
        // rest.
        skyPalette = new int[colorCount << 4];
        skyTexels = new byte[DataReader.entrySize(part + 12)];
        int colors[] = new int[colorCount];
        // The entry tables are opened before these reads and closed after them.
        DataReader.openTables();
        DataReader.readEntryInts(colors, part + 11);
        DataReader.readEntryBytes(skyTexels, part + 12);
        DataReader.closeTables();
        for(int k = 0; k < colorCount; k++)
            skyPalette[k] = colors[k];

        Player.refresh(false);
        // Clears the pending-load flag and the dizziness state that renderTile interpolates.
        Game.loadPending = false;
        dizzyStat = 0;
        previousDizzyStat = 0;
        return true;
    }

    /**
     * Draws a texture frame as a screen-aligned sprite at x, y. Corner coordinates are multiplied
     * by 8, and size = scale * 64 / 65536, so scale 65536 gives a 64-unit square. U runs from 0 at
     * the left to 8388608 at the right; an edge beyond Archive.clipMinX or clipMaxX is moved
     * inward and U changes by the same fraction, so a left edge cut by a quarter of the width
     * starts at U 2097152.
     */
    public static final void drawSprite(int type, int frame, int x, int y, int flags, 
            int mode, int effects, int scale)
    {
        Vertex topLeft = Archive.cornerVerts[0];
        Vertex topRight = Archive.cornerVerts[1];
        Vertex bottomLeft = Archive.cornerVerts[2];
        bindTexture(type, frame, mode);
        int size = (scale << 6) / 65536;
        topLeft.x = x << 3;
        topLeft.y = y + size << 3;
        topLeft.z = 8192;
        topLeft.u = 0;
        topRight.x = x + size << 3;
        topRight.y = topLeft.y;
        topRight.z = topLeft.z;
        topRight.u = 8388608;
        bottomLeft.x = x << 3;
        bottomLeft.y = y << 3;
        bottomLeft.z = topLeft.z;
        bottomLeft.u = 0;
        if(topLeft.x < Archive.clipMinX)
        {
            int step = (topRight.u - topLeft.u) / (topRight.x - topLeft.x);
            topLeft.u += (Archive.clipMinX - topLeft.x) * step;
            topLeft.x = Archive.clipMinX;
        }
        if(topRight.x > Archive.clipMaxX)
        {
            int step = (topRight.u - topLeft.u) / (topRight.x - topLeft.x);
            topRight.u -= (topRight.x - Archive.clipMaxX) * step;
            topRight.x = Archive.clipMaxX;
        }
        // bindTexture has already set Archive.palette and paletteSize, which selectPalette reads;
        // the shade row comes from a fixed depth.
        selectPalette(Archive.computeFogShade(1073741824), mode, effects);
        Archive.drawRleSprite(topLeft, topRight, bottomLeft, flags);
    }

    /**
     * Draws one frame of texture type as a world sprite at x, y (object units, multiplied by 16
     * here) and z (already in vertex units). Flags choose a camera-facing sprite or one aligned to
     * a map direction or laid flat, plus mirroring (0x20000 U, 0x40000 V) and cull mode. Nothing
     * is drawn when scale is 0, and aligned or flat sprites are drawn only for textures whose data
     * size equals width times height.
     */
    private static void drawBillboard(int x, int y, int z, int type, int frame, int flags, 
            int mode, int scale, int effects)
    {
        int originalScale = scale;
        // Flag 0x80000000 draws at scale 65536; originalScale is kept so the aligned path can
        // shrink just one extent by it.
        if((flags & 0x80000000) != 0)
            scale = 65536;
        if(scale != 0)
        {
            int bounds[] = Archive.texBounds;
            bindTexture(type, frame, mode);
            // Texture coordinates are in 1024ths of the whole texture. Example: bounds 16 to 48 on
            // a 64-wide texture give u0 256 and du 512; V counts from the bottom, so v0 uses
            // texHeight minus the upper bound.
            int spanU = bounds[1] - Archive.texBounds[0];
            int spanV = bounds[3] - Archive.texBounds[2];
            int u0 = (bounds[0] << 10) / Archive.texWidth;
            int du = (spanU << 10) / Archive.texWidth;
            int v0 = (Archive.texHeight - bounds[3] << 10) / Archive.texHeight;
            int dv = (spanV << 10) / Archive.texHeight;
            // Flags 0x10000000 or 0x100000 select cull mode 0, everything else mode 2.
            if((flags & 0x10100000) != 0)
                Archive.cullMode = 0;
            else
                Archive.cullMode = 2;
            // With none of the direction bits and no flat bit set, the sprite faces the camera.
            if((flags & 0x2f000000) == 0)
            {
                // camera-facing sprite
                z -= 512;
                int back = 0;
                int corners = 4;
                int halfWidth;
                int height;
                // A texture whose data size differs from width times height is drawn by
                // drawRleSprite as a triangle over the whole texture with fixed extents 514 and
                // 1026 at scale 65536; otherwise a quad spans the texture bounds.
                if(0 == (flags & 0x400000) && Archive.texSize != Archive.texWidth * Archive.texHeight)
                {
                    halfWidth = scale * 514 / 65536;
                    height = scale * 1026 / 65536;
                    v0 = 0;
                    u0 = 0;
                    dv = 1024;
                    du = 1024;
                    corners = 3;
                    back = 2;
                } else
                {
                    halfWidth = ((spanU >> 1 << 4) + 7) * scale / 65536;
                    height = ((spanV << 4) + 7) * scale / 65536;
                }
                // The base point is pulled toward the camera by back units (9, or 11 for the
                // triangle), along the same heading renderTile uses to place the eye behind the
                // view position.
                back += 9;
                int baseX = x - (back * viewCosY >> 16);
                int baseY = y + (back * viewSinY >> 16);
                if(type == 152)
                    z -= 224;
                // Corners are generated as (col, row) = (1,0), (0,0), (0,1), (1,1), walking around
                // the quad; each is moved by plus or minus halfWidth and by row * height through
                // Archive.offsetVertex.
                for(int c = 0; c < corners; c++)
                {
                    int row = (c & 2) >> 1;
                    int col = c & 1 ^ row ^ 1;
                    Vertex vertex;
                    (vertex = Archive.vertexPool[c]).x = baseX << 4;
                    vertex.y = baseY << 4;
                    vertex.z = z - 84;
                    vertex.u = u0 + col * du;
                    vertex.v = v0 + row * dv;
                    Archive.offsetVertex(vertex, 0, ((col << 1) - 1) * halfWidth, row * height);
                }

                Vertex projected[] = Archive.transformVertices(Archive.vertexPool, corners);
                // Dense textures go to clipQuad with all four projected corners and return.
                if(0 != (flags & 0x400000) || Archive.texSize == Archive.texWidth * Archive.texHeight)
                {
                    Archive.clipQuad(projected[0], projected[1], projected[2], projected[3]);
                    return;
                }
                Vertex first;
                // The triangle is drawn only if the first vertex's depth plus z is not negative,
                // and clipSegment accepts the projected vertices.
                if((first = projected[0]).w + first.z >= 0)
                {
                    if(Archive.clipSegment(projected))
                    {
                        // The fog shade comes from the first projected vertex's depth, and corners
                        // 1, 0 and 2 are passed in the order drawSprite uses for its three
                        // corners.
                        Archive.projectVertices(projected, corners);
                        selectPalette(Archive.computeFogShade(projected[0].z << 16), mode, effects);
                        Archive.drawRleSprite(projected[1], projected[0], projected[2], flags);
                    }
                    return;
                }
            } else
            {
                // sprite oriented along one of the map directions
                int dir = 0;
                // Checks run in order and the first set bit wins: 0x4000000 gives direction 0,
                // 0x1000000 gives 2, 0x8000000 gives 4, 0x2000000 gives 6; a sprite with only the
                // flat bit keeps 0.
                if((flags & 0x4000000) != 0)
                    dir = 0;
                else
                if((flags & 0x1000000) != 0)
                    dir = 2;
                else
                if((flags & 0x8000000) != 0)
                    dir = 4;
                else
                if((flags & 0x2000000) != 0)
                    dir = 6;
                if(Archive.texSize == Archive.texWidth * Archive.texHeight)
                {
                    int texHeight;
                    int texHalfWidth;
                    // 128 by 128 textures use fixed extents of 64 high and 32 half-wide instead of
                    // their bounds.
                    if(Archive.texHeight == 128 && Archive.texWidth == 128)
                    {
                        texHeight = 64;
                        texHalfWidth = 32;
                    } else
                    {
                        texHeight = spanV;
                        texHalfWidth = spanU >> 1;
                    }
                    int height = texHeight * scale / 65536;
                    int halfWidth = texHalfWidth * scale / 65536;
                    // Upright sprites are raised by (texHeight - texBounds[3]) * 16 and lowered by
                    // (scale * 32 / 65536) * 16, which is 512 at scale 65536; flat sprites are
                    // simply lowered by 512.
                    if((flags & 0x20000000) == 0)
                        z = z + (Archive.texHeight - Archive.texBounds[3] << 4) - ((scale << 5) / 65536 << 4);
                    else
                        z -= 512;
                    byte directions[] = Game.directionTable;
                    // Direction table entries are x, y pairs at index dir * 2: forward is the
                    // opposite direction (dir + 4) and side a quarter turn (dir + 2), each modulo
                    // 8, and entries are divided by 64 before use.
                    int forward = (dir + 4 & 7) << 1;
                    int side = (dir + 2 & 7) << 1;
                    int sideExtent = halfWidth << 4;
                    int heightExtent = height << 4;
                    int centerX = x << 4;
                    int centerY = y << 4;
                    // Type 178, frame 0, shifts its texture coordinates by the camera's distance
                    // from the sprite along each axis, so the image scrolls as the viewer moves.
                    if(type == 178 && frame == 0)
                    {
                        if((flags & 0x3000000) != 0)
                        {
                            u0 += Math.abs(centerX - viewX >> 2);
                            v0 -= Math.abs(centerY - viewY >> 3);
                        } else
                        {
                            u0 += Math.abs(centerY - viewY >> 2);
                            v0 -= Math.abs(centerX - viewX >> 3);
                        }
                    }
                    // Mirroring starts the coordinate at the far edge and negates the step.
                    if((flags & 0x20000) != 0)
                    {
                        u0 += du;
                        du = -du;
                    }
                    if((flags & 0x40000) != 0)
                    {
                        v0 += dv;
                        dv = -dv;
                    }
                    // Types 271 to 274 are drawn in two stacked halves, and with 0x80000000 they
                    // shrink vertically; other types shrink horizontally.
                    boolean tall = type >= 271 && type <= 274;
                    int fullHeight = heightExtent;
                    if((flags & 0x80000000) != 0)
                    {
                        // Example: originalScale 32768 halves dv from 512 to 256 and moves v0 by
                        // 128, keeping the shown part centred; the horizontal case moves u0 by the
                        // whole lost span.
                        if(tall)
                        {
                            int oldDv = dv;
                            heightExtent = originalScale * heightExtent / 65536;
                            dv = originalScale * dv / 65536;
                            v0 += oldDv - dv >> 1;
                        } else
                        {
                            int oldDu = du;
                            sideExtent = originalScale * sideExtent / 65536;
                            du = originalScale * du / 65536;
                            u0 += oldDu - du;
                        }
                    }
                    if(tall)
                    {
                        // drawn as two stacked halves
                        int halfDv = dv >> 1;
                        int halfHeight = heightExtent >> 1;
                        int halfFull = fullHeight >> 1;
                        // Each half covers halfHeight with half the V span, and z and v0 advance
                        // by those amounts between halves. The second half is also lifted by twice
                        // the height the shrink removed from each half, so its top stays at the
                        // unshrunk full height.
                        for(int half = 0; half < 2; half++)
                        {
                            for(int c = 0; c < 4; c++)
                            {
                                int row = (c & 2) >> 1;
                                int col;
                                int offset = (((col = c & 1 ^ row ^ 1) << 1) - 1) * sideExtent;
                                int rise = ((row << 1) - 1) * halfHeight;
                                Vertex vertex;
                                (vertex = Archive.vertexPool[c]).x = centerX + (directions[side] >> 6) * offset;
                                vertex.y = centerY + (directions[side + 1] >> 6) * offset;
                                vertex.z = z + row * rise + half * (halfFull - halfHeight << 1);
                                vertex.u = u0 + col * du;
                                vertex.v = v0 + row * halfDv;
                            }

                            z += halfHeight;
                            v0 += halfDv;
                            Archive.flipped = true;
                            Archive.drawPolygon(Archive.vertexPool, 4);
                        }

                        return;
                    }
                    // Without the flat bit the quad stands upright: width along the side axis,
                    // height from z upward.
                    if((flags & 0x20000000) == 0)
                    {
                        for(int c = 0; c < 4; c++)
                        {
                            int row = (c & 2) >> 1;
                            int col = c & 1 ^ row ^ 1;
                            Vertex vertex = Archive.vertexPool[c];
                            int offset = ((col << 1) - 1) * sideExtent;
                            vertex.x = centerX + (directions[side] >> 6) * offset;
                            vertex.y = centerY + (directions[side + 1] >> 6) * offset;
                            vertex.z = z + row * heightExtent;
                            vertex.u = u0 + col * du;
                            vertex.v = v0 + row * dv;
                        }

                        Archive.flipped = true;
                        Archive.drawPolygon(Archive.vertexPool, 4);
                        return;
                    }
                    // flat on the ground
                    for(int c = 0; c < 4; c++)
                    {
                        int row = (c & 2) >> 1;
                        int col = c & 1 ^ row ^ 1;
                        Vertex vertex = Archive.vertexPool[c];
                        // Flat quads lie at height z, spanning sideExtent to each side and half of
                        // heightExtent forward and back.
                        int sideOffset = ((col << 1) - 1) * sideExtent;
                        int forwardOffset = ((row << 1) - 1) * heightExtent >> 1;
                        vertex.x = centerX + (directions[side] >> 6) * sideOffset + (directions[forward] >> 6) * forwardOffset;
                        vertex.y = centerY + (directions[side + 1] >> 6) * sideOffset + (directions[forward + 1] >> 6) * forwardOffset;
                        vertex.z = z;
                        vertex.u = u0 + col * du;
                        vertex.v = v0 + row * dv;
                        // Type 479 scrolls its texture with App.time, U twice as fast as V.
                        if(type == 479)
                        {
                            vertex.u += App.time / 8 & 0x3ff;
                            vertex.v += App.time / 16 & 0x3ff;
                        }
                    }

                    // Archive.flipped is set before each drawPolygon here: true for upright quads,
                    // false for flat ones.
                    Archive.flipped = false;
                    Archive.drawPolygon(Archive.vertexPool, 4);
                }
            }
        }
    }

    /**
     * Tests the 64-unit cell containing x, y: x & ~0x3f and x | 0x3f give the cell's first and
     * last coordinates, then both are multiplied by 16. Example: x 100 gives 64 to 127, i.e. 1024
     * to 2032.
     */
    public static final boolean isCellOccluded(int x, int y)
    {
        return isBoxOccluded((x & ~0x3f) << 4, (y & ~0x3f) << 4, (x | 0x3f) << 4, (y | 0x3f) << 4, true);
    }

    /**
     * Returns true when the box, reduced to one ground-level segment facing the camera, is hidden
     * behind depths already written or is rejected by clipSegment. It returns false while a map is
     * loading and whenever the camera is within 272 units of the box, so nearby boxes are always
     * drawn.
     */
    public static final boolean isBoxOccluded(int minX, int minY, int maxX, int maxY, boolean exact)
    {
        if(mapLoading)
            return false;
        if(viewX >= minX - 272 && viewX <= maxX + 272 && viewY >= minY - 272 && viewY <= maxY + 272)
            return false;
        // Beyond a corner the segment is the diagonal between the two side corners; beside a face
        // it is that face's edge. Either way its ends are the box's outermost corners as seen from
        // the camera.
        Vertex first = Archive.vertexPool[0];
        Vertex second = Archive.vertexPool[1];
        // pick the box edge that faces the camera
        if(viewX < minX)
        {
            if(viewY < minY)
            {
                first.x = maxX;
                first.y = minY;
                second.x = minX;
                second.y = maxY;
            } else
            if(viewY < maxY)
            {
                first.x = minX;
                first.y = minY;
                second.x = minX;
                second.y = maxY;
            } else
            {
                first.x = minX;
                first.y = minY;
                second.x = maxX;
                second.y = maxY;
            }
        } else
        if(viewX < maxX)
        {
            if(viewY < minY)
            {
                first.x = maxX;
                first.y = minY;
                second.x = minX;
                second.y = minY;
            } else
            {
                if(viewY < maxY)
                    return false;
                first.x = minX;
                first.y = maxY;
                second.x = maxX;
                second.y = maxY;
            }
        } else
        if(viewY < minY)
        {
            first.x = maxX;
            first.y = maxY;
            second.x = minX;
            second.y = minY;
        } else
        if(viewY < maxY)
        {
            first.x = maxX;
            first.y = maxY;
            second.x = maxX;
            second.y = minY;
        } else
        {
            first.x = minX;
            first.y = maxY;
            second.x = maxX;
            second.y = minY;
        }
        first.z = 0;
        second.z = 0;
        Vertex projected[];
        // A segment clipSegment rejects counts as occluded; otherwise it is occluded only when
        // isSegmentVisible finds no visible part after projection.
        if(Archive.clipSegment(projected = Archive.transformPoints(Archive.vertexPool, 2)))
        {
            Archive.projectVertices(projected, 2);
            if(!Archive.isSegmentVisible(projected[0], projected[1], true))
                return true;
            return false;
        }
        return true;
    }

    /**
     * Inserts an object into the frame's draw list, which is kept sorted with the largest depth at
     * drawListHead. Objects with flag 0x10000 are skipped. Flag 0x10000000 forces the largest
     * possible depth. Some types get the smallest possible depth.
     */
    private static final void queueObject(short index)
    {
        // Flag 0x10000 hides the object, so it is not queued.
        if((objectFlags[index] & 0x10000) != 0)
            return;
        int type = objectFlags[index] & 0xff;
        Hud entity = null;
        if(objectData[entityOffset + index] != -1)
            entity = GameWorld.entityPool[objectData[entityOffset + index]];
        int depth;
        if((objectFlags[index] & 0x10000000) != 0)
        {
            depth = Integer.MAX_VALUE;
        } else
        {
            short objX = objectData[index];
            short objY = objectData[yOffset + index];
            int matrix[] = Archive.viewMatrix;
            // Depth is the stored position dotted with the view matrix's third column, shifted
            // down 14 bits, plus the translation term matrix[14].
            depth = (objX * matrix[2] + objY * matrix[6] + objectData[zOffset + index] * matrix[10] >> 14) + matrix[14];
            // small depth biases keep overlapping sprites in a stable order
            if((objectFlags[index] & 0x400000) != 0)
                depth += 6;
            else
            if(type != 240 && type != 246 && type != 245 && type != 247)
            {
                // Checked in order: wall-mounted bits 0xf000000 add 5, entity flags 0x1010000 add
                // 1, entity category 2 subtracts 1, types 241 to 244 or 255 subtract 3, 152 adds
                // 5, 239 subtracts 3, and 137 to 139 add 2.
                if(0 != (objectFlags[index] & 0xf000000))
                    depth += 5;
                else
                if(entity != null && (entity.flags & 0x1010000) != 0)
                    depth++;
                else
                if(entity != null && entity.def.category == 2)
                    depth--;
                else
                if(type >= 240 && type <= 244 || type == 241 || type == 255)
                    depth -= 3;
                else
                if(type != 138 && type != 139 && type != 137)
                {
                    if(type == 152)
                        depth += 5;
                    else
                    if(type == 239)
                        depth -= 3;
                } else
                {
                    depth += 2;
                }
            } else
            {
                // Types 240, 245, 246 and 247 without flag 0x400000 get the smallest depth,
                // placing them at the tail of the list so they are drawn after the rest of the
                // leaf.
                depth = Integer.MIN_VALUE;
            }
        }
        // Kept in objectFlags' second half, where the list walk compares it.
        objectFlags[depthOffset + index] = depth;
        if(GameWorld.trackVisibility)
            objectFlags[index] |= 0x200000;
        if(drawListHead == -1)
        {
            objectData[drawNextOffset + index] = -1;
            drawListHead = index;
            return;
        }
        // A depth equal to or greater than the head's becomes the new head.
        if(depth >= objectFlags[depthOffset + drawListHead])
        {
            objectData[drawNextOffset + index] = drawListHead;
            drawListHead = index;
            return;
        }
        short prev;
        // Walks while the next object is deeper, so the new object lands after every deeper one
        // and before the first equal or shallower one. Example: list 90, 50, 10 and new depth 50
        // gives 90, new 50, old 50, 10.
        for(prev = drawListHead; objectData[drawNextOffset + prev] != -1 && depth < objectFlags[depthOffset + objectData[drawNextOffset + prev]]; prev = objectData[drawNextOffset + prev]) { }
        objectData[drawNextOffset + index] = objectData[drawNextOffset + prev];
        objectData[drawNextOffset + prev] = index;
    }

    /**
     * Signed distance of a point from the node's split plane: the dot product with the normal
     * chosen by nodePlanes, divided by 16384, plus the node's plane-0 value read unsigned.
     * Non-negative means front. Example: normal (16384, 0, 0), value 100 and x = -50 give 50.
     */
    private static final int planeSide(int node, int x, int y, int z)
    {
        short planes[] = planeNormals;
        int plane = (nodePlanes[node] & 0xff) * 3;
        return (x * planes[plane] + y * planes[plane + 1] + z * planes[plane + 2] >> 14) + (nodeData[node] & 0xffff);
    }

    /**
     * Visits the BSP subtree at node, skipping nodes whose bounds isBoxOccluded rejects. Leaves
     * are appended to visibleLeaves in visiting order, nearest first; their wall edges and
     * wall-mounted entity objects are written into the depth buffer, and objects linked to inner
     * nodes are paired with a leaf collected below them.
     */
    private static final void traverseNode(short node)
    {
        // Bound bytes are multiplied by 128 to match plane units.
        if(isBoxOccluded((nodeBounds[0 + (node << 1)] & 0xff) << 7, (nodeBounds[nodeBoundsY + (node << 1)] & 0xff) << 7, (nodeBounds[0 + (node << 1) + 1] & 0xff) << 7,
                (nodeBounds[nodeBoundsY + (node << 1) + 1] & 0xff) << 7, true))
            return;
        nodesVisited++;
        // A plane-0 value of 65535 marks a leaf, whose front plane holds its face range and back
        // plane its edge range. At most 256 leaves are recorded; later ones still write depth but
        // are not drawn.
        if((nodeData[node] & 0xffff) == 65535)
        {
            // leaf
            if(visibleLeafCount < 256)
                visibleLeaves[visibleLeafCount++] = node;
            leavesVisited++;
            if(!skipTextures)
            {
                short edges;
                // Bits 0 to 9 give the first edge and bits 10 to 15 the count, e.g. 0x0c05 covers
                // edges 5, 6 and 7. skipTextures skips this edge pass.
                int end = ((edges = nodeData[nodeBackOffset + node]) & 0x3ff) + (edges >> 10 & 0x3f);
                for(int edge = edges & 0x3ff; edge < end; edge++)
                {
                    int kind;
                    // Each edge's kind is a nibble in byte edge >> 1, low or high half by edge
                    // parity. Kinds whose low 3 bits are 0 or 4 are written into the depth buffer,
                    // kind 6 is only marked seen, and other kinds are ignored here.
                    if(((kind = edgeData[edge >> 1] >> ((edge & 1) << 2) & 0xf) & 7) != 0 && (kind & 7) != 4)
                    {
                        // The seen mark is the nibble's top bit (8), which kind & 7 ignores; kind
                        // 6 gets it unconditionally, drawn edges only when writeSegmentDepth
                        // reports a visible part and GameWorld.trackVisibility is on.
                        if((kind & 7) == 6)
                            edgeData[edge >> 1] |= 8 << ((edge & 1) << 2);
                    } else
                    {
                        Vertex start = Archive.vertexPool[0];
                        Vertex finish = Archive.vertexPool[1];
                        // Edge ends are byte coordinates multiplied by 128, on the ground plane z
                        // = 0.
                        start.x = (edgeData[edgeXOffset + (edge << 1)] & 0xff) << 7;
                        finish.x = (edgeData[edgeXOffset + (edge << 1) + 1] & 0xff) << 7;
                        start.y = (edgeData[edgeYOffset + (edge << 1)] & 0xff) << 7;
                        finish.y = (edgeData[edgeYOffset + (edge << 1) + 1] & 0xff) << 7;
                        start.z = 0;
                        finish.z = 0;
                        Vertex projected[];
                        if(Archive.clipSegment(projected = Archive.transformPoints(Archive.vertexPool, 2)))
                        {
                            Archive.projectVertices(projected, 2);
                            if(Archive.writeSegmentDepth(projected[0], projected[1]) && GameWorld.trackVisibility)
                                edgeData[edge >> 1] |= 8 << ((edge & 1) << 2);
                        }
                    }
                }
            }
            for(short obj = nodeObjects[node]; obj != -1; obj = objectData[leafNextOffset + obj])
            {
                int objFlags;
                if(((objFlags = objectFlags[obj]) & 0x10000) == 0)
                {
                    int type = objectFlags[obj] & 0xff;
                    Hud entity = null;
                    if(objectData[entityOffset + obj] != -1)
                        entity = GameWorld.entityPool[objectData[entityOffset + obj]];
                    // Wall-mounted objects (0x400000) with an entity, type + 257 below 450 and no
                    // 0x80000000 flag act as occluders: a ground segment across the object's
                    // facing is written into the depth buffer.
                    if(entity != null && (objFlags & 0x400000) != 0)
                    {
                        type += 257;
                        if(type < 450)
                        {
                            int flags;
                            if(((flags = objectFlags[obj]) & 0x80000000) == 0)
                            {
                                Vertex start = Archive.vertexPool[0];
                                Vertex finish;
                                (finish = Archive.vertexPool[1]).x = start.x = objectData[obj] << 4;
                                finish.y = start.y = objectData[yOffset + obj] << 4;
                                start.z = 0;
                                finish.z = 0;
                                // 0x4000000 and 0x8000000 give direction 4, 0x1000000 and
                                // 0x2000000 give 6; the segment runs along the direction a quarter
                                // turn from that, half a table entry (times 16) to each side.
                                int dir = 0;
                                if((flags & 0x4000000) != 0)
                                    dir = 4;
                                else
                                if((flags & 0x1000000) != 0)
                                    dir = 6;
                                else
                                if((flags & 0x8000000) != 0)
                                    dir = 4;
                                else
                                if((flags & 0x2000000) != 0)
                                    dir = 6;
                                int slot = (dir + 2 & 7) << 1;
                                start.x += Game.directionTable[slot] >> 1 << 4;
                                finish.x -= Game.directionTable[slot] >> 1 << 4;
                                slot++;
                                start.y += Game.directionTable[slot] >> 1 << 4;
                                finish.y -= Game.directionTable[slot] >> 1 << 4;
                                Vertex projected[];
                                if(Archive.clipSegment(projected = Archive.transformPoints(Archive.vertexPool, 2)))
                                {
                                    Archive.projectVertices(projected, 2);
                                    // The ends are passed in order of screen x, smaller first.
                                    if(projected[0].x > projected[1].x)
                                        Archive.writeSegmentDepth(projected[1], projected[0]);
                                    else
                                        Archive.writeSegmentDepth(projected[0], projected[1]);
                                }
                            }
                        }
                    }
                }
            }

            return;
        }
        // Leaves collected from here on belong to this node's subtree and are used below to pair
        // straddling objects.
        int firstHit = visibleLeafCount;
        // visit the side facing the camera first
        if(planeSide(node, viewX, viewY, viewZ) >= 0)
        {
            traverseNode(nodeData[nodeFrontOffset + node]);
            traverseNode(nodeData[nodeBackOffset + node]);
        } else
        {
            traverseNode(nodeData[nodeBackOffset + node]);
            traverseNode(nodeData[nodeFrontOffset + node]);
        }
        // Objects linked to an inner node straddle its plane (see placeObject). Each is paired
        // with the first leaf of this subtree whose bounds, multiplied by 8 to object units,
        // overlap an 8-unit box around it, so renderTile draws it with that leaf. At most 8 pairs
        // are kept per frame, stored as leaf << 16 | object.
        for(short obj = nodeObjects[node]; obj != -1; obj = objectData[leafNextOffset + obj])
        {
            int list[] = leafObjectPairs;
            for(int k = firstHit; k < visibleLeafCount; k++)
            {
                short leaf = visibleLeaves[k];
                int minX = (nodeBounds[0 + (leaf << 1)] & 0xff) << 3;
                int minY = (nodeBounds[nodeBoundsY + (leaf << 1)] & 0xff) << 3;
                int maxX = (nodeBounds[0 + (leaf << 1) + 1] & 0xff) << 3;
                int maxY = (nodeBounds[nodeBoundsY + (leaf << 1) + 1] & 0xff) << 3;
                short objX = objectData[obj];
                short objY = objectData[yOffset + obj];
                if(minX < objX + 8 && maxX > objX - 8 && minY < objY + 8 && maxY > objY - 8 && leafObjectPairCount < 8)
                {
                    list[leafObjectPairCount++] = leaf << 16 | obj;
                    break;
                }
            }
        }
    }

    /**
     * Tests whether point x, y lies within reach of segment (x0, y0, x1, y1). The point is
     * projected onto the segment and clamped to its ends, t being the position as a 16.16
     * fraction; a squared distance below radiusSq + extra returns (t >> 2) - 1, from -1 to 16383,
     * and a miss returns 16384. A zero-length segment returns 0. Example: (0,0)-(100,0), point
     * (50,10), radiusSq 200: t 32768, distance squared 100, result 8191.
     */
    public static final int pointDistance(int segment[], int radiusSq, int x, int y, int extra)
    {
        int dx = segment[2] - segment[0];
        int dy = segment[3] - segment[1];
        int px = x - segment[0];
        int py = y - segment[1];
        int lengthSq = dx * dx + dy * dy;
        int dot = px * dx + py * dy;
        if(lengthSq == 0)
            return 0;
        if(dot < 0)
            dot = 0;
        if(dot > lengthSq)
            dot = lengthSq;
        // The long shift keeps the product from overflowing; t runs from 0 at the start to 65536
        // at the end.
        int t = (int)(((long)dot << 16) / lengthSq);
        int ox = x - (segment[0] + (dx * t >> 16));
        int oy = y - (segment[1] + (dy * t >> 16));
        if(ox * ox + oy * oy < radiusSq + extra)
            return (t >> 2) - 1;
        return 16384;
    }

    /**
     * Finds the closest points between segment and other, s and t being their positions along each
     * as 16.16 fractions clamped to the segments, and returns (s >> 2) - 1 when the squared gap is
     * below radiusSq, else 16384. Example: (0,0)-(100,0) against (50,-50)-(50,50) meet at s = t =
     * 32768 with gap 0, so the result is 8191.
     */
    public static final int segmentSegmentHit(int segment[], int radiusSq, int other[])
    {
        int dx = segment[2] - segment[0];
        int dy = segment[3] - segment[1];
        int ex = other[2] - other[0];
        int ey = other[3] - other[1];
        int ox = segment[0] - other[0];
        int oy = segment[1] - other[1];
        int lengthA = dx * dx + dy * dy;
        int dot = dx * ex + dy * ey;
        int lengthB = ex * ex + ey * ey;
        int projA = dx * ox + dy * oy;
        int projB = ex * ox + ey * oy;
        long denom;
        // denom is lengthA * lengthB minus dot squared, which is 0 for parallel segments; the
        // clamp below then pins sNum to 0, so the first segment's start is used.
        long sDenom = denom = (long)lengthA * lengthB - (long)dot * dot;
        long tDenom = denom;
        long sNum;
        long tNum;
        // closest points between the two segments, clamped to both
        if(denom < 0L)
        {
            sNum = 0L;
            sDenom = 1L;
            tNum = projB;
            tDenom = lengthB;
        } else
        {
            // Unclamped numerators over denom; if s falls outside the first segment it is pinned
            // to an end and t is recomputed against the second segment alone.
            sNum = (long)dot * projB - (long)lengthB * projA;
            tNum = (long)lengthA * projB - (long)dot * projA;
            if(sNum < 0L)
            {
                sNum = 0L;
                tNum = projB;
                tDenom = lengthB;
            } else
            if(sNum > denom)
            {
                sNum = denom;
                tNum = projB + dot;
                tDenom = lengthB;
            }
        }
        // If t falls outside the second segment it is pinned to that end, and s is recomputed as
        // the first segment's closest point to it, clamped to 0..1.
        if(tNum < 0L)
        {
            tNum = 0L;
            if(-projA < 0)
            {
                sNum = 0L;
            } else
            if(-projA > lengthA)
            {
                sNum = sDenom;
            } else
            {
                sNum = -projA;
                sDenom = lengthA;
            }
        } else
        if(tNum > tDenom)
        {
            tNum = tDenom;
            if(-projA + dot < 0)
            {
                sNum = 0L;
            } else
            if(-projA + dot > lengthA)
            {
                sNum = sDenom;
            } else
            {
                sNum = -projA + dot;
                sDenom = lengthA;
            }
        }
        int s;
        // Zero numerators skip the division, which also covers a zero denominator left by the
        // parallel case.
        if(sNum == 0L)
            s = 0;
        else
            s = (int)((sNum << 16) / sDenom);
        int t;
        if(tNum == 0L)
            t = 0;
        else
            t = (int)((tNum << 16) / tDenom);
        // Gap between the two closest points, formed in 16.16 and shifted back to whole units.
        int gapX = (ox << 16) + s * dx - t * ex >> 16;
        int gapY = (oy << 16) + s * dy - t * ey >> 16;
        if(gapX * gapX + gapY * gapY < radiusSq)
            return (s >> 2) - 1;
        return 16384;
    }

    /**
     * Returns the earliest hit of the moving segment (with radius) against wall edges in the
     * subtree, as segmentSegmentHit's (s >> 2) - 1 value, or 16384 for none. box is the segment's
     * bounding box, min x, min y, max x, max y, in object units, and nodes whose bounds
     * (multiplied by 8) miss it are skipped. Inner nodes are searched near side first, and the far
     * side only when the near side has no hit.
     */
    public static final int traceCollision(int node, int segment[], int radius, int box[], int flags)
    {
        // The loop stands for the tail call into the far child; the while test is the first of the
        // four bound checks.
        while(box[0] <= (nodeBounds[0 + (node << 1) + 1] & 0xff) << 3)
        {
            if(box[2] < (nodeBounds[0 + (node << 1)] & 0xff) << 3)
                return 16384;
            if(box[1] > (nodeBounds[nodeBoundsY + (node << 1) + 1] & 0xff) << 3)
                return 16384;
            if(box[3] < (nodeBounds[nodeBoundsY + (node << 1)] & 0xff) << 3)
                return 16384;
            if((nodeData[node] & 0xffff) == 65535)
            {
                int best = 16384;
                short edges;
                // Same edge-range packing as in traverseNode.
                int end = ((edges = nodeData[nodeBackOffset + node]) & 0x3ff) + (edges >> 10 & 0x3f);
                int edge = edges & 0x3ff;
                while(edge < end)
                {
                    int wall[] = wallSegment;
                    int kind = edgeData[edge >> 1] >> ((edge & 1) << 2) & 0xf & 7;
                    wall[0] = (edgeData[edgeXOffset + (edge << 1)] & 0xff) << 3;
                    wall[2] = (edgeData[edgeXOffset + (edge << 1) + 1] & 0xff) << 3;
                    wall[1] = (edgeData[edgeYOffset + (edge << 1)] & 0xff) << 3;
                    wall[3] = (edgeData[edgeYOffset + (edge << 1) + 1] & 0xff) << 3;
                    // The index advances before any continue so skipped edges do not stall the
                    // loop.
                    edge++;
                    // Kinds 4 and 6 never block here; kind 5 blocks only when flags has 0x10 or
                    // 0x800.
                    if(kind != 4 && kind != 6 && (kind != 5 || (flags & 0x10) != 0 || (flags & 0x800) != 0))
                    {
                        if(kind == 7)
                        {
                            // one-sided wall: only blocks from the front
                            int offsetX = wall[0] - segment[0];
                            int offsetY = wall[1] - segment[1];
                            int wallX = wall[2] - wall[0];
                            // Kind 7 is one-sided: the edge is skipped when the segment's start
                            // lies on or behind it, by the sign of this cross product.
                            if(offsetX * (wall[3] - wall[1]) + offsetY * -wallX <= 0)
                                continue;
                        }
                        int hit;
                        // Edges wholly beyond one side of the box are rejected before the exact
                        // test, and only hits earlier than the best so far are kept.
                        if(wall[0] > box[2] && wall[2] > box[2] || wall[0] < box[0] && wall[2] < box[0]
                                || wall[1] > box[3] && wall[3] > box[3] || wall[1] < box[1] && wall[3] < box[1]
                                || (hit = segmentSegmentHit(segment, radius * radius, wall)) >= best)
                            continue;
                        best = hit;
                    }
                }
                return best;
            }
            // The segment start, multiplied by 16 to plane units with the camera height as z,
            // picks the near child.
            if(planeSide(node, segment[0] << 4, segment[1] << 4, viewZ) >= 0)
            {
                int hit;
                if((hit = traceCollision(nodeData[nodeFrontOffset + node], segment, radius, box, flags)) == 16384)
                {
                    node = nodeData[nodeBackOffset + node];
                    continue;
                }
                return hit;
            }
            int hit;
            if((hit = traceCollision(nodeData[nodeBackOffset + node], segment, radius, box, flags)) != 16384)
                return hit;
            node = nodeData[nodeFrontOffset + node];
        }
        return 16384;
    }

    private static void drawObject(int index)
    {
        int flags;
        if(((flags = objectFlags[index]) & 0x10000) != 0)
            return;
        int type = flags & 0xff;
        int objX = objectData[index];
        int objY = objectData[yOffset + index];
        int objZ = objectData[zOffset + index] << 4;
        int frame = flags >> 8 & 0xff;
        short mode = objectData[frameOffset + index];
        int scale = objectData[scaleOffset + index] << 10;
        int effects = 0;
        if((objectFlags[index] & 0x400000) != 0)
            type += 257;
        // marked objects are held back and drawn last
        if(selectionLeft)
        {
            if(type == 57)
            {
                if(markerIds[0] == -1)
                {
                    markerIds[0] = index;
                    return;
                }
                markerIds[0] = -1;
            } else
            if(type >= 239 && type <= 247 || type >= 225 && type <= 231)
            {
                if(markerIds[1] == -1)
                {
                    markerIds[1] = index;
                    return;
                }
                markerIds[1] = -1;
            }
        }
        if(selectionRight && type == 69)
        {
            if(markerIds[2] == -1)
            {
                markerIds[2] = index;
                return;
            }
            markerIds[2] = -1;
        }
        if((flags & 0x80000) != 0)
            frame = (index + App.time / 100) % frame;
        if(type == 240)
        {
            // beam between the owner and this object
            Vertex verts[] = Archive.vertexPool;
            int beamFlags = objectFlags[index];
            short owner = objectData[entityOffset + index];
            int beamType = beamFlags & 0xff;
            int beamFrame = beamFlags >> 8 & 0xff;
            short beamMode = objectData[frameOffset + index];
            int beamScale = objectData[scaleOffset + index] << 10;
            short endX = objectData[index];
            short endY = objectData[yOffset + index];
            int endZ = objectData[zOffset + index] << 4;
            int srcSide = 0;
            int srcForward = 0;
            int srcLift = -432;
            int dstLift = -432;
            if(owner == 1)
            {
                dstLift = 0;
                srcForward = 480;
                srcSide = 112;
                verts[0].x = verts[1].x = Player.viewX << 4;
                verts[0].y = verts[1].y = Player.viewY << 4;
                verts[0].z = verts[1].z = Player.viewZ << 4;
                verts[2].x = verts[3].x = endX << 4;
                verts[2].y = verts[3].y = endY << 4;
                verts[3].z = endZ;
                verts[2].z = endZ;
            } else
            {
                int source = GameWorld.entityPool[owner].slotIndex();
                srcLift = 0;
                verts[0].x = verts[1].x = objectData[source] << 4;
                verts[0].y = verts[1].y = objectData[yOffset + source] << 4;
                verts[0].z = verts[1].z = objectData[zOffset + source] << 4;
                verts[2].x = verts[3].x = endX << 4;
                verts[2].y = verts[3].y = endY << 4;
                verts[3].z = endZ;
                verts[2].z = endZ;
            }
            Archive.cullMode = 0;
            bindTexture(beamType, beamFrame, beamMode);
            int bounds[];
            int spanU = (bounds = Archive.texBounds)[1] - Archive.texBounds[0];
            int spanV = bounds[3] - Archive.texBounds[2];
            int u0 = (bounds[0] << 10) / Archive.texWidth;
            int du = (spanU << 10) / Archive.texWidth;
            int v0 = (Archive.texHeight - bounds[3] << 10) / Archive.texHeight;
            int dv = (spanV << 10) / Archive.texHeight * 3;
            int width = (spanU / 2 << 4) * beamScale / 65536;
            Archive.offsetVertex(verts[0], srcForward, srcSide - width / 4, srcLift);
            Archive.offsetVertex(verts[1], srcForward, srcSide + width / 4, srcLift);
            Archive.offsetVertex(verts[2], 0, width << 1, dstLift);
            Archive.offsetVertex(verts[3], 0, -width << 1, dstLift);
            int vStart = v0 - (App.time * 3 & 0x3ff);
            verts[0].u = u0;
            verts[3].u = u0;
            verts[0].v = vStart;
            verts[1].v = vStart;
            verts[2].u = verts[1].u = u0 + du;
            verts[3].v = verts[2].v = vStart + dv;
            Archive.flipped = false;
            Archive.drawPolygon(Archive.vertexPool, 4);
            return;
        }
        if(type == 130 && objX == Player.posX && Player.posY == objY)
        {
            objX += (Player.dirX >> 6) * 18;
            objY += (Player.dirY >> 6) * 18;
            objZ -= 512;
            if(objectData[scaleOffset + index] != 64)
                scale = 65536;
        }
        Hud entity;
        Input behavior;
        Effect kind;
        if(objectData[entityOffset + index] != -1)
        {
            behavior = (entity = GameWorld.entityPool[objectData[entityOffset + index]]).input;
            kind = entity.def;
        } else
        {
            entity = null;
            behavior = null;
            kind = null;
        }
        if(entity != null)
        {
            if(behavior != null)
            {
                if(!debugDraw && GameWorld.eventTimer == 0 && GameWorld.dialogTimer == 0 && (entity.flags & 0x1050000) == 0 && (behavior.flagBits & 8) == 0 && !Player.inMenu
                        && !GameWorld.paused)
                    GameWorld.activateEntity(entity, true, true);
                int status = behavior.statusBits;
                int animation = frame & 0xf0;
                if(0 != (status & 2))
                {
                    effects = 32;
                    mode = 0;
                } else
                if(0 != (status & 8))
                {
                    effects = 128;
                    mode = 0;
                } else
                if(0 != (status & 1))
                {
                    effects = 64;
                    mode = 0;
                }
                if((effects & 4) == 0)
                {
                    if((behavior.flagBits & 0x1000) == 0 && (animation == 96 || animation == 144) && App.time > behavior.resetTime)
                    {
                        behavior.resetTime = 0;
                        frame = 0;
                    }
                    objectFlags[index] = flags & ~0xff00 | frame << 8;
                }
            }
            if(entity.def.category == 10 && entity.def.subtype == 2 && entity.timer != 0)
            {
                if(App.time > entity.timer)
                {
                    frame++;
                    entity.timer = App.time + 200;
                }
                if(frame > 3)
                {
                    entity.timer = 0;
                    frame = 3;
                }
                objectFlags[index] = flags & ~0xff00 | frame << 8;
            }
        }
        if((flags & 0x400000) == 0)
        {
            if(behavior != null)
            {
                drawCharacter(index, frame, objX, objY, objZ, type, flags, mode, scale, effects);
                return;
            }
            if(type == 156)
            {
                highlightSeen = true;
                int offsetX = 64 * sineTable[viewAngle & 0x3ff] >> 12;
                int offsetY = 64 * sineTable[viewAngle + 256 & 0x3ff] >> 12;
                boolean lit;
                if(Player.swimming)
                {
                    highlightState = 0;
                    lit = false;
                } else
                {
                    int distX = ((Player.posX >> 6) - (objX >> 6)) * ((Player.posX >> 6) - (objX >> 6));
                    int distY = ((Player.posY >> 6) - (objY >> 6)) * ((Player.posY >> 6) - (objY >> 6));
                    if(minDistance > distX + distY)
                    {
                        minDistance = distX + distY;
                        if(distX + distY > 15)
                        {
                            if(!highlightActive)
                            {
                                if(highlightState != 0)
                                    highlightState = 3;
                                lit = false;
                            } else
                            {
                                lit = true;
                            }
                        } else
                        {
                            GameWorld.sweepCollide(Player.posX, Player.posY, Player.posZ, objX, objY, objZ >> 4, Game.playerEntity(), 5293, 25, true);
                            if(GameWorld.hitDistances[0] != 16383)
                            {
                                highlightActive = false;
                                highlightState = 0;
                                lit = false;
                            } else
                            {
                                int worldX = objX << 4;
                                int worldY = objY << 4;
                                Vertex top;
                                (top = Archive.vertexPool[0]).x = worldX + offsetX;
                                top.y = worldY + offsetY;
                                top.z = objZ + 768;
                                Vertex bottom;
                                (bottom = Archive.vertexPool[1]).x = top.x;
                                bottom.y = top.y;
                                bottom.z = top.z - 1536;
                                Vertex side;
                                (side = Archive.vertexPool[2]).x = top.x - (offsetX << 1);
                                side.y = top.y - (offsetY << 1);
                                side.z = top.z;
                                Vertex projected[];
                                if((projected = Archive.transformVertices(Archive.vertexPool, 3))[0].w + projected[0].z >= 0 && projected[1].w + projected[1].z >= 0
                                        && projected[2].w + projected[2].z >= 0)
                                {
                                    Archive.projectVertices(projected, 3);
                                    highlightX = projected[0].x + projected[2].x >> 4;
                                    highlightY = projected[0].y + projected[1].y >> 4;
                                    highlightRadius = Math.min((projected[1].x - projected[2].x << 7) / 96 >> 1, 1024);
                                    if(highlightActive)
                                    {
                                        if(highlightState == 0)
                                            lit = false;
                                        else
                                            lit = true;
                                    } else
                                    {
                                        if(highlightState != 2)
                                            highlightState = 1;
                                        lit = true;
                                    }
                                } else
                                {
                                    highlightActive = false;
                                    highlightState = 0;
                                    lit = false;
                                }
                            }
                        }
                    } else
                    {
                        lit = false;
                    }
                }
                if(lit)
                {
                    frame = 1;
                } else
                {
                    frame = 0;
                    int phase = App.time / 1536 & 3;
                    flags = flags ^ (phase & 1) << 17 ^ (phase & 2) >> 1 << 18;
                }
                if(((flags &= ~0x80000) & 0xf000000) == 0)
                    objZ += 288;
            } else
            if(type == 136)
            {
                int lift = scale * 10 / 65536;
                flags ^= (frame & 1) << 17;
                drawBillboard(objX, objY, objZ + (lift << 4), 193, 0, flags, 5, scale, effects);
            } else
            {
                if(type == 134)
                {
                    int phase;
                    drawBillboard(objX, objY, objZ, type, ((phase = App.time / 128 & 3) & 2) >> 1, flags ^ (phase & 1) << 17, mode, scale, effects);
                    return;
                }
                if(type == 188)
                {
                    int lift = scale * 36 / 65536 << 4;
                    drawBillboard(objX, objY, objZ, 189, frame, flags, mode, scale, effects);
                    drawBillboard(objX, objY, objZ + lift, 188, frame, flags, mode, scale, effects);
                    return;
                }
                if(kind != null && kind.category == 3)
                {
                    drawCharacter(index, frame, objX, objY, objZ, type, flags, mode, scale, effects);
                    if(entity.timer != 0)
                    {
                        int icon = 254;
                        if(entity.timer == 2)
                            icon = 255;
                        drawBillboard(objX, objY, objZ + 160, icon, 0, objectFlags[index] & ~0x20000, 0, scale, effects);
                    }
                    return;
                }
                if(type == 149)
                {
                    int unflipped = flags & ~0x20000;
                    drawBillboard(objX, objY, objZ, type, 0, unflipped, mode, scale, effects);
                    drawBillboard(objX, objY, objZ, type, 2, unflipped, mode, scale, effects);
                    drawBillboard(objX, objY, objZ, type, 3, unflipped, mode, scale, effects);
                    drawBillboard(objX, objY, objZ, type, Game.flashOn ? 1 : 4, unflipped, mode, scale, effects);
                    return;
                }
                if(type != 138 && type != 139 && type != 137)
                {
                    if(type != 19 && type != 18 || entity == null || !entity.isActive())
                    {
                        if(type == 158 || type == 171)
                            return;
                    } else
                    if(entity.timer == 0 && Player.state != 18)
                    {
                        drawBillboard(objX, objY, objZ, type, frame, flags, 0, scale * 17 >> 4, 512);
                    }
                } else
                if(entity.timer == 0 && Player.state != 18 && !entity.isDead())
                {
                    drawBillboard(objX, objY, objZ, type, frame, flags, 0, scale * 17 >> 4, 512);
                }
            }
        }
        drawBillboard(objX, objY, objZ, type, frame, flags, mode, scale, effects);
    }

    public static final void restoreFog()
    {
        fadeStart = 0;
        fadeFrames = 0;
        Archive.fogNear = savedFogNear;
        Archive.fogRange = savedFogRange;
        applyFogColor(savedFogColor);
    }

    public static final void saveFog()
    {
        savedFogNear = Archive.fogNear;
        savedFogRange = Archive.fogRange;
        savedFogColor = Archive.fogColor;
    }

    public static final void finishFade()
    {
        if(fadeFrames != 0)
        {
            fadeStart = 0;
            fadeFrames = 0;
            Archive.fogNear = fadeTargetNear;
            Archive.fogRange = fadeTargetRange;
        }
    }

    public static final void startFade(int near, int far, int frames)
    {
        fadeOriginNear = Archive.fogNear;
        fadeOriginRange = Archive.fogRange;
        fadeTargetNear = near << 4;
        if((fadeTargetRange = far - near << 4) == 0)
            fadeTargetRange = 1;
        if(frames != 0)
        {
            fadeStart = App.time;
            fadeFrames = frames;
            return;
        }
        fadeStart = 0;
        fadeFrames = 0;
        Archive.fogNear = fadeTargetNear;
        Archive.fogRange = fadeTargetRange;
    }

    private static void blendRows()
    {
        int add = blendAdd;
        int keep = blendScale;
        int colors[] = blendPalette;
        int dst = blendStart + blendCount;
        int unrolledEnd = blendStart - (blendStart & 3);
        int src = blendCount;
        try
        {
            // scales each color by keep/256 and adds the fog color
            while(dst > unrolledEnd)
            {
                src--;
                int c0;
                int s0 = (((c0 = colors[src]) & ~0xff00ff) >> 8) * keep & ~0xff00ff | (c0 & 0xff00ff) * keep >> 8 & 0xff00ff;
                dst--;
                colors[dst] = s0 + add & 0xfefefe;
                src--;
                int c1;
                int s1 = (((c1 = colors[src]) & ~0xff00ff) >> 8) * keep & ~0xff00ff | (c1 & 0xff00ff) * keep >> 8 & 0xff00ff;
                dst--;
                colors[dst] = s1 + add & 0xfefefe;
                src--;
                int c2;
                int s2 = (((c2 = colors[src]) & ~0xff00ff) >> 8) * keep & ~0xff00ff | (c2 & 0xff00ff) * keep >> 8 & 0xff00ff;
                dst--;
                colors[dst] = s2 + add & 0xfefefe;
                src--;
                int c3;
                int s3 = (((c3 = colors[src]) & ~0xff00ff) >> 8) * keep & ~0xff00ff
                        | (c3 & 0xff00ff) * keep >> 8 & 0xff00ff;
                dst--;
                colors[dst] = s3 + add & 0xfefefe;
            }
            while(true)
            {
                dst--;
                if(dst < blendStart)
                    return;
                src--;
                int c;
                colors[dst] = ((((c = colors[src]) & ~0xff00ff) >> 8) * keep & ~0xff00ff
                        | (c & 0xff00ff) * keep >> 8 & 0xff00ff) + add & 0xfefefe;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return;
        }
    }

    static final void applyFogColor(int color)
    {
        Archive.fogColor = color;
        if((color & ~0xffffff) == 0)
        {
            Archive.fogNear = 32752;
            Archive.fogRange = 1;
            return;
        }
        int alpha = color >>> 24;
        int palettes[][] = paletteArrays;
        // rows 1..15 of every palette are progressively fogged copies of row 0
        for(int level = 1; level < 16; level++)
        {
            int amount = (level << 8) / 16 * alpha >> 8;
            blendAdd = ((Archive.fogColor & ~0xff00ff) >> 8) * amount & ~0xff00ff | (Archive.fogColor & 0xff00ff) * amount >> 8 & 0xff00ff;
            blendScale = 256 - amount;
            for(int p = 0; p < palettes.length; p++)
            {
                if(palettes[p] != null)
                {
                    blendCount = (blendPalette = palettes[p]).length / 16;
                    blendStart = level * blendCount;
                    blendRows();
                }
            }

            blendPalette = skyPalette;
            blendCount = skyPalette.length / 16;
            blendStart = level * blendCount;
            blendRows();
        }

        int groupColor;
        int groupAlpha = (groupColor = (alpha * 180 >> 8 & 0xff) << 24 | Archive.fogColor & 0xffffff) >>> 24;
        short group = tileGroups[234];
        if((tilePaletteEntries[group] & 0x4000) != 0)
        {
            blendCount = (blendPalette = paletteArrays[tilePaletteEntries[group] & 0x3fff]).length / 16;
            for(int level = 1; level < 16; level++)
            {
                int amount = (level << 8) / 16 * groupAlpha >> 8;
                blendAdd = ((groupColor & ~0xff00ff) >> 8) * amount & ~0xff00ff | (groupColor & 0xff00ff) * amount >> 8 & 0xff00ff;
                blendScale = 256 - amount;
                blendStart = level * blendCount;
                blendRows();
            }
        }
    }

    private static void selectPalette(int base, int mode, int effects)
    {
        int target[] = Archive.colorBuffer;
        int source[] = Archive.palette;
        Archive.shade = base;
        if((effects & 4) != 0)
        {
            // grayscale
            int k = 0;
            int src = base;
            while(k < Archive.paletteSize)
            {
                int c;
                int gray = (((c = source[src]) & 0xff) + (c >> 8 & 0xff) + (c >> 16 & 0xff)) / 3;
                target[k] = gray << 16 | gray << 8 | gray;
                k++;
                src++;
            }
        } else
        if((effects & 0x1e8) != 0)
        {
            int tint = 0;
            switch(effects & 0x1e8)
            {
            case 8:
                tint = 4210752;
                break;

            case 32:
                tint = 64;
                break;

            case 64:
                tint = 16384;
                break;

            case 128:
                tint = 4194304;
                break;

            case 256:
                tint = 8388608;
                break;

            default:
                break;
            }
            int k = 0;
            // saturating add of the tint per channel
            while(k < Archive.paletteSize)
            {
                int sum;
                int carry = (sum = (source[base] & 0xfefefe) + tint) & 0x1010100;
                target[k] = sum ^ carry | carry - (carry >> 7);
                k++;
                base++;
            }
        } else
        if((effects & 0x200) != 0)
        {
            int pulse;
            if(((pulse = App.time >> 2 & 0x1ff) & 0x100) != 0)
                pulse = 511 - pulse;
            int level = (pulse >> 1) + 127;
            for(int k = 0; k < Archive.paletteSize; k++)
                target[k] = level << 16 | level << 8 | level;

        } else
        if(mode != 0)
        {
            int mask;
            int shift;
            switch(mode)
            {
            case 1:
                mask = 16579836;
                shift = 2;
                break;

            case 3:
                mask = 16711422;
                shift = 0;
                mode = 3;
                break;

            case 4:
                {
                    int k = 0;
                    int src = base;
                    while(k < Archive.paletteSize)
                    {
                        target[k] = ((source[src] & 0xfcfcfc) >> 1) + ((source[src] & 0xf8f8f8) >> 2);
                        k++;
                        src++;
                    }
                    Archive.shadeMode = 3;
                    return;
                }

            case 5:
                mask = 16579836;
                shift = 1;
                mode = 3;
                break;

            case 6:
                mask = 16316664;
                shift = 2;
                mode = 3;
                break;

            default:
                mask = 16579836;
                shift = 1;
                break;
            }
            int k = 0;
            int src = base;
            while(k < Archive.paletteSize)
            {
                target[k] = (source[src] & mask) >> shift;
                k++;
                src++;
            }
        } else
        {
            System.arraycopy(source, base, target, 0, Archive.paletteSize);
        }
        Archive.shadeMode = mode;
    }

    public static final int[][] getTileBounds(int group)
    {
        short base = tileGroups[group];
        boundsOffsets[0] = base + 3 << 2;
        boundsOffsets[1] = base + 2 << 2;
        boundsOffsets[2] = base << 2;
        for(int k = 0; k < 3; k++)
        {
            boundsTable[k][0] = ((tileBounds[boundsOffsets[k]] & 0xff) << 6) / 64 - 32;
            boundsTable[k][1] = ((tileBounds[boundsOffsets[k] + 1] & 0xff) << 6) / 64 - 32;
            boundsTable[k][2] = (64 - (tileBounds[boundsOffsets[k] + 3] & 0xff) << 6) / 64 - 32;
            boundsTable[k][3] = (64 - (tileBounds[boundsOffsets[k] + 2] & 0xff) << 6) / 64 - 32;
        }

        return boundsTable;
    }

    private static void bindTexture(int type, int frame, int mode)
    {
        short groups[] = tileGroups;
        short paletteEntries[] = tilePaletteEntries;
        short texelEntries[] = tileTexelEntries;
        int palettes[][] = paletteArrays;
        byte textures[][] = textureBytes;
        int tile = groups[type] + frame;
        if((layerMask & 0x10) == 0)
            mode = 9;
        if(type < 257 && type != 175 && type != 162 && type != 129 && type != 173 && type != 184)
            Archive.spanRenderer = nearShader;
        else
            Archive.spanRenderer = midShader;
        if((layerMask & 0x20) != 0)
            Archive.spanRenderer = farShader;
        Archive.shadeMode = mode;
        int heightBits;
        int widthBits;
        if(type == 301)
        {
            Archive.textureData = skyTexels;
            Archive.dataOffset = -1;
            Archive.texSize = skyTexels.length;
            Archive.paletteSize = (Archive.palette = skyPalette).length / 16;
            heightBits = 7;
            widthBits = 7;
            skyTextureBound = true;
        } else
        {
            if((texelEntries[tile] & 0x2000) == 0)
            {
                Archive.textureData = textures[0];
                int slot = texelEntries[tile] & 0x1fff;
                Archive.dataOffset = texelOffsets[slot];
                if(slot + 1 < texelOffsets.length && texelOffsets[slot + 1] != 0)
                    Archive.texSize = texelOffsets[slot + 1] - Archive.dataOffset;
                else
                    Archive.texSize = textures[0].length - Archive.dataOffset;
            } else
            {
                Archive.textureData = textures[texelEntries[tile] & 0x1fff];
                Archive.dataOffset = -1;
                Archive.texSize = Archive.textureData.length;
            }
            Archive.paletteSize = (Archive.palette = palettes[paletteEntries[tile] & 0x3ff]).length / 16;
            byte sizes;
            widthBits = (sizes = tileSizeBits[tile]) >> 4 & 0xf;
            heightBits = sizes & 0xf;
            Archive.texBounds[0] = tileBounds[tile << 2] & 0xff;
            Archive.texBounds[1] = tileBounds[(tile << 2) + 1] & 0xff;
            Archive.texBounds[2] = tileBounds[(tile << 2) + 2] & 0xff;
            Archive.texBounds[3] = tileBounds[(tile << 2) + 3] & 0xff;
            skyTextureBound = false;
        }
        Archive.texWidth = 1 << widthBits;
        Archive.texShiftU = 26 - widthBits;
        Archive.texMaskU = Archive.texWidth - 1;
        Archive.texHeight = 1 << heightBits;
        Archive.texShiftV = 26 - (heightBits + widthBits);
        Archive.texLastRow = (Archive.texHeight - 1) * Archive.texWidth;
    }

    public static final void renderTile(int x, int y, int z, int yaw, int pitch, int roll, 
            int fov)
    {
        int angle = yaw & 0x3ff;
        int tilt = pitch & 0x3ff;
        int range = 256 - mapHeight << 3;
        // Horizon and heading select the sky scroll position. skyScrollV is clamped to 0..range.
        int horizon = 1024 - tilt + 768 & 0x1ff;
        skyScrollU = ((1024 - angle & 0x3ff) << 8 << 1) / 1024 << 3;
        skyScrollV = Math.min(Math.max((horizon * range / 512 - range) * 3 / 2 + range, 0), range);
        frameStart = App.elapsedMillis();
        int fovY = (fov << 14) / ((Archive.clipWidth << 14) / Archive.clipHeight);
        int sway = 0;
        int stat;
        if((stat = Math.max(Game.cooldowns[33], Game.cooldowns[34])) != dizzyStat)
        {
            previousDizzyStat = dizzyStat;
            dizzyStat = stat;
            dizzyChangeTime = App.time;
        }
        if(dizzyStat != previousDizzyStat && dizzyChangeTime + 2048 > App.time)
        {
            int t = (App.time - dizzyChangeTime << 16) / 2048;
            stat = previousDizzyStat + ((dizzyStat - previousDizzyStat) * t >> 16);
        }
        int dizziness = (stat << 8) / 30;
        if(Player.state == 18 || GameWorld.saveVersion == 1)
            dizziness = 0;
        if(Game.cooldowns[6] != 0)
            sway = 8;
        else
        if(dizziness != 0)
            sway = dizziness << 3 >> 8;
        if(sway != 0)
        {
            fov = fov - sway + (sway * sineTable[App.time / 2 & 0x3ff] >> 16);
            fovY = fovY - sway + (sway * sineTable[App.time / 2 + 256 & 0x3ff] >> 16);
        }
        if(App.time < shakeStart + shakeDuration)
        {
            int t = (App.time - shakeStart << 16) / (shakeDuration << 8);
            int weight = sineTable[t + 256 & 0x3ff] >> 8;
            x += weight * (shakeX - x << 8) >> 16;
            y += weight * (shakeY - y << 8) >> 16;
            z += weight * (shakeZ - z << 8) >> 16;
        }
        if(dizziness != 0)
        {
            int now = App.time;
            int wobbleX = (sineTable[now * 5 / 8 & 0x3ff] >> 8) * dizziness >> 8;
            int wobbleY = (sineTable[(now << 2) / 8 + 256 & 0x3ff] >> 8) * dizziness >> 8;
            int wobbleZ = (sineTable[now * 6 / 8 & 0x3ff] >> 8) * dizziness >> 8;
            int wobbleAngle = (sineTable[now * 3 / 8 & 0x3ff] >> 8) * dizziness >> 8;
            x += wobbleX * 12288 >> 16;
            y += wobbleY * 12288 >> 16;
            z += wobbleZ << 13 >> 16;
            angle += wobbleAngle << 11 >> 16;
        }
        if(App.time < Game.recoilUntil)
        {
            int sin = sineTable[angle & 0x3ff];
            int cos = sineTable[angle + 256 & 0x3ff];
            x += (Game.recoilDistance << 4) * cos >> 16;
            y += (Game.recoilDistance << 4) * -sin >> 16;
            z += Game.recoilHeight << 4;
        }
        if(Player.swimming)
            z += (sineTable[App.time >> 2 & 0x3ff] >> 11) + 128;
        viewSinY = sineTable[angle & 0x3ff];
        viewCosY = sineTable[angle + 256 & 0x3ff];
        int side = angle - 256 & 0x3ff;
        dirX = sineTable[side + 256 & 0x3ff] >> 10;
        dirY = -sineTable[side & 0x3ff] >> 10;
        // the eye sits behind the given position
        int eyeX = x - (144 * viewCosY >> 16);
        int eyeY = y + (144 * viewSinY >> 16);
        viewX = eyeX;
        viewY = eyeY;
        viewZ = z;
        viewAngle = angle;
        Archive.setCamera(viewX, viewY, viewZ, angle, tilt, roll, fov, fovY);
        if(fadeFrames != 0)
        {
            if(App.time < fadeStart + fadeFrames)
            {
                int t = (App.time - fadeStart << 16) / fadeFrames;
                Archive.fogNear = fadeOriginNear + ((fadeTargetNear - fadeOriginNear) * t >> 16);
                if((Archive.fogRange = fadeOriginRange + ((fadeTargetRange - fadeOriginRange) * t >> 16)) == 0)
                    Archive.fogRange = 1;
            } else
            {
                fadeFrames = 0;
                Archive.fogNear = fadeTargetNear;
                Archive.fogRange = fadeTargetRange;
            }
        }
        int depths[] = Archive.depthBuffer;
        for(int k = 0; k < depths.length; k++)
            depths[k] = Integer.MAX_VALUE;

        renderTime = App.elapsedMillis();
        if((layerMask & 0x20) != 0)
        {
            Archive.clear(-65281);
        } else
        if(skyTexels != null && Game.cooldowns[5] != 0 && (layerMask & 0x20) == 0)
        {
            // sky backdrop
            int skyU = skyScrollU << 5;
            int skyV = skyScrollV << 7 << 5;
            Archive.palette = skyPalette;
            Archive.paletteSize = skyPalette.length / 16;
            int palette[] = Archive.palette;
            byte texels[] = skyTexels;
            int shade = Archive.computeFogShade(268435456);
            int pixels[] = Archive.pixels;
            int row = Archive.clipTop;
            int v = skyV + ((Archive.clipTop << 3 << 7) / 256 << 7 << 5);
            while(row < Archive.clipBottom)
            {
                int remaining = Archive.clipRight - Archive.clipLeft;
                int offset = row * Archive.screenWidth + Archive.clipLeft;
                int u = skyU;
                int texRow = v >> 8 & 0x3f80;
                while(--remaining >= 0)
                {
                    pixels[offset] = palette[shade | texels[texRow | u >> 8 & 0x7f] & 0xff];
                    offset++;
                    u += 128;
                }
                row++;
                v += 16384;
            }
        } else
        {
            int color = 0;
            if(Archive.fogRange > 1)
                color = Archive.fogColor;
            Archive.clear(color);
        }
        renderTime = App.elapsedMillis() - renderTime;
        highlightSeen = false;
        minDistance = Integer.MAX_VALUE;
        nodesVisited = 0;
        leavesVisited = 0;
        drawCount = 0;
        loadTime = App.elapsedMillis();
        visibleLeafCount = 0;
        leafObjectPairCount = 0;
        if(!skipDraw)
            traverseNode((short)0);
        loadTime = App.elapsedMillis() - loadTime;
        OverlayShader.spans = 0;
        OverlayShader.pixels = 0;
        OverlayShader.triangles = 0;
        OverlayShader.quads = 0;
        OverlayShader.lines = 0;
        OverlayShader.rejected = 0;
        // leaves were collected front to back; draw them back to front
        for(int slot = visibleLeafCount - 1; slot >= 0; slot--)
        {
            short leaf = visibleLeaves[slot];
            if((nodeData[leaf] & 0xffff) == 65535)
            {
                short faces;
                int faceCount = (faces = nodeData[nodeFrontOffset + leaf]) >> 9 & 0x7f;
                int group = faces & 0x1ff;
                int face = groupFirstFace[group];
                int vertex = groupFirstVertex[group];
                int lastFace = faceCount + face;
                int wave = 0;
                int scrollU = 0;
                int scrollV = 0;
                for(; face < lastFace; face++)
                {
                    int texture = faceTextures[face] & 0xff;
                    int faceFlags;
                    int corners = ((faceFlags = faceAttributes[face] & 0xff) & 7) + 2;
                    Archive.flipped = (faceFlags & 0x40) != 0;
                    if((faceFlags & 0x20) != 0)
                        texture += 257;
                    if(-1 != texture)
                    {
                        wave = 0;
                        scrollU = 0;
                        scrollV = 0;
                        int faceMode = 0;
                        Archive.cullMode = 2;
                        if(texture == 161)
                            faceMode = 2;
                        else
                        if(texture != 302 && texture != 212)
                        {
                            if(texture == 479)
                            {
                                faceMode = 0;
                                Archive.cullMode = 0;
                            }
                        } else
                        {
                            faceMode = 7;
                        }
                        bindTexture(texture, 0, faceMode);
                        if(texture == 479)
                        {
                            wave = 2 * (sineTable[App.time / 2 & 0x3ff] - sineTable[256]) >> 14;
                            scrollU = App.time / 16 & 0x3ff;
                            scrollV = App.time / 32 & 0x3ff;
                        }
                    }
                    for(int c = 0; c < corners; c++)
                    {
                        Vertex corner;
                        (corner = Archive.vertexPool[c]).x = (cornerXs[vertex] & 0xff) << 7;
                        corner.y = (cornerYs[vertex] & 0xff) << 7;
                        corner.z = ((cornerZs[vertex] & 0xff) << 7) + wave;
                        corner.u = (cornerUs[vertex] << 6) + scrollU;
                        corner.v = (cornerVs[vertex] << 6) + scrollV;
                        vertex++;
                    }

                    if(corners == 2)
                    {
                        // two stored corners describe an axis-aligned quad
                        corners = 4;
                        Vertex swap = Archive.vertexPool[2];
                        Archive.vertexPool[2] = Archive.vertexPool[1];
                        Archive.vertexPool[1] = swap;
                        Vertex first = Archive.vertexPool[0];
                        swap.x = first.x;
                        swap.y = first.y;
                        swap.z = first.z;
                        swap.u = first.u;
                        swap.v = first.v;
                        Vertex last = Archive.vertexPool[3];
                        Vertex third = Archive.vertexPool[2];
                        last.x = third.x;
                        last.y = third.y;
                        last.z = third.z;
                        last.u = third.u;
                        last.v = third.v;
                        switch(faceFlags & 0x18)
                        {
                        case 8:
                            Archive.vertexPool[1].y = Archive.vertexPool[2].y;
                            Archive.vertexPool[3].y = Archive.vertexPool[0].y;
                            break;

                        case 16:
                            Archive.vertexPool[1].z = Archive.vertexPool[2].z;
                            Archive.vertexPool[3].z = Archive.vertexPool[0].z;
                            break;

                        default:
                            Archive.vertexPool[1].x = Archive.vertexPool[2].x;
                            Archive.vertexPool[3].x = Archive.vertexPool[0].x;
                            break;
                        }
                        if((faceFlags & 0x80) != 0)
                        {
                            Archive.vertexPool[1].u = Archive.vertexPool[2].u;
                            Archive.vertexPool[3].u = Archive.vertexPool[0].u;
                        } else
                        {
                            Archive.vertexPool[1].v = Archive.vertexPool[2].v;
                            Archive.vertexPool[3].v = Archive.vertexPool[0].v;
                        }
                    }
                    Archive.drawPolygon(Archive.vertexPool, corners);
                }

                Archive.spanRenderer = null;
            }
            drawListHead = -1;
            short current = visibleLeaves[slot];
            int list[] = leafObjectPairs;
            if((nodeData[current] & 0xffff) == 65535)
            {
                for(short obj = nodeObjects[current]; obj != -1; obj = objectData[leafNextOffset + obj])
                    queueObject(obj);

                for(int k = 0; k < leafObjectPairCount; k++)
                {
                    if(list[k] >> 16 == current)
                    {
                        queueObject((short)list[k]);
                        list[k] = -1;
                    }
                }

            }
            if(!skipSorting)
            {
                for(short obj = drawListHead; obj != -1; obj = objectData[drawNextOffset + obj])
                {
                    drawCount++;
                    drawObject(obj);
                }

            }
        }

        for(int k = 0; k < 2; k++)
        {
            if(selectionLeft && markerIds[k] != -1)
                drawObject(markerIds[k]);
        }

        if(selectionRight && markerIds[2] != -1)
            drawObject(markerIds[2]);
        if(!highlightSeen)
        {
            highlightState = 0;
            highlightPrevState = 0;
        }
        frameTime = App.elapsedMillis() - frameStart;
        redrawNeeded = false;
    }

    public static final void unlinkObject(int index)
    {
        if(objectData[leafOffset + index] != -1)
        {
            short leaf = objectData[leafOffset + index];
            if(nodeObjects[leaf] == index)
            {
                nodeObjects[leaf] = objectData[leafNextOffset + index];
                return;
            }
            short prev;
            for(prev = nodeObjects[leaf]; prev != -1 && objectData[leafNextOffset + prev] != index; prev = objectData[leafNextOffset + prev]) { }
            if(prev != -1)
                objectData[leafNextOffset + prev] = objectData[leafNextOffset + index];
        }
    }

    public static final void updateTileSort(int index)
    {
        placeObject(index, objectData[index] << 4, objectData[yOffset + index] << 4, objectData[zOffset + index] << 4);
    }

    public static final void placeObject(int index, int x, int y, int z)
    {
        if(objectData[leafOffset + index] != -1)
        {
            short leaf = objectData[leafOffset + index];
            if(nodeObjects[leaf] == index)
            {
                nodeObjects[leaf] = objectData[leafNextOffset + index];
            } else
            {
                short prev;
                for(prev = nodeObjects[leaf]; prev != -1 && objectData[leafNextOffset + prev] != index; prev = objectData[leafNextOffset + prev]) { }
                if(prev != -1)
                    objectData[leafNextOffset + prev] = objectData[leafNextOffset + index];
            }
        }
        int flags = objectFlags[index];
        short node = 0;
        int plane = nodeData[0] & 0xffff;
        boolean onWall = (flags & 0xf000000) != 0;
        int type = flags & 0xff;
        if((flags & 0x400000) != 0)
            type += 257;
        boolean isBeam = type == 240;
        short found;
        // walk the BSP tree down to the leaf containing the point
        while(true)
        {
            if(plane != 65535)
            {
                int side;
                if((side = planeSide(node, x, y, z)) == 0 && onWall)
                {
                    if((flags & 0x9000000) != 0)
                        node = nodeData[nodeFrontOffset + node];
                    else
                        node = nodeData[nodeBackOffset + node];
                    plane = nodeData[node] & 0xffff;
                    continue;
                }
                if(isBeam || side <= -128 || side >= 128)
                {
                    if(side > 0)
                        node = nodeData[nodeFrontOffset + node];
                    else
                        node = nodeData[nodeBackOffset + node];
                    plane = nodeData[node] & 0xffff;
                    continue;
                }
            } else
            {
                int minX = (nodeBounds[0 + (node << 1)] & 0xff) << 7;
                int minY = (nodeBounds[nodeBoundsY + (node << 1)] & 0xff) << 7;
                int maxX = (nodeBounds[0 + (node << 1) + 1] & 0xff) << 7;
                int maxY = (nodeBounds[nodeBoundsY + (node << 1) + 1] & 0xff) << 7;
                if(x < minX || y < minY || x > maxX || y > maxY)
                {
                    found = -1;
                    break;
                }
            }
            found = node;
            break;
        }
        short leaf = found;
        objectData[leafOffset + index] = leaf;
        if(leaf != -1)
        {
            objectData[leafNextOffset + index] = nodeObjects[leaf];
            nodeObjects[leaf] = (short)index;
        }
    }

    public static final int sampleHeight(int x, int y)
    {
        if(heightMap == null)
            return 0;
        return heightMap[((y & 0x7ff) >> 6 << 5) + ((x & 0x7ff) >> 6)] << 3;
    }

    public static final boolean tileBlocked(int cellX, int cellY)
    {
        int x = cellX << 6;
        int y = cellY << 6;
        if(!isBoxOccluded(x << 4, y << 4, x + 64 << 4, y + 64 << 4, true))
            return true;
        return false;
    }

    private static void initObjects()
    {
        int flags[] = objectFlags;
        short data[] = objectData;
        int index;
        for(index = 0; index < tileCount; index++)
        {
            data[zOffset + index] += sampleHeight(data[index], data[yOffset + index]);
            if(index >= fixedTiles)
                data[zOffset + index] -= 32;
            int type = flags[index] & 0xff;
            if((objectFlags[index] & 0x400000) != 0)
                type += 257;
            if(type != 479)
            {
                if(type == 208 || type == 234 || type == 130 || type == 242)
                    data[frameOffset + index] = 3;
                else
                if(type == 178)
                    data[frameOffset + index] = 3;
                else
                if(type == 236)
                    data[frameOffset + index] = 3;
                else
                if(type == 212)
                    data[frameOffset + index] = 7;
                else
                if(type == 161)
                    data[frameOffset + index] = 2;
                else
                if(type == 244)
                    data[frameOffset + index] = 4;
                else
                    data[frameOffset + index] = 0;
            } else
            {
                data[frameOffset + index] = 0;
            }
            updateTileSort(index);
        }

        for(int k = 0; k < 48; k++)
        {
            sectorCache[k] = index;
            data[leafOffset + index] = -1;
            flags[index] = 0;
            data[leafNextOffset + index] = -1;
            data[drawNextOffset + index] = -1;
            data[entityOffset + index] = -1;
            data[frameOffset + index] = 0;
            data[scaleOffset + index] = 64;
            data[yOffset + index] = 0;
            data[index] = 0;
            data[zOffset + index] = 32;
            index++;
        }

        spriteCount = index;
        for(int k = 0; k < 16; k++)
        {
            sectorCacheExtra[k] = index;
            data[leafOffset + index] = -1;
            flags[index] = 0;
            data[leafNextOffset + index] = -1;
            data[drawNextOffset + index] = -1;
            data[entityOffset + index] = -1;
            data[frameOffset + index] = 0;
            data[scaleOffset + index] = 64;
            data[yOffset + index] = 0;
            data[index] = 0;
            data[zOffset + index] = 32;
            index++;
        }

    }

    public static final boolean isTimerActive()
    {
        if(timerState != 0)
            return true;
        return false;
    }

    public static final int getTransitionFlags()
    {
        return timerState;
    }

    public static final void startTimer(int duration, int state)
    {
        timerStart = App.elapsedMillis();
        timerDuration = duration;
        timerState = state;
    }

    public static final void stopTransition()
    {
        timerState = 0;
        timerStart = -1;
    }

    public static final boolean updateTransition()
    {
        int elapsed;
        if((elapsed = App.elapsedMillis() - timerStart) >= timerDuration - 50)
        {
            elapsed = timerDuration;
            if((timerState & 4) != 0)
            {
                timerState &= ~0x1c;
                Player.startLevel(MenuController.nextLevel, false, false);
                return false;
            }
            if((timerState & 8) != 0)
            {
                timerState &= ~0x1c;
                Player.showLevelSummary(51);
                return false;
            }
            if((timerState & 0x20) != 0)
            {
                stopTransition();
                Player.setState(14);
                return false;
            }
            if((timerState & 2) != 0)
            {
                stopTransition();
                return true;
            }
            if((timerState & 1) != 0)
            {
                darkenScreen(255);
                return true;
            }
        }
        int level = (elapsed << 16) / (timerDuration << 8) * 65280 >> 16;
        if((timerState & 2) != 0)
            level = 255 - level;
        darkenScreen(level);
        return true;
    }

    public static final void applyScreenTint()
    {
        int pixels[] = Archive.pixels;
        int offset = 0;
        if(wobbleOffset != 0)
        {
            int index = wobbleIndex;
            int step = -(5 * (App.time - wobbleTime)) / 30;
            if(wobbleOffset + step < 0)
            {
                if(Archive.clipHeight - index > 15 && index > 15)
                {
                    wobbleOffset = Math.max(wobbleOffset + step, -30);
                } else
                {
                    index = 0;
                    wobbleOffset = 0;
                }
            } else
            {
                wobbleOffset += step;
            }
            offset = (index + wobbleOffset + Archive.clipHeight) % Archive.clipHeight;
        }
        wobbleTime = App.time;
        wobbleIndex = offset;
        int glow = 32;
        int boost = 0;
        if(glowEnabled)
        {
            if(pulseStart != 0 && App.time > pulseStart + 500 + 500)
            {
                Player.closeDialog(false);
            } else
            {
                int level;
                if(pulseStart == 0)
                {
                    if((level = App.time - wobbleRef >> 4 & 0x7f) >= pulseLimit)
                        pulseStart = App.time;
                } else
                if(App.time < pulseStart + 500)
                    level = pulseLimit;
                else
                    level = Math.min(pulseStart + 500 + 500 - App.time >> 4 & 0x7f, pulseLimit);
                glow = Math.max((level * level << 10) / 127 >> 5, 32);
            }
        }
        for(int row = 1; row < mapHeight - 1; row++)
        {
            // every fourth line is drawn darker
            int scanline = (row & 3) == 3 ? 1 : 0;
            for(int col = 1; col < mapWidth - 1; col++)
            {
                if(glowEnabled && scanline == 0)
                    boost = Math.max(glow, 32);
                int color = pixels[row * mapWidth + col];
                int luma = 2 * (color >> 8 & 0xff) + (color >> 16 & 0xff) + (color & 0xff) >> 2;
                if(glowEnabled && scanline == 0)
                {
                    int bright = Math.max(1, luma);
                    if(boost != 0)
                        bright = bright * boost >> 5;
                    luma = Math.min(255, bright);
                }
                switch(fogDensity)
                {
                case 1:
                    pixels[row * mapWidth + col] = 0xff000000 | luma >> 1 << 16 | luma >> scanline << 8 | luma >> 1;
                    break;

                case 2:
                    pixels[row * mapWidth + col] = 0xff000000 | luma >> scanline << 16 | luma >> 1 << 8 | luma >> 1;
                    break;

                default:
                    break;
                }
            }

        }

    }

    public static final int toGray(int color)
    {
        int mix = (color & 0xff) + ((color >> 16 & 0xff) - (color & 0xff) >> 1);
        int gray = mix + ((color >> 8 & 0xff) - mix >> 1);
        return 0xff000000 | gray >> 1 << 16 | gray >> 1 << 8 | gray >> 1;
    }

    public static final void drawHighlight()
    {
        int pixels[] = Archive.pixels;
        int width = Archive.screenWidth;
        int height = Archive.screenHeight;
        if(highlightState == 0)
        {
            highlightPrevState = 0;
            return;
        }
        if(highlightState == 1)
        {
            if(highlightPrevState != 1)
            {
                highlightUntil = App.time + 500;
                highlightPrevState = 1;
            }
        } else
        if(highlightState == 3 && highlightPrevState != 3)
        {
            highlightUntil = App.time + 500;
            highlightPrevState = 3;
        }
        if(highlightState != 2)
        {
            int remaining;
            if((remaining = highlightUntil - App.time) < 0)
            {
                if(highlightState == 3)
                {
                    highlightState = 0;
                    return;
                }
                if(highlightState == 1)
                    highlightState = 2;
            } else
            if(highlightState == 1)
                highlightRadius = highlightRadius * (500 - remaining) / 500;
            else
                highlightRadius = highlightRadius * remaining / 500;
        }
        int ringSize = Math.max(48 * highlightRadius >> 10, 1);
        int innerRadius = 38 * highlightRadius >> 10;
        int centerX = highlightX;
        int centerY = highlightY;
        int gap = 8 * highlightRadius >> 10;
        int spread = 9 * highlightRadius >> 10;
        int sparks = 6 * highlightRadius >> 10;
        int maxPulse = Math.max(8 * highlightRadius >> 10, 1);
        int interval = 100 * (8 / maxPulse);
        int grow = pulseRadius >> 1;
        // darken the inside of the circle
        for(int py = centerY - innerRadius - grow; py < centerY + innerRadius + grow; py++)
        {
            for(int px = centerX - innerRadius - grow; px < centerX + innerRadius + grow; px++)
            {
                if((centerX - px) * (centerX - px) + (centerY - py) * (centerY - py) <= (innerRadius + grow) * (innerRadius + grow))
                {
                    int dim = 9437184;
                    if(px >= 1 && px < width - 1 && py >= 1 && py < height - 1)
                    {
                        int c = pixels[px + py * width];
                        pixels[px + py * width] = 0xff000000 | dim * (c >> 16 & 0xff) >>> 24 << 16
                                | dim * (c >> 8 & 0xff) >>> 24 << 8 | dim * (c & 0xff) >>> 24;
                    }
                }
            }

        }

        for(int r = -ringSize - pulseRadius; r < ringSize + pulseRadius; r++)
        {
            if(r <= -gap || r >= gap)
            {
                int phase = (r - ringSize << 16) / ringSize << 9 >> 16;
                int arc = (ringSize >> 1) * sineTable[phase & 0x3ff] >> 16;
                int fade = (ringSize - Math.abs(r) << 16) / ringSize;
                int color;
                if(r >= -ringSize && r <= ringSize)
                    color = (160 * (65536 - fade) >> 16) + 15 << 24 | 0xb00000 | fade * 55 >> 16 << 8;
                else
                    color = -1347392000;
                for(int spoke = 0; spoke < 8; spoke++)
                {
                    int spokeAngle = (spoke << 9) / 8 - pulseAngle;
                    int sin = sineTable[spokeAngle & 0x3ff];
                    int cos = sineTable[spokeAngle + 256 & 0x3ff];
                    int sx = (r * cos - arc * sin >> 16) + centerX;
                    int sy = (r * sin + arc * cos >> 16) + centerY;
                    int alpha = color >>> 24 << 16;
                    int inverse = 16711680 - alpha;
                    if(sx >= 1 && sx < width - 1 && sy >= 1 && sy < height - 1)
                    {
                        int c = pixels[sx + sy * width];
                        pixels[sx + sy * width] = 0xff000000
                                | alpha * (color >> 16 & 0xff) + inverse * (c >> 16 & 0xff) >>> 24 << 16
                                | alpha * (color >> 8 & 0xff) + inverse * (c >> 8 & 0xff) >>> 24 << 8 | c & 0xff;
                    }
                    for(int spark = 0; spark < sparks; spark++)
                    {
                        int jx = sx + App.nextRandom() % spread - (spread >> 1);
                        int jy = sy + App.nextRandom() % spread - (spread >> 1);
                        if(jx >= 1 && jx < width - 1 && jy >= 1 && jy < height - 1)
                        {
                            int c = pixels[jx + jy * width];
                            pixels[jx + jy * width] = 0xff000000
                                    | alpha * (color >> 16 & 0xff) + inverse * (c >> 16 & 0xff) >>> 24 << 16
                                    | alpha * (color >> 8 & 0xff) + inverse * (c >> 8 & 0xff) >>> 24 << 8 | c & 0xff;
                        }
                    }

                }

            }
        }

        if(App.time > pulseTime)
        {
            pulseAngle = pulseAngle + 20 & 0x3ff;
            if(pulseGrowing)
            {
                if(pulseRadius >= maxPulse)
                {
                    pulseGrowing = false;
                    pulseRadius = maxPulse - 1;
                } else
                {
                    pulseRadius++;
                }
            } else
            if(pulseRadius <= 0)
            {
                pulseGrowing = true;
                pulseRadius++;
            } else
            {
                pulseRadius--;
            }
            pulseTime = App.time + interval;
        }
    }

    public static void present(Painter surface)
    {
        lastRenderTime = App.elapsedMillis();
        int left = Archive.clipLeft;
        int top = Archive.clipTop;
        int width = Archive.clipWidth;
        int height = Archive.clipHeight;
        surface.setColor(0);
        surface.drawRect(Game.sceneRect[0] + left - 1, Game.sceneRect[1] + top - 1, width + 2 - 1, height + 2 - 1);
        if(wobbleIndex > 0)
        {
            // screen is drawn in two parts to roll it vertically
            surface.drawRGB(Archive.pixels, (top + wobbleIndex) * mapWidth + left, mapWidth, Game.sceneRect[0] + left, Game.sceneRect[1] + top, width, height - wobbleIndex, false);
            surface.drawRGB(Archive.pixels, top * mapWidth + left, mapWidth, Game.sceneRect[0] + left, Game.sceneRect[1] + top + height - wobbleIndex, width, wobbleIndex, false);
        } else
        {
            surface.drawRGB(Archive.pixels, top * mapWidth + left, mapWidth, Game.sceneRect[0] + left,
                    Game.sceneRect[1] + top - (Player.dialogId >= 10243 && Player.dialogId <= 10246 ? 12 : 0), width, height, false);
            if(Player.dialogId >= 10243 && Player.dialogId <= 10246 || Player.dialogId == -1)
                Hud.shifted = true;
            else
                Hud.shifted = false;
        }
        lastRenderTime = App.elapsedMillis() - lastRenderTime;
    }

    private static void darkenScreen(int level)
    {
        if(level == 255)
        {
            Archive.clear(0);
            return;
        }
        int pixels[] = Archive.pixels;
        int amount = level & 0xfe;
        int sub = amount | (amount << 16 | amount << 8);
        int row = Archive.clipTop - 1;
        // per-channel saturating subtract
        while(true)
        {
            row++;
            if(row >= Archive.clipBottom)
                return;
            int col = Archive.clipLeft;
            int offset = row * mapWidth + col;
            for(; Archive.clipRight - col >= 4; col += 4)
            {
                int d0;
                int b0 = (d0 = (pixels[offset] | 0x1010101) - sub) & 0x1010100;
                pixels[offset] = (d0 ^ b0) & b0 - (b0 >> 7);
                offset++;
                int d1;
                int b1 = (d1 = (pixels[offset] | 0x1010101) - sub) & 0x1010100;
                pixels[offset] = (d1 ^ b1) & b1 - (b1 >> 7);
                offset++;
                int d2;
                int b2 = (d2 = (pixels[offset] | 0x1010101) - sub) & 0x1010100;
                pixels[offset] = (d2 ^ b2) & b2 - (b2 >> 7);
                offset++;
                int d3;
                int b3 = (d3 = (pixels[offset] | 0x1010101) - sub) & 0x1010100;
                pixels[offset] = (d3 ^ b3) & b3 - (b3 >> 7);
                offset++;
            }

            while(col++ < Archive.clipRight)
            {
                int d;
                int b = (d = (pixels[offset] | 0x1010101) - sub) & 0x1010100;
                pixels[offset] = (d ^ b) & b - (b >> 7);
                offset++;
            }
        }
    }

    public static final void startShake(int duration, int x, int y, int z)
    {
        shakeDuration = duration;
        shakeStart = App.time;
        shakeX = x << 4;
        shakeY = y << 4;
        shakeZ = z << 4;
    }

    private static boolean isType65To80(int type)
    {
        if(type >= 65 && type <= 80)
            return true;
        return false;
    }

    public static final boolean isType23To25(int type)
    {
        if(type >= 23 && type <= 25)
            return true;
        return false;
    }

    private static boolean isType44To46(int type)
    {
        if(type >= 44 && type <= 46)
            return true;
        return false;
    }

    private static boolean isType32To34(int type)
    {
        if(type >= 32 && type <= 34)
            return true;
        return false;
    }

    private static boolean isType35To37(int type)
    {
        if(type >= 35 && type <= 37)
            return true;
        return false;
    }

    private static boolean isType38To40(int type)
    {
        if(type >= 38 && type <= 40)
            return true;
        return false;
    }

    private static boolean isType50To52(int type)
    {
        if(type >= 50 && type <= 52)
            return true;
        return false;
    }

    private static boolean isType26To28(int type)
    {
        if(type >= 26 && type <= 28)
            return true;
        return false;
    }

    private static boolean isType29To31(int type)
    {
        if(type >= 29 && type <= 31)
            return true;
        return false;
    }

    private static boolean isType18Or19(int type)
    {
        if(type != 19 && type != 18)
            return false;
        return true;
    }

    private static boolean isType20To22(int type)
    {
        if(type >= 20 && type <= 22)
            return true;
        return false;
    }

    private static final boolean hasMuzzleFlash(int type)
    {
        if(!isType38To40(type) && !isType35To37(type) && !isType18Or19(type) && type != 54 && type != 57)
            return false;
        return true;
    }

    private static final void drawFaceDetails(Hud entity, int animation, int x, int y, int z, int scale, boolean mirrored)
    {
        int pose = animation & 0xf0;
        byte kind = entity.def.subtype;
        if(pose != 0 && pose != 32 || entity.input == null || (0x1f801 & 1 << kind) != 0 || entity.input.state != 4)
            return;
        int lift = -448;
        int left = 28;
        int right = 28;
        if(pose == 0)
        {
            int phase = App.time + entity.slotIndex() * 1337;
            int bob;
            if(kind != 6 && kind != 7 && kind != 2)
                bob = (phase / 1024 & 1) * 26;
            else
                bob = (phase / 512 & 1) << 4;
            if((entity.flags & 0x20000000) != 0)
                bob = 0;
            lift = bob - 448;
        }
        if(kind == 2)
            lift += 192;
        else
        if(kind == 9)
            lift += (pose == 0 ? 12 : 10) << 4;
        else
        if(pose == 0 && kind == 10)
            lift += 48;
        switch(kind)
        {
        case 2:
            left -= 5;
            right += 5;
            break;

        case 3:
            left -= 5;
            right += 4;
            lift += 304;
            break;

        case 4:
            left -= 5;
            right += 4;
            lift += 416;
            break;

        case 5:
            left -= 4;
            right += 5;
            lift += 48;
            break;

        case 7:
            left -= 4;
            right += 4;
            lift += 304;
            break;

        case 8:
            left -= 4;
            right += 5;
            lift += 288;
            break;

        case 9:
            left -= 4;
            right += 5;
            lift += 384;
            break;

        case 10:
            left -= 5;
            right += 4;
            lift += 368;
            break;

        default:
            break;
        }
        if(mirrored)
        {
            int swap = left;
            left = right;
            right = swap;
        }
        int leftOffset = left * scale / 65536;
        int rightOffset = right * scale / 65536;
        int height = lift * scale / 65536;
        drawBillboard(x + (leftOffset * dirX >> 6), y + (leftOffset * dirY >> 6), z + height, 251, 0, 0, 0, scale, 0);
        if(kind != 6)
            drawBillboard(x + (rightOffset * dirX >> 6), y + (rightOffset * dirY >> 6), z + height, 251, 0, 0, 0, scale, 0);
    }

    private static final void drawCharacter(int index, int frame, int x, int y, int z, int type, int flags, int mode, int scale, int effects)
    {
        Hud entity = GameWorld.entityPool[objectData[entityOffset + index]];
        if(isType44To46(type) || isType29To31(type) || type >= 41 && type <= 43)
        {
            int animation = frame & 0xf0;
            int part = 0;
            int bodyZ = z;
            boolean raised;
            if(raised = isType29To31(type))
                bodyZ += 192;
            int extra = 0;
            if(isType44To46(type))
            {
                int piece = 2;
                int bob;
                switch(animation)
                {
                case 0:
                case 32:
                case 144:
                    bob = (App.time + index * 1337) / 512 & 1;
                    drawBillboard(x, y, bodyZ + (bob << 4), type, piece, flags, mode, scale, effects);
                    drawBillboard(x, y, bodyZ + (bob << 4), type, ++piece, flags, mode, scale, effects);
                    break;

                case 16:
                case 48:
                    piece = 6;
                    bob = (App.time + index * 1337) / 512 & 1;
                    drawBillboard(x, y, bodyZ + (bob << 4), type, piece, flags, mode, scale, effects);
                    drawBillboard(x, y, bodyZ + (bob << 4), type, ++piece, flags, mode, scale, effects);
                    break;

                case 80:
                    extra = 2;
                    // fall through

                case 64:
                    drawBillboard(x, y, bodyZ, type, extra + 8 + (frame & 1), flags, mode, scale, effects);
                    break;

                case 96:
                    drawBillboard(x, y, bodyZ, type, 12, flags, mode, scale, effects);
                    break;

                case 112:
                    {
                        Hud rider;
                        if((rider = GameWorld.entityPool[objectData[entityOffset + index]]).input != null && (rider.input.flagBits & 0x800) == 0 && Player.state != 18
                                && !rider.isDead())
                            drawBillboard(x, y, bodyZ, type, 13, flags, 0, scale * 17 >> 4, 512);
                        drawBillboard(x, y, bodyZ, type, 13, flags, mode, scale, effects);
                        break;
                    }

                default:
                    break;
                }
            } else
            {
                switch(animation)
                {
                case 0:
                case 32:
                    break;

                case 16:
                case 48:
                    part = 4;
                    break;

                case 80:
                    extra = 2;
                    // fall through

                case 64:
                    drawBillboard(x, y, bodyZ, type, extra + 8 + (frame & 1), flags, mode, scale, effects);
                    drawFaceDetails(entity, frame, x, y, z, scale, (flags & 0x20000) != 0);
                    return;

                case 96:
                    drawBillboard(x, y, bodyZ, type, 12, flags, mode, scale, effects);
                    drawFaceDetails(entity, frame, x, y, z, scale, (flags & 0x20000) != 0);
                    return;

                case 112:
                    drawBillboard(x, y, bodyZ, type, 13, flags, mode, scale, effects);
                    drawFaceDetails(entity, frame, x, y, z, scale, (flags & 0x20000) != 0);
                    return;

                default:
                    drawFaceDetails(entity, frame, x, y, z, scale, (flags & 0x20000) != 0);
                    return;
                }
                int bob;
                if((bob = (App.time + index * 1337) / 512 & 1) != 0 && raised)
                    part++;
                drawBillboard(x, y, bodyZ + (bob << 4), type, part, flags, mode, scale, effects);
                if(animation == 16 && !raised)
                    drawBillboard(x, y, bodyZ, type, 7, flags & ~0x20000, mode, scale, effects);
            }
            drawFaceDetails(entity, frame, x, y, z, scale, (flags & 0x20000) != 0);
            return;
        }
        if(type == 57 || type == 53 || type == 56 || type >= 58 && type <= 62)
        {
            int animation = frame & 0xf0;
            int sub = frame & 0xf;
            int bob;
            int bobZ = (bob = (App.time + index * 1337) / 1024 & 1) * 26;
            Hud rider;
            int shadowZ;
            int shadowSize;
            if((rider = GameWorld.entityPool[objectData[entityOffset + index]]).input != null && (rider.input.flagBits & 0x4000) != 0)
            {
                shadowZ = z;
                shadowSize = 32;
            } else
            {
                shadowZ = sampleHeight(x, y) + 32 << 4;
                shadowSize = Math.min(Math.max(32 - (z - shadowZ), 0), 32);
            }
            int shadowScale = (shadowSize << 16) / 32;
            body:
            {
                if(type == 56)
                {
                    if(animation == 112)
                    {
                        if(rider.input != null && (rider.input.flagBits & 0x800) == 0 && Player.state != 18 && !rider.isDead())
                            drawBillboard(x, y, z, type, 13, flags, 0, scale * 17 >> 4, 512);
                        drawBillboard(x, y, z, type, 13, flags, mode, scale, effects);
                    } else
                    {
                        int headFrame = 3;
                        if(animation != 64 && animation != 80)
                        {
                            if(animation == 96)
                                headFrame = 12;
                        } else
                        {
                            headFrame = 8;
                        }
                        drawBillboard(x, y, shadowZ, 232, 0, flags, mode, shadowScale, effects);
                        drawBillboard(x, y, z, type, bob, flags, mode, scale, effects);
                        drawBillboard(x, y, z + bobZ + 384, type, 2, flags, mode, scale, effects);
                        drawBillboard(x, y, z + bobZ + 384, type, headFrame, flags, mode, scale, effects);
                    }
                } else
                if(type >= 58 && type <= 62)
                {
                    if(GameWorld.alertMode)
                        effects |= 0x80;
                    switch(animation)
                    {
                    case 0:
                    case 16:
                        drawBillboard(x, y, z, type, 0, flags, 3, scale, effects);
                        drawBillboard(x, y, z + bobZ, type, 2, flags, 3, scale, effects);
                        drawBillboard(x, y, z + bobZ, type, 3, flags, 3, scale, effects);
                        break;

                    case 32:
                    case 48:
                        {
                            drawBillboard(x, y, z, type, 0 + (sub & 1), flags ^ (sub & 2) >> 1 << 17, 3, scale, effects);
                            int shift = sub & 1;
                            if((sub & 2) == 0)
                                shift = -shift;
                            int shiftedX = x + (shift * dirX >> 6);
                            int shiftedY = y + (shift * dirY >> 6);
                            drawBillboard(shiftedX, shiftedY, z, type, 2, flags, 3, scale, effects);
                            drawBillboard(shiftedX, shiftedY, z, type, 3, flags, 3, scale, effects);
                            break;
                        }

                    case 64:
                    case 80:
                        drawBillboard(x, y, z, type, 0, flags, 3, scale, effects);
                        drawBillboard(x, y, z, type, 8 + (sub & 1), flags, 3, scale, effects);
                        break;

                    case 96:
                        drawBillboard(x, y, z, type, 0, flags, 5, scale, effects);
                        drawBillboard(x, y, z, type, 2, flags, 5, scale, effects);
                        drawBillboard(x, y, z, type, 3, flags, 5, scale, effects);
                        break;

                    default:
                        break;
                    }
                } else
                if(type == 57 || type == 53)
                {
                    boolean large;
                    int armOffset = (large = type == 57) ? -44 : -29;
                    int bodyFlags = flags & ~0x20000;
                    arms:
                    {
                        pose:
                        switch(animation)
                        {
                        case 0:
                        case 16:
                            drawBillboard(x, y, shadowZ, 232, 0, bodyFlags, mode, shadowScale, effects);
                            drawBillboard(x, y, z + bobZ, type, 3, bodyFlags, mode, scale, effects);
                            break arms;

                        case 32:
                        case 48:
                            {
                                drawBillboard(x, y, shadowZ, 232, 0, bodyFlags, mode, shadowScale, effects);
                                int lean = 0;
                                if(sub == 0)
                                    lean--;
                                else
                                if(sub == 2)
                                    lean++;
                                drawBillboard(x + (lean * dirX >> 6), y + (lean * dirY >> 6), z, type, 3, bodyFlags, mode, scale, effects);
                                switch(sub)
                                {
                                case 0:
                                    {
                                        drawBillboard(x + (armOffset * dirX >> 6), y + (armOffset * dirY >> 6), z + 80, type, 0, bodyFlags,
                                                mode, scale, effects);
                                        int mirrored = -armOffset;
                                        drawBillboard(x + ((mirrored - 1) * dirX >> 6), y + ((mirrored - 1) * dirY >> 6), z + 96, type,
                                                2, bodyFlags ^ 0x20000, mode, scale, effects);
                                        break;
                                    }

                                case 1:
                                    {
                                        drawBillboard(x + ((armOffset + 1) * dirX >> 6), y + ((armOffset + 1) * dirY >> 6), z + 80, type,
                                                0, bodyFlags, mode, scale, effects);
                                        int mirrored = -armOffset;
                                        drawBillboard(x + (mirrored * dirX >> 6), y + (mirrored * dirY >> 6), z + 96, type, 1,
                                                bodyFlags ^ 0x20000, mode, scale, effects);
                                        break;
                                    }

                                case 2:
                                    {
                                        drawBillboard(x + ((armOffset + 1) * dirX >> 6), y + ((armOffset + 1) * dirY >> 6), z + 96, type,
                                                1, bodyFlags, mode, scale, effects);
                                        int mirrored = -armOffset;
                                        drawBillboard(x + (mirrored * dirX >> 6), y + (mirrored * dirY >> 6), z + 80, type, 0,
                                                bodyFlags ^ 0x20000, mode, scale, effects);
                                        break;
                                    }

                                default:
                                    break pose;
                                }
                                break body;
                            }

                        case 64:
                        case 80:
                            break;

                        case 96:
                            {
                                drawBillboard(x, y, shadowZ, 232, 0, bodyFlags, mode, shadowScale, effects);
                                drawBillboard(x, y, z, type, 12, bodyFlags, mode, scale, effects);
                                drawBillboard(x + ((armOffset + 3) * dirX >> 6), y + ((armOffset + 3) * dirY >> 6), z + 160, type, 1, bodyFlags,
                                        mode, scale, effects);
                                int mirrored = -armOffset;
                                drawBillboard(x + ((mirrored - 1) * dirX >> 6), y + ((mirrored - 1) * dirY >> 6), z + 144, type, 0,
                                        bodyFlags ^ 0x20000, mode, scale, effects);
                                break body;
                            }

                        case 112:
                            if(rider.input != null && (rider.input.flagBits & 0x800) == 0 && Player.state != 18 && !rider.isDead())
                                drawBillboard(x, y, z, type, 13, bodyFlags, 0, scale * 17 >> 4, 512);
                            drawBillboard(x, y, z, type, 13, bodyFlags, mode, scale, effects);
                            break body;

                        default:
                            break arms;
                        }
                        drawBillboard(x, y, shadowZ, 232, 0, bodyFlags, mode, shadowScale, effects);
                        drawBillboard(x, y, z, type, 3, bodyFlags, mode, scale, effects);
                        drawBillboard(x, y, z, type, 8, bodyFlags, mode, scale, effects);
                        if(sub == 1 && large)
                        {
                            int flashX;
                            int flashY;
                            if((bodyFlags & 0x20000) != 0)
                            {
                                flashX = x - (2 * dirX >> 6);
                                flashY = y - (2 * dirY >> 6);
                            } else
                            {
                                flashX = x + (2 * dirX >> 6);
                                flashY = y + (2 * dirY >> 6);
                            }
                            drawBillboard(flashX, flashY, z + 288, type, 9, (Player.frame + Archive.frameCounter & 3) << 17, 4, scale / 3, effects);
                        }
                    }
                    drawBillboard(x + (armOffset * dirX >> 6), y + (armOffset * dirY >> 6), z + 96, type, 2, bodyFlags, mode, scale, effects);
                    int mirrored = -armOffset;
                    drawBillboard(x + ((mirrored - 1) * dirX >> 6), y + ((mirrored - 1) * dirY >> 6), z + 80, type, 0, bodyFlags ^ 0x20000, mode, scale,
                            effects);
                }
            }
            drawFaceDetails(entity, frame, x, y, z, scale, (flags & 0x20000) != 0);
            return;
        }
        int animation = frame & 0xf0;
        int part = 0;
        int sub = frame & 0xf;
        int shadowZ;
        int lift;
        if(entity.input != null && (entity.input.flagBits & 0x4000) != 0 || isType65To80(type))
        {
            shadowZ = z;
            lift = 0;
        } else
        {
            shadowZ = sampleHeight(x, y) + 32 << 4;
            lift = Math.min(Math.max(z - shadowZ, 0), 256);
        }
        // the shadow shrinks as the character rises above the ground
        int shadowScale = scale * (256 - lift) / 256;
        int offsetZ = 0;
        int headZ = 0;
        int shift = 0;
        boolean hasHead = true;
        switch(animation)
        {
        case 16:
            part = 4;
            // fall through

        case 0:
            {
                int bob = (App.time + index * 1337) / 1024 & 1;
                if((entity.flags & 0x20000000) != 0)
                    bob = 0;
                int bobZ = bob * 26;
                drawBillboard(x, y, shadowZ, 232, 0, flags, mode, shadowScale, effects);
                drawBillboard(x, y, z, type, part, flags, mode, scale, effects);
                if(isType35To37(type) && animation == 0)
                    offsetZ = 32;
                drawBillboard(x + (0 * dirX >> 6), y + (0 * dirY >> 6), z + bobZ + offsetZ, type, part + 2, flags, mode, scale, effects);
                if(type != 19 && type != 18)
                {
                    if(!isType32To34(type) || animation != 16)
                    {
                        if(isType35To37(type) && animation == 0)
                            headZ = 192;
                        else
                        if(isType50To52(type) && animation == 0)
                            headZ = 48;
                        drawBillboard(x + (0 * dirX >> 6), y + (0 * dirY >> 6), z + bobZ + headZ, type, part + 3, flags, mode, scale, effects);
                    }
                } else
                {
                    flags ^= ((App.time + index * 1337) / 2048 & 1) << 17;
                    drawBillboard(x + (0 * dirX >> 6), y + (0 * dirY >> 6), z + bobZ, type, part + 3, flags, mode, scale, effects);
                }
                break;
            }

        case 48:
            part = 4;
            // fall through

        case 32:
            {
                int mirror = ((sub & 2) >> 1 ^ 1) << 17;
                drawBillboard(x, y, shadowZ, 232, 0, flags, mode, shadowScale, effects);
                drawBillboard(x, y, z, type, part + (sub & 1), flags ^ mirror, mode, scale, effects);
                int step = sub & 1;
                if((sub & 2) == 0)
                    step = -step;
                x += step * dirX >> 6;
                y += step * dirY >> 6;
                int headFlags = isType65To80(type) && type != 72 || isType50To52(type) ? mirror : flags;
                drawBillboard(x + (0 * dirX >> 6), y + (0 * dirY >> 6), z + ((sub & 1) << 4), type, part + 2, headFlags, mode, scale, effects);
                if(type == 19 || type == 18)
                    flags ^= ((App.time + index * 1337) / 1024 & 1) << 17;
                if(isType32To34(type) && animation == 48)
                    break;
                if(isType35To37(type) && animation == 32)
                    headZ = 160;
                drawBillboard(x + (0 * dirX >> 6), y + (0 * dirY >> 6), z + headZ + ((sub & 1) << 4), type, part + 3, flags, mode, scale, effects);
                break;
            }

        case 64:
        case 80:
            {
                int bodyFlags = flags;
                if(isType20To22(type) && sub == 1)
                    bodyFlags = flags ^ 0x20000;
                int pose;
                if(animation == 64)
                    pose = 8;
                else
                    pose = 10;
                drawBillboard(x, y, shadowZ, 232, 0, flags, mode, shadowScale, effects);
                if(type > 63)
                {
                    drawBillboard(x, y, z, type, pose, flags, mode, scale, effects);
                    break;
                }
                if(isType32To34(type))
                {
                    drawBillboard(x, y, z, type, 0, flags ^ 0x20000, mode, scale, effects);
                    drawBillboard(x + (0 * dirX >> 6), y + (0 * dirY >> 6), z, type, 2, flags, mode, scale, effects);
                    drawBillboard(x + (0 * dirX >> 6), y + (0 * dirY >> 6), z, type, pose + (sub & 1), flags, mode, scale, effects);
                    break;
                }
                drawBillboard(x, y, z, type, 0, bodyFlags ^ 0x20000, mode, scale, effects);
                if(isType50To52(type))
                {
                    if(sub == 1)
                        offsetZ = 288;
                    hasHead = false;
                } else
                if(isType26To28(type) && sub == 0)
                {
                    offsetZ = 96;
                }
                if(sub == 1 && (!hasMuzzleFlash(type) || isType35To37(type) && animation == 80))
                    pose++;
                drawBillboard(x + (0 * dirX >> 6), y + (0 * dirY >> 6), z + offsetZ, type, pose, flags, mode, scale, effects);
                boolean flipped = (flags & 0x20000) != 0;
                if(hasHead && !isType20To22(type))
                {
                    if(isType35To37(type))
                    {
                        shift = 2;
                    } else
                    if(isType38To40(type))
                    {
                        shift = 7;
                        headZ = -112;
                    } else
                    if(isType26To28(type))
                    {
                        if(sub == 0)
                            headZ = 96;
                        else
                            headZ = 16;
                    }
                    if(flipped)
                        shift = -shift;
                    drawBillboard(x + (shift * dirX >> 6), y + (shift * dirY >> 6), z + headZ, type, 3, flags, mode, scale, effects);
                }
                if(sub == 1 && hasMuzzleFlash(type) && (!isType35To37(type) || animation != 80))
                {
                    // muzzle flash
                    int flashX = 0;
                    int flashY = 0;
                    int flashZ = 0;
                    if(isType38To40(type))
                    {
                        int sideX = -24 * dirX >> 6;
                        int sideY = -24 * dirY >> 6;
                        if((flags & 0x20000) != 0)
                        {
                            sideX = -sideX;
                            sideY = -sideY;
                        }
                        drawBillboard(x + sideX, y + sideY, z + 160, type, pose + 1, (Player.frame + Archive.frameCounter & 3) << 17, 4, scale / 3, effects);
                        flashX = 22 * dirX >> 6;
                        flashY = 22 * dirY >> 6;
                        flashZ = 128;
                    } else
                    if(isType35To37(type))
                    {
                        int sideX = -9 * dirX >> 6;
                        int sideY = -9 * dirY >> 6;
                        if((flags & 0x20000) != 0)
                        {
                            sideX = -sideX;
                            sideY = -sideY;
                        }
                        drawBillboard(x + sideX, y + sideY, z + 736, type, pose + 1, (Player.frame + Archive.frameCounter & 3) << 17, 4, scale / 3, effects);
                        flashX = 15 * dirX >> 6;
                        flashY = 15 * dirY >> 6;
                        flashZ = 736;
                    } else
                    if(isType18Or19(type))
                    {
                        flashZ = -64;
                    } else
                    if(type == 54)
                    {
                        flashX = 14 * dirX >> 6;
                        flashY = 14 * dirY >> 6;
                        flashZ = 352;
                    }
                    if(flipped)
                    {
                        flashX = -flashX;
                        flashY = -flashY;
                    }
                    x += flashX;
                    y += flashY;
                    z += flashZ;
                    drawBillboard(x, y, z, type, pose + 1, (Player.frame + Archive.frameCounter & 3) << 17, 4, scale / 3, effects);
                }
                break;
            }

        case 96:
        case 128:
            drawBillboard(x, y, shadowZ, 232, 0, flags, mode, shadowScale, effects);
            drawBillboard(x, y, z, type, 12, flags, mode, scale, effects);
            break;

        case 112:
            if(entity.input != null && (entity.input.flagBits & 0x800) == 0 && Player.state != 18 && !entity.isDead())
                drawBillboard(x, y, z, type, 13, flags, 0, scale * 17 >> 4, 512);
            drawBillboard(x, y, z, type, 13, flags, mode, scale, effects);
            break;

        case 176:
            drawBillboard(x, y, shadowZ, 232, 0, flags, mode, shadowScale, effects);
            drawBillboard(x, y, z, type, sub + 8, flags, mode, scale, effects);
            break;

        default:
            drawBillboard(x, y, z, type, sub, flags, mode, scale, effects);
            break;
        }
        drawFaceDetails(entity, animation, x, y, z, scale, (flags & 0x20000) != 0);
    }

    public static int initialized = 1;
    public static int mapWidth;
    public static int mapHeight;
    public static int yOffset;
    public static int zOffset;
    public static int frameOffset;
    private static int leafOffset;
    private static int leafNextOffset;
    private static int drawNextOffset;
    public static int entityOffset;
    public static int scaleOffset;
    private static int depthOffset;
    public static short objectData[];
    public static int objectFlags[];
    public static int tileCount;
    private static int allTiles;
    private static int fixedTiles;
    private static int extraTiles;
    private static short visibleLeaves[] = new short[256];
    private static int visibleLeafCount;
    private static int nodeCount;
    private static byte nodePlanes[];
    private static int nodeFrontOffset;
    private static int nodeBackOffset;
    private static short nodeData[];
    private static int nodeBoundsY;
    private static byte nodeBounds[];
    private static short nodeObjects[];
    private static int faceGroupCount;
    private static short groupFirstVertex[];
    private static short groupFirstFace[];
    private static int faceTotal;
    private static byte faceTextures[];
    private static byte faceAttributes[];
    private static int cornerTotal;
    private static byte cornerXs[];
    private static byte cornerYs[];
    private static byte cornerZs[];
    private static byte cornerUs[];
    private static byte cornerVs[];
    static int edgeCount;
    static int edgeXOffset;
    static int edgeYOffset;
    static byte edgeData[];
    private static int planeCount;
    private static short planeNormals[];
    private static byte heightMap[];
    public static int visibleTiles[];
    public static int visibleCount;
    private static int visibleCursor;
    public static int tileCounters[] = new int[12];
    public static byte scriptData[];
    public static int objectCount;
    public static byte tileBitmask[] = new byte[1024];
    public static short fogStart;
    public static short lastPaletteB;
    public static short paletteIndex[] = new short[10];
    public static short textureIndex[] = new short[20];
    public static int mapFlags;
    private static int mapLevel;
    public static int zoomLevel;
    /** Map header: the start cell, y * 32 + x. */
    public static int startCell;
    public static int startDir;
    public static int mapId;
    /** The level's name, a text id of bank 3 (GameWorld.levelNames), packed as TextBuffer.packId makes it. */
    public static int levelTitle;
    public static byte fogMode;
    public static int sectorCache[] = new int[48];
    public static int sectorCacheExtra[] = new int[16];
    public static int spriteCount;
    public static int spriteIndex;
    public static int texelBytes;
    public static int paletteBytes;
    public static int sineTable[] = null;
    public static boolean mapLoading;
    public static boolean skipDraw;
    public static boolean skipTextures;
    public static boolean skipObjects;
    public static boolean skipSorting;
    public static boolean skipWater;
    public static boolean skipOverlay;
    public static int layerMask = 31;
    // Debug menu toggles of the draw passes.
    public static boolean drawBackground = true;
    public static boolean drawTiles = true;
    public static boolean drawObjects = true;
    public static boolean drawSprites = true;
    public static boolean drawEffects = true;
    public static boolean drawOverlay = true;
    public static boolean drawShadows = true;
    // Memory figures for the debug menu, in bytes (set by loadTextureData).
    public static int cacheBytes;
    public static int tilesLoaded;
    public static int tileCapacity;
    /** Highlight kind set by script op 89. */
    public static int highlightKind;
    /** Idle frame group 16 is skipped unless idle animation is on. */
    public static boolean animateIdle = false;
    public static int classLoaded = 1;
    private static int nodesVisited;
    private static int leavesVisited;
    public static int drawCount;
    private static int viewX;
    private static int viewY;
    private static int viewZ;
    public static int viewAngle;
    private static int viewSinY;
    private static int viewCosY;
    private static int dirX;
    private static int dirY;
    private static short drawListHead;
    private static int frameStart;
    public static int frameTime;
    public static int loadTime;
    public static int renderTime;
    private static int timerStart;
    private static int timerDuration;
    private static int timerState;
    private static int shakeStart = 0;
    private static int shakeDuration = 0;
    private static int shakeX = 0;
    private static int shakeY = 0;
    private static int shakeZ = 0;
    public static boolean debugDraw = false;
    public static boolean redrawNeeded = false;
    private static TileShader nearShader = new TileShader();
    private static SpriteShader midShader = new SpriteShader();
    private static OverlayShader farShader = new OverlayShader();
    private static byte skyTexels[];
    private static int skyPalette[];
    static boolean skyTextureBound = false;
    static int skyScrollU = 0;
    static int skyScrollV = 0;
    public static int fogDensity = 0;
    public static boolean glowEnabled = false;
    public static int wobbleRef = 0;
    public static int wobbleIndex = 0;
    public static boolean selectionLeft = false;
    public static boolean selectionRight = false;
    private static int markerIds[] = new int[3];
    static short tileGroups[];
    private static short tilePaletteEntries[];
    private static short tileTexelEntries[];
    private static int texelOffsets[];
    private static byte tileSizeBits[];
    private static byte tileBounds[];
    private static byte textureBytes[][];
    private static int paletteArrays[][];
    public static int pulseLimit = 0;
    public static int pulseStart = 0;
    public static int wobbleOffset = 0;
    public static int wobbleTime = 0;
    private static int blendAdd;
    private static int blendScale;
    private static int blendPalette[];
    private static int blendStart;
    private static int blendCount;
    private static int leafObjectPairs[] = new int[8];
    private static int leafObjectPairCount = 0;
    public static int wallSegment[] = new int[4];
    private static int fadeOriginNear = 0;
    private static int fadeOriginRange = 0;
    private static int fadeTargetNear = 0;
    private static int fadeTargetRange = 0;
    private static int fadeStart = 0;
    private static int fadeFrames = 0;
    public static int savedFogNear = 0;
    public static int savedFogRange = 0;
    public static int savedFogColor = 0;
    private static int boundsOffsets[] = new int[3];
    private static int boundsTable[][] = new int[3][4];
    public static int previousDizzyStat = 0;
    public static int dizzyStat = 0;
    private static int dizzyChangeTime = 0;
    private static int highlightUntil = 0;
    private static int pulseRadius = 0;
    private static boolean pulseGrowing = true;
    private static int pulseTime = 0;
    private static int pulseAngle = 0;
    private static int highlightX = 0;
    private static int highlightY = 0;
    private static int highlightRadius = 1024;
    public static int highlightState = 0;
    public static int highlightPrevState = 0;
    public static boolean highlightActive = false;
    private static boolean highlightSeen = false;
    private static int minDistance;
    static int lastRenderTime;

}
