/**
 * One row of a menu: its label and value text ids, its flags (4 = disabled, 256 = scrollable,
 * 8192/16384 = arrows), the action it runs with its parameter, and its help text id.
 */
final class Effects {
	static int classLoaded = 1;

	public int labelId;
	public int valueId;
	public int flags;
	public int action;
	public int param;
	public int helpId;

	/**
	 * All six fields are overwritten, so a reused row keeps nothing from its earlier use.
	 */
	public final void set(int labelId, int valueId, int flags, int action, int param, int helpId) {
		this.labelId = labelId;
		this.valueId = valueId;
		this.flags = flags;
		this.action = action;
		this.param = param;
		this.helpId = helpId;
	}

	/** A row without an action and without help text. */
	public final void setLabel(int labelId, int valueId, int flags) {
		set(labelId, valueId, flags, 0, 0, MenuController.blankId);
	}

	public final void writeHelp(TextBuffer buffer) {
		TextBuffer.formatPacked(helpId, buffer);
		// Wrapped to Player.gameTextWidth, which counts characters of 7 pixels.
		buffer.wrapByNewlines(Player.gameTextWidth);
	}
}
