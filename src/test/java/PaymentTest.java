import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/**
 * J9: levels above the unlocked count ask for payment; the billing stand-in answers unpaid unless
 * the test sets it to paid.
 */
public class PaymentTest {

   @Test
   public void unpaidShowsFailureThenMenu() throws Exception {
      GameCanvas canvas = Game.toMenu();
      Game.continueAt(6);
      LevelScreen screen = PlayJobsTest.playing(6);
      Game.play("ULUR");
      Game.state(GameCanvas.STATE_PAY_PROMPT);
      assertEquals(GameCanvas.STATE_GAME, canvas.preGameState);
      Game.tap(Game.SOFT_LEFT);
      Game.state(GameCanvas.STATE_SEND_FAILED);
      Game.until(() -> Game.current() == canvas);
      Game.tap(Game.SOFT_LEFT);
      Game.state(GameCanvas.STATE_SEND_FAILED_MORE);
      Game.until(() -> canvas.textRenderer.length == PlayerData.message.length());
      Game.tap(Game.SOFT_RIGHT);
      Game.state(GameCanvas.STATE_MAIN_MENU);
      assertNull(canvas.levelScreen);
      assertEquals(7, screen.stage);
      assertEquals(6, canvas.playerData.getPassedLevel());

      Game.enter(2);
      Game.state(GameCanvas.STATE_PAY_PROMPT);
      assertEquals(GameCanvas.STATE_MAIN_MENU, canvas.preGameState);
      Game.tap(Game.SOFT_RIGHT);
      Game.state(GameCanvas.STATE_MAIN_MENU);
   }

   @Test
   public void paidFromMenuUnlocksFourLevels() throws Exception {
      GameCanvas canvas = Game.toMenu();
      PlayerData.paid = true;
      Game.continueAt(7);
      Game.state(GameCanvas.STATE_PAY_PROMPT);
      Game.tap(Game.SOFT_LEFT);
      PlayJobsTest.playing(7);
      assertEquals(10, canvas.playerData.getPassedLevel());
   }

   @Test
   public void paidInGameGoesOnToTheNextLevel() throws Exception {
      GameCanvas canvas = Game.toMenu();
      PlayerData.paid = true;
      Game.continueAt(6);
      LevelScreen screen = PlayJobsTest.playing(6);
      Game.play("ULUR");
      Game.state(GameCanvas.STATE_PAY_PROMPT);
      Game.tap(Game.SOFT_LEFT);
      assertSame(screen, PlayJobsTest.playing(7));
      assertEquals(10, canvas.playerData.getPassedLevel());
   }
}
