/*
 * Moves an enemy near the party and ends the player's turn from the system menu. The enemy must
 * then walk beside the weakened 贺雪, hurt her, leave 龙野 untouched and hand the turn back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EnemyTurnTest extends GameDriver {
	@Test
	public void theEnemyAttacksTheWeakestMemberInReachThenThePlayerPlays() throws Exception {
		newGame();
		byte[] enemy = unit(RED, 0);
		enemy[X] = 6;
		enemy[Y] = 12;
		enemy[DEXTERITY] = 100;
		// The last enemy is dead: the turn still ends after the others.
		unit(RED, 1)[STATUS] = 2;
		// At 20 life 贺雪 is weaker than 龙野 at 31, so she is the one attacked.
		unit(BLUE, 5)[LIFE] = 20;
		cursorTo(5, 10);
		press(RIGHT_SOFT);
		waitForSubState(9);
		// Two UPs wrap from the first entry to end turn, one above the save entry that saveAndQuit
		// reaches with a single UP.
		press(UP);
		press(UP);
		press(SELECT);
		waitFor("the enemy turn", () -> num("turn") == 1, 5000);
		waitFor("the player's next turn", () -> num("turn") == 0 && num("subState") == 4, 60000);
		assertTrue(unit(BLUE, 5)[LIFE] < 20);
		assertEquals(31, unit(BLUE, 0)[LIFE]);
		// It stands beside 贺雪 at (2, 13).
		assertEquals(1, Math.abs(enemy[X] - 2) + Math.abs(enemy[Y] - 13));
		assertEquals(0, enemy[STATUS]);
	}
}
