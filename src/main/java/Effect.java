/**
 * One entity or item definition: its category (0 world, 1 player, 2 unit, 3 actor, 5 door,
 * 6 inventory item, 9 corpse or bag, 10 pickup or breakable), subtype and variant, its sprite and
 * model, and its name and description text ids. The table is shared and read-only except for the
 * temporary weapon (6, 1, 14) that Game.setEffect rewrites.
 */
final class Effect {
	static int classLoaded = 1;

	private static Effect[] table = new Effect[0];

	public byte category;
	public byte subtype;
	public byte variant;
	/** Index of this definition in the table, the object type it spawns as. */
	public short mode;
	public short nameId;
	public short descId;
	public short spriteId;
	public short modelId;
	/** Bit 0: slides along one axis only. Bit 1: ignores the player's reflect. Bit 2: boss, never mirrored. Bit 3: acts on slowed turns. */
	public int behaviorFlags;

	/**
	 * Builds the table from the tables file: section 5 (App.effectKindBytes) holds 4 bytes per definition
	 * (category, subtype, variant, behaviour flags), section 6 (App.effectIdBytes) 8 bytes per
	 * definition (name id, description id, sprite id, model id as little-endian shorts). Returns
	 * false when the sections are missing or do not match.
	 */
	public static boolean load() {
		byte[] kinds = App.effectKindBytes;
		byte[] ids = App.effectIdBytes;
		// Needs at least two definitions, whole 4-byte records and an id section exactly twice as
		// long. On failure the table stays as it was, which is empty before the first good load.
		if (kinds == null || ids == null || kinds.length < 8 || (kinds.length & 3) != 0 || ids.length != kinds.length << 1)
			return false;
		int count = kinds.length >> 2;
		table = new Effect[count];
		for (int i = 0; i < count; i++) {
			Effect e = table[i] = new Effect();
			e.category = kinds[i << 2];
			e.subtype = kinds[(i << 2) + 1];
			e.variant = kinds[(i << 2) + 2];
			// Masked to 0..255, while category, subtype and variant keep their signed byte values.
			e.behaviorFlags = kinds[(i << 2) + 3] & 0xFF;
			e.mode = (short) i;
			e.nameId = readShort(ids, i << 3);
			e.descId = readShort(ids, (i << 3) + 2);
			e.spriteId = readShort(ids, (i << 3) + 4);
			e.modelId = readShort(ids, (i << 3) + 6);
		}
		return true;
	}

	private static short readShort(byte[] b, int at) {
		// Low byte first: bytes 0x34, 0x12 give 0x1234.
		return (short) (b[at] & 0xFF | b[at + 1] << 8);
	}

	/** The definition with the given index, or null. */
	public static Effect findByIndex(int index) {
		// Out-of-range indexes, negative ones included, give null rather than throwing.
		return index >= 0 && index < table.length ? table[index] : null;
	}

	/** The shared definition of the given category, subtype and variant, or null. */
	public static Effect findByKind(int category, int subtype, int variant) {
		// A linear search; when several definitions share a kind, the first one wins.
		for (int i = 0; i < table.length; i++) {
			Effect e = table[i];
			if (e.category == category && e.subtype == subtype && e.variant == variant)
				return e;
		}
		return null;
	}
}
