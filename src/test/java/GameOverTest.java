import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameOverTest extends GameDriver {
	@Test
	public void longYeFallsAndTheDefeatScreenWaitsForFive() throws Exception {
		newGame();
		byte[] enemy = unit(RED, 0);
		// An enemy whose armor takes 龙野's blow whole and whose counter always lands.
		enemy[X] = 4;
		enemy[Y] = 12;
		enemy[ARMOR] = 14;
		enemy[DEXTERITY] = 100;
		enemy[ATTACK] = 10;
		unit(BLUE, 0)[LIFE] = 1;
		attackFrom(3, 12);
		waitForSubState(12);
		assertEquals(2, unit(BLUE, 0)[STATUS]);
		press(SELECT);
		Thread.sleep(300);
		assertEquals(3, num("state"));
		press(KEY_5);
		waitFor("the main menu", () -> num("state") == 2, 5000);
	}
}
