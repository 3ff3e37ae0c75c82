import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class DamageTest extends GameDriver {
	/**
	 * An attacker of attack 20 that always hits and never lands a critical, against armor 0:
	 * 40 × (9..11) / 10 on plain ground, scaled by the bonuses and the defender's terrain.
	 */
	static byte[] attacker, defender;

	static int damage() throws Exception {
		byte[][] active = rows("activeUnits");
		System.arraycopy(attacker, 0, active[0], 0, 18);
		System.arraycopy(defender, 0, active[1], 0, 18);
		return (Byte) call("computeDamage", (byte) 0, (byte) 1);
	}

	static void assertDamage(Integer... expected) throws Exception {
		for (int i = 0; i < 12; i++) {
			int d = damage();
			assertTrue(d + " not in " + Arrays.toString(expected), Arrays.asList(expected).contains(d));
		}
	}

	@Test
	public void damageFollowsHitsCriticalsTerrainAndBonuses() throws Exception {
		chapterOnTheSide(1);
		// Chapter 1: (9, 1) and (10, 1) are plain, (6, 1) forest of defence 20.
		attacker = new byte[] { 1, 9, 1, 0, 0, 0, 0, 0, 30, 20, 0, 100, -8, 4, 0, 0, 30, 0 };
		defender = new byte[] { 1, 10, 1, 0, 0, 0, 0, 0, 30, 5, 0, 100, 1, 4, 0, -1, 30, 0 };
		// The attacker is 龙野, standing there as in play.
		unit(BLUE, 0)[X] = 9;
		unit(BLUE, 0)[Y] = 1;
		assertDamage(36, 40, 44);
		defender[1] = 6;
		assertDamage(28, 32, 35);
		defender[1] = 10;
		// Element 4 against 0 adds a quarter.
		attacker[4] = 4;
		assertDamage(45, 50, 55);
		attacker[4] = 0;
		// So does a live member of the attacker's side beside it.
		byte[] heXue = unit(BLUE, 5);
		heXue[X] = 9;
		heXue[Y] = 2;
		assertDamage(45, 50, 55);
		heXue[STATUS] = 2;
		assertDamage(36, 40, 44);
		// Agility 40 makes every hit a critical: the damage × 3 / 2, negative.
		attacker[12] = 40;
		assertDamage(-54, -60, -66);
		// With no dexterity the attacker misses all but one roll in a hundred.
		attacker[11] = 0;
		int misses = 0;
		for (int i = 0; i < 20; i++)
			if (damage() == 0)
				misses++;
		assertTrue(misses >= 15);
	}
}
