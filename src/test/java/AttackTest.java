import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AttackTest extends GameDriver {
	@Test
	public void anExchangeHurtsBothSidesAndTheAttackerLevelsUp() throws Exception {
		newGame();
		byte[] hero = unit(BLUE, 0), enemy = unit(RED, 0);
		// An enemy beside 龙野 that survives the blow; both sides hit every time.
		enemy[X] = 4;
		enemy[Y] = 12;
		enemy[LIFE] = enemy[MAX_LIFE] = 100;
		enemy[DEXTERITY] = hero[DEXTERITY] = 100;
		hero[EXP] = 99;
		attackFrom(3, 12);
		waitFor("the exchange", () -> num("subState") == 4 && !(Boolean) get("busy"), 30000);
		assertTrue(unit(RED, 0)[LIFE] < 100);
		assertTrue(unit(BLUE, 0)[LIFE] < 31);
		assertEquals(1, unit(BLUE, 0)[STATUS]);
		// Experience past 99 wraps: a level, two more max life and a stat point.
		assertEquals(2, unit(BLUE, 0)[LEVEL]);
		assertEquals(33, unit(BLUE, 0)[MAX_LIFE]);
		assertEquals(1, unit(BLUE, 0)[POINTS]);
	}
}
