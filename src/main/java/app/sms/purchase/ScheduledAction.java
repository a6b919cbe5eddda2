/*
 * Carries one deferred GameScreen operation onto the shared Timer thread. scheduleAction creates
 * it with a type; run calls the matching hook, usually switches MainCanvas to the stored
 * actionCode, and finally sets GameScreen.timerDone.
 */
package app.sms.purchase;

import java.util.TimerTask;

class ScheduledAction
  extends TimerTask
{
  /**
   * Selects which branch run takes, from 0 to 10.
   */
  private final byte type;
  /**
   * Screen whose hooks are called and whose actionCode is read when the task runs.
   */
  private final GameScreen gameScreen;
  
  ScheduledAction(GameScreen screen, byte type)
  {
    gameScreen = screen;
    this.type = type;
  }

  /**
   * Most types run a hook and then switch to the actionCode given to startAction; the two loading
   * stages do not, and the second goes to state 2.
   */
  public void run()
  {
    switch (type)
    {
    case 0: 
      gameScreen.loadSavesAndTexts();
      break;
    case 1: 
      gameScreen.loadAllImages();
      MainCanvas.setState((byte)2);
      break;
    case 2: 
      gameScreen.onBack();
      MainCanvas.setState(gameScreen.actionCode);
      break;
    case 3: 
      gameScreen.onStop();
      MainCanvas.setState(gameScreen.actionCode);
      break;
    case 4: 
      gameScreen.onEnterMap();
      MainCanvas.setState(gameScreen.actionCode);
      break;
    case 5: 
      gameScreen.onQuit();
      MainCanvas.setState(gameScreen.actionCode);
      break;
    case 6: 
      gameScreen.startLevel();
      MainCanvas.setState(gameScreen.actionCode);
      break;
    case 7: 
      gameScreen.onReturnToMap();
      MainCanvas.setState(gameScreen.actionCode);
      break;
    case 8: 
      gameScreen.onHide();
      MainCanvas.setState(gameScreen.actionCode);
      break;
    case 9: 
      gameScreen.onTick();
      MainCanvas.setState(gameScreen.actionCode);
      break;
    case 10: 
      gameScreen.rebuildBoard();
      MainCanvas.setState(gameScreen.actionCode);
    }
    
    // Set after every type, including a value with no case, in which case only this flag changes.
    GameScreen.timerDone = true;
  }
}
