import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Play in level 4: walk, pick up an item (the HUD marks it), select and use it, jump, and a creature costs a life. */
public class PlayTest {
    /**
     * One pixel of the status bar, with the alpha byte masked off.
     */
    static int hudPixel(Game game, int x, int y) {
        int[] rgb = new int[1];
        ((Image) game.get("statusBarImage")).getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    @Test
    public void walkPickUpUseJumpAndMeetACreature() throws Exception {
        Game game = Game.newGame();
        game.skipTo(4);
        assertEquals("LEVEL 4", game.get("messageText"));
        int x = game.getInt("posX"), y = game.getInt("posY");
        int[] blockX = (int[]) game.get("blockX");
        assertEquals(192, blockX[0]);
        // Cyan at (50, 4) shows item 2 held; it must not show before the pickup.
        assertTrue(hudPixel(game, 50, 4) != 0x00ffff);

        game.holdUntil(Game.RIGHT, () -> ((byte[]) game.get("itemCounts"))[2] == 1, 3000);
        assertTrue(game.getInt("posX") > x);
        // Picking up the item also selects it.
        assertEquals(2, game.getInt("selectedItem"));
        assertEquals(0x00ffff, hudPixel(game, 50, 4));
        game.tap(Game.DOWN);
        // Down does not move the selection away from item 2 here.
        assertEquals(2, game.getInt("selectedItem"));
        // Back off to leave a free cell before the block, then face it again and pull it with item 2.
        game.holdUntil(Game.LEFT, () -> game.getInt("posX") <= 112, 3000);
        // Held only until he faces right, so he turns without stepping back into the block.
        game.holdUntil(Game.RIGHT, () -> (Boolean) game.get("facingRight"), 1000);
        game.tap(Game.FIRE);
        // Pulled one way only: the block moves left of 192.
        Game.waitFor(() -> blockX[0] < 192, 3000);

        game.tap(Game.UP);
        // Up jumps; y grows downward, so a jump lowers posY.
        Game.waitFor(() -> game.getInt("posY") < y, 1000);
        Game.waitFor(() -> (Boolean) game.get("onGround"), 3000);

        // Walking left into the creature costs a life.
        game.holdUntil(Game.LEFT, () -> game.getInt("lives") == 2, 5000);
    }
}
