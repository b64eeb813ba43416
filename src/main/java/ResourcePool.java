import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A block of stats: the player's (Game.baseStats, Game.supply) or one unit's (Input.stats, cloned from
 * the Animation.unitTypes templates). values[0] is health, values[1] its maximum; phase is the
 * selected weapon, the row of Animation.levelData the attacks use.
 */
final class ResourcePool {
	static int classLoaded = 1;

	public final int[] values = new int[8];
	/** The equipped weapon (0..14 for the player) or the unit type's weapon. */
	public int phase;
	/** Attack and armour modifiers of a unit type in 1/256; [3] is the armour. */
	public final byte[] modifiers = new byte[4];

	public ResourcePool() {
	}

	/** A unit-type template: health, weapon, then four signed modifiers. */
	public ResourcePool(int health, int weapon, int mod0, int mod1, int mod2, int mod3) {
		values[0] = values[1] = health;
		phase = weapon;
		modifiers[0] = (byte) mod0;
		modifiers[1] = (byte) mod1;
		modifiers[2] = (byte) mod2;
		modifiers[3] = (byte) mod3;
	}

	public final int get(int i) {
		return values[i];
	}

	public final void set(int i, int v) {
		values[i] = v;
	}

	public final int getModifier(int i) {
		return modifiers[i];
	}

	/** Adds amount to the health, kept within 0..maximum. */
	public final void add(int amount) {
		int v = values[0] + amount;
		// The sum is clamped to 0..values[1], so overhealing stops at the maximum. For example,
		// health 90 of 100 plus 30 gives 100, and plus -120 gives 0.
		values[0] = v < 0 ? 0 : v > values[1] ? values[1] : v;
	}

	/** Copies every stat of another block, e.g. a unit-type template. */
	public final void copyFrom(ResourcePool from) {
		System.arraycopy(from.values, 0, values, 0, values.length);
		System.arraycopy(from.modifiers, 0, modifiers, 0, modifiers.length);
		phase = from.phase;
	}

	/**
	 * The 0..100 minigame skill, higher is easier: field 7 above its base of 100 (it is capped at
	 * 200 and grows by solved locks).
	 */
	public final int rating() {
		int v = values[7] - 100;
		// Examples: field 7 at 150 gives 50, 90 gives 0, and 250 gives 100.
		return v < 0 ? 0 : v > 100 ? 100 : v;
	}

	/** Writes the values, and with full also the modifiers and the weapon. */
	public final void write(DataOutputStream out, boolean full) throws IOException {
		out.writeByte(values.length);
		for (int i = 0; i < values.length; i++)
			out.writeInt(values[i]);
		if (full) {
			out.write(modifiers);
			out.writeByte(phase);
		}
	}

	public final void read(DataInputStream in, boolean full) throws IOException {
		// The stored count need not be 8. Extra ints are read and dropped, and fields past the
		// count keep their current value.
		int count = in.readUnsignedByte();
		for (int i = 0; i < count; i++) {
			int v = in.readInt();
			if (i < values.length)
				values[i] = v;
		}
		if (full) {
			in.readFully(modifiers);
			// The weapon is read as a signed byte, matching the single byte write stores.
			phase = in.readByte();
		}
	}

	/**
	 * The hit and damage roll of an attack by attacker on target. The result goes to Animation's
	 * statusFlags (0x400 out of the weapon's reach, 1 hit, 0x1000 missed, 0x100 hit without
	 * damage), splashDamage (the damage) and rewardGold (what the player's armour, Game.supply 2,
	 * took off a monster's hit; the caller wears it down by that much).
	 * The weapon is the attacker's phase (its Animation.levelData row). The player hits with the
	 * chance Game.supply 5 (percent) and adds supply 4 percent to the damage; a unit hits with
	 * 100 + its modifier 0 percent (these readings of the stats are chosen, the code does not name
	 * them). A unit's damage is scaled by Animation.getTileValue and cut by its armour (modifier 3
	 * in 1/256), as Animation.explode does; the player's armour works as explode has it.
	 */
	public static void resolveAttack(ResourcePool attacker, Hud target, boolean byMonster, int rangeSquared, int targetSubtype) {
		byte[] data = Animation.levelData;
		int row = attacker.phase * 9;
		// Both outputs are reset before the early returns, so a miss or an out-of-reach attack
		// never leaves the previous attack's damage.
		Animation.splashDamage = 0;
		Animation.rewardGold = 0;
		int tier = Animation.tierOf(rangeSquared);
		// A row of levelData is nine bytes: [0] and [1] are the damage bounds, and [2] and [3] the
		// reach tiers.
		if (tier < data[row + 2] || tier > data[row + 3]) {
			// Flags are only ORed in; this method never clears bits set earlier.
			Animation.statusFlags |= 0x400;
			return;
		}
		int chance = byMonster ? 100 + attacker.getModifier(0) : attacker.get(5);
		if (App.nextShort() % 100 >= chance) {
			Animation.statusFlags |= 0x1000;
			return;
		}
		Animation.statusFlags |= 1;
		int damage = data[row];
		// Equal bounds skip the roll, which also keeps the modulus divisor away from zero.
		if (data[row + 1] != damage) {
			damage += App.nextShort() % (data[row + 1] - damage);
		}
		if (byMonster) {
			// Example: a 30 hit with armour 5 absorbs min(3, 5) = 3, leaving 27. With supply 3 at
			// 10, 27 * 10 / 100 = 2 more is removed, giving 25, and rewardGold is 3.
			int armour = Math.min(damage * 10 / 100, Game.supply.get(2));
			damage -= armour;
			damage -= damage * Game.supply.get(3) / 100;
			Animation.rewardGold = armour;
		} else if (target.input != null) {
			damage += damage * attacker.get(4) / 100;
			if (targetSubtype >= 0) {
				// The tile value is in 1/256, so 256 keeps the damage and 128 halves it.
				damage = Animation.getTileValue(attacker.phase, targetSubtype, target.def.variant) * damage >> 8;
			}
			// Example: damage 40 against armour 64 loses 64 * 40 >> 8 = 10, leaving 30.
			damage -= target.input.stats.getModifier(3) * damage >> 8;
			if (Animation.oneShotKill) {
				// The whole remaining health, so this single hit takes the target to zero.
				damage = target.input.stats.get(0);
			}
		}
		// Reductions can leave zero or less; such a hit counts as dealing no damage.
		if (damage <= 0) {
			Animation.statusFlags |= 0x100;
			damage = 0;
		}
		Animation.splashDamage = damage;
	}
}
