import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A portal end under the player's feet moves him to its partner; each 1000 points give an extra life. */
public class PlayRulesTest {
    @Test
    public void portalMovesThePlayerToItsPartner() throws Exception {
        Game game = Game.newGame();
        game.skipTo(3);
        assertEquals(128, game.getInt("posX"));
        // Walking left from x 128 onto a portal end sets him at its partner, x 64 and y 64.
        game.holdUntil(Game.LEFT, () -> game.getInt("posY") == 64, 3000);
        assertEquals(64, game.getInt("posX"));
    }

    @Test
    public void crossingTheNextThousandPointsGivesAnExtraLife() throws Exception {
        Game game = Game.newGame();
        game.set("score", 1300);
        assertEquals(3, game.getInt("lives"));
        // Level 1's 250 points take the score from 1300 to 1550, and the lives from 3 to 4.
        game.holdUntil(Game.RIGHT, () -> game.getInt("score") == 1550, 5000);
        assertEquals(4, game.getInt("lives"));
    }
}
