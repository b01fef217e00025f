/*
 * Runs a full-screen phone game shell: a thread started in the constructor loops about every 80
 * ms, folds latched key events into bitmasks, handles input for the current screen state, advances
 * timers, draws that screen into a 176x204 off-screen image and blits it in paint. Key callbacks
 * on the UI thread only set pending bits, so isPressed and isHeld mean something only after
 * updateKeyState runs at the top of updateState. saveBuffer, persisted through Utils, holds five
 * ranking records plus the continue level and the sound choice. Level play is handed to
 * LevelScreen and menu drawing to MenuScreen, and the pay result arrives on its own thread.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Acts as its own Runnable for the frame loop and as the CommandListener for the name-entry box.
 * The save and back commands are therefore handled on the UI thread, while all other state changes
 * happen on the game thread or on the pay thread.
 */
public class GameCanvas extends Canvas implements Runnable, CommandListener {
   /**
    * Screen states compared in the switches of updateState, updateLogic and renderFrame. A state
    * missing from a switch does nothing there, as STATE_PAY_SENDING does in all three.
    * preGameState also holds these values, and the continue path writes the literal 3, which is
    * STATE_MAIN_MENU.
    */
   protected static final int
   STATE_SPLASH = 0,
   STATE_LOGO = 1,
   STATE_INTRO = 2,
   STATE_MAIN_MENU = 3,
   STATE_GAME_MODE = 4,
   STATE_GAME = 5,
   STATE_PLAY_HINT = 10,
   STATE_SOUND_OPTIONS = 11,
   STATE_RANKING=12,
   STATE_LOAD_ANIM_1 = 13,
   STATE_LOAD_ANIM_2 = 14,
   STATE_EXIT_CONFIRM = 15,
   STATE_CREDITS = 16,
   STATE_RESERVED = 17,
   STATE_PAY_PROMPT=20,   
   STATE_PAY_SENDING=21,
   STATE_SEND_FAILED=22,
   STATE_SEND_FAILED_MORE=23;
      
   /**
    * Help screens take values 6 to 9, between STATE_GAME and STATE_PLAY_HINT, so every state
    * constant in both groups stays distinct.
    */
   protected static final int
   STATE_HELP_MENU= 6,
   STATE_HELP_CTRL_1= 7,
   STATE_HELP_CTRL_2= 8,
   STATE_HELP_CTRL_3= 9;

   /* Key bit masks */
   public static final int MASK_NUM0 = 1;
   /**
    * Each key owns one bit: number keys bits 0 to 9, pound and star bits 10 and 11, the four
    * directions bits 16 to 19, fire bit 20 and the soft keys bits 21 and 22. Any set of keys
    * therefore fits in one int, and each test is a single AND.
    */
   public static final int MASK_NUM1 = 2;
   public static final int MASK_NUM2 = 4;
   public static final int MASK_NUM3 = 8;
   public static final int MASK_NUM4 = 16;
   public static final int MASK_NUM5 = 32;
   public static final int MASK_NUM6 = 64;
   public static final int MASK_NUM7 = 128;
   public static final int MASK_NUM8 = 256;
   public static final int MASK_NUM9 = 512;
   public static final int MASK_HASH = 1024;
   public static final int MASK_STAR = 2048;
   public static final int LEFT = 65536;
   public static final int UP = 131072;
   public static final int RIGHT = 262144;
   public static final int DOWN = 524288;
   public static final int MASK_FIRE = 1048576;
   public static final int KEY_SOFT_LEFT_MASK = 2097152;
   public static final int KEY_SOFT_RIGHT_MASK = 4194304;

   /* Combined masks: direction key or its number key */
   public static final int KEY_PREV_MASK = LEFT | MASK_NUM4;
   /**
    * Pairs a direction with the number key on the same side of the keypad, so one isPressed call
    * accepts either. keyPressed maps number keys before game actions, so pressing 2 sets only
    * MASK_NUM2, and this union is what lets it act as up.
    */
   public static final int KEY_UP_MASK = UP | MASK_NUM2;
   public static final int KEY_NEXT_MASK = RIGHT | MASK_NUM6;
   public static final int KEY_DOWN_MASK = DOWN | MASK_NUM8;
   public static final int KEY_FIRE_MASK = MASK_FIRE | MASK_NUM5;
   /**
    * Every defined key bit: 4095 for bits 0 to 11 plus 8323072 for bits 16 to 22 gives 8327167.
    * isPressed(KEY_ANY) is therefore true on the frame any mapped key goes down.
    */
   public static final int KEY_ANY = 8327167;
    
   /**
    * Last direction moved on help page 2. renderFrame uses it on that page's pages 1 to 6 to pick
    * the down-arrow or the up-arrow part of arrowImage.
    */
   boolean    arrowDown         = true;
   /**
    * Set in the constructor so that showNotify ignores the first time the canvas is shown and
    * resumes only on later shows.
    */
   private  boolean    firstShow;
   Image exitImage,menuImage,arrowImage,backImage,help1Image,help2Image,help3Image;
   int lastKeyCount;
   /**
    * Cursor of the help menu, kept in 0 to 2 with wrap-around. It also sets the vertical position
    * of the two arrows.
    */
   int menuIndex=0;
   Font font;
   /**
    * Shared loop flag, set true just before the game thread starts. The exit confirmation sets it
    * false, after which run leaves its loop and closes the app.
    */
   static boolean running     = false;
   /**
    * While true, the frame loop keeps sleeping but skips input, logic and drawing, so loading
    * progress and the logo timer freeze too.
    */
   private boolean paused;
   /**
    * Fixed at 176 by 204 in the constructor rather than read from the canvas. Every layout
    * coordinate in renderFrame assumes those sizes.
    */
   protected static int screenWidth;
   protected static int screenHeight;
   
   /**
    * Current screen, one of the STATE_ constants. It starts at 0, STATE_SPLASH. It is written
    * mostly on the game thread, but onSmsPayResult also writes it from the pay thread.
    */
   protected int state;
   protected int tick;
   protected int frameSkipCount;
   int introStep = 1;
   int pendingState;
   /**
    * Frames a key must be held before its first auto-repeat; repeatStep sets the gap between later
    * repeats.
    */
   private static int repeatDelay=4;
   /**
    * Timestamps used by run: lastFrameMillis marks the start of the current frame and nowMillis
    * holds the latest clock reading.
    */
   private long nowMillis;
   private long lastFrameMillis;
   /**
    * Measured length of the previous frame in milliseconds. It is replaced by frameDelayMs when
    * the reading is negative or over one second.
    */
   protected int frameMillis;
   
   /**
    * Exists only while a send-failure screen is up. onSmsPayResult creates it and the exits from
    * those states set it to null. updateState scrolls it every frame in those states, so it must
    * be set before either state is entered.
    */
   TextRenderer textRenderer;
   /**
    * Progress alert shown while the pay thread runs. When the result arrives it is dropped and the
    * canvas is shown again.
    */
   Alert payAlert;
    /**
     * Subtracted from repeatCounter at each auto-repeat; a smaller value makes the repeats after
     * the first come more slowly.
     */
    private static  int repeatStep=2;
    /**
     * Target frame period in milliseconds. run sleeps whatever is left of it after each frame, and
     * the same value stands in for a bad frame measurement.
     */
    private static int frameDelayMs=80;
   
   /**
    * Owning MIDlet, used here only to look up the Display.
    */
   final SMIDlet midlet;
   Display display;
   /**
    * Records where the pay prompt was entered from, STATE_MAIN_MENU or STATE_GAME. Cancel, failure
    * and success each read it to decide whether to drop the level and go to the menu, start
    * loading, or go back into play.
    */
   int preGameState;

    /**
     * Metrics of the small system font set on the back buffer. charWidth is the width of one CJK
     * ideograph, and layouts use it to center and right-align text as a count of such characters.
     */
    int fontHeight;
   int charWidth;
   
   /**
    * backBufferImage is the off-screen frame that renderFrame draws into through backBuffer and
    * that paint copies to the screen. The other images belong to the loading, splash and logo
    * screens.
    */
   Image loadingImage,splashImage,logoImage,backBufferImage;
   Graphics backBuffer;
   /**
    * Created when the logo screen ends; main-menu input and drawing go through it.
    */
   MenuScreen menuScreen;
   /**
    * Built during the loading screens. It is set to null when leaving for the menu from the pay or
    * send-failure screens.
    */
   LevelScreen levelScreen;
   /**
    * Loading percentages, each starting at 0. renderFrame raises them by 2 per frame and also uses
    * them as the red bar's width in pixels.
    */
   int loadProgress1,loadProgress2,delay;   
   Thread    gameThread;
   /**
    * One-shot guards for the loading steps. They are reset before each load, so each step runs
    * once as the progress passes its threshold.
    */
   boolean loadedStage,stageDone,stageCreated,loadedAnim3;
   
   long startMillis;
   
   /**
    * Holds the unlocked-level limit read through getPassedLevel. Continuing past it leads to the
    * pay prompt, and a successful payment raises it by 4.
    */
   final PlayerData playerData=new PlayerData();
    /**
     * Key latches. keyPressed and keyReleased OR bits into pendingPress and pendingRelease on the
     * UI thread. updateKeyState, synchronized on this canvas like them, folds these into the
     * per-frame sets once per frame and then zeroes them.
     */
    private static int pendingPress;
   private static int pendingRelease;
   /**
    * Per-frame results: repeatKeys holds keys newly down plus auto-repeats, and pressedKeys holds
    * only the keys that went down this frame.
    */
   private static int repeatKeys;
   private static int pressedKeys;
    /**
     * keyState is the set of keys counted as down this frame and prevKeyState the set from the
     * previous frame. Comparing the two gives new presses and held keys.
     */
    private static int keyState;
    private static int prevKeyState;
    /**
     * Frames held since the last repeat. One counter is shared by all keys, and it resets when no
     * key stays down.
     */
    private static int repeatCounter;
   /**
    * True when music may play. It is derived from soundChoice at start and changed only when a
    * sound choice is confirmed.
    */
   static boolean soundEnabled;
   /**
    * soundChoice is the confirmed setting stored at saveBuffer[36], 0 for on and 1 for off.
    * soundSelection is the cursor on the sound screen and becomes soundChoice only on confirm.
    */
   int soundChoice,soundSelection;
   /**
    * Background music. It is stopped and restarted when sound is turned on, and stopped when sound
    * is turned off.
    */
   SoundPlayer soundPlayer;
   Image soundOnImage,soundOffImage;
   /**
    * Page indices of the three help screens. updateState clamps them to 0 to 1, 0 to 7 and 0 to 1
    * to match the pages renderFrame draws.
    */
   int helpIndex1;
   int helpIndex2=0;
   int helpPage3 =0;
   int loadedFont;
   
   
   /**
    * Sets up the off-screen buffer and font metrics, restores saved data and starts the game
    * thread, so the loop can run before the canvas is first shown.
    */
   public GameCanvas(SMIDlet midlet) {
      setFullScreenMode(true);
   this.midlet = midlet;
   firstShow = true;
   screenWidth= 176;
   screenHeight=204;
   soundEnabled = true;
   display= Display.getDisplay(midlet);
   backBufferImage = Image.createImage(screenWidth, screenHeight);
   backBuffer=backBufferImage.getGraphics();
   // The font is applied to the back buffer, so every drawString in renderFrame uses it.
   Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   backBuffer.setFont(font);
   fontHeight = font.getHeight();
   // Measuring one CJK ideograph gives the cell width used by the fixed-width Chinese text layouts
   // below.
   charWidth = font.stringWidth("我");
   startMillis=System.currentTimeMillis();   
   soundPlayer = new SoundPlayer("/Sound/bg3.mid","audio/midi",false);
   // A failed load is ignored and leaves saveBuffer all zero, which reads as sound on and no
   // ranking records.
   try{  Utils.loadData(saveBuffer);  }catch(Exception e){}
   soundChoice = saveBuffer[36];
   // 0 in slot 36 means sound on; any other value turns sound off.
   soundEnabled = soundChoice == 0;
   // Started last, after every field the loop reads has been set. state is still 0, so the first
   // frame handles STATE_SPLASH.
   gameThread = new Thread(this);
   running= true;
   gameThread.start();
   }
   /**
    * Prepares a continue. It frees the main menu's images, loads the loading background and resets
    * the progress and the step guards. It then enters STATE_LOAD_ANIM_2, which builds the level
    * stored at saveBuffer[35]. Called from the continue choice and after a successful payment.
    */
   void startLoadingGame(){
       menuScreen.release();
       loadingImage= loadImage("menu1");
       loadProgress1 = 0;
       loadProgress2=0;
       stageCreated=false;
       stageDone=false;
       loadedStage=false;
       loadedAnim3=false;
       state=STATE_LOAD_ANIM_2;  
   }
   /**
    * Drops latched, held and repeat bits so that keys down when the game was hidden do not count
    * as held later. pressedKeys is left for the next updateKeyState to recompute.
    */
   public static final void clearKeyState() {
       keyState = 0;
       prevKeyState=0;
       repeatKeys=0;
       pendingPress=0;
       pendingRelease=0;
   }
   
   /**
    * White fill run before each state's drawing, so a state that draws nothing, such as
    * STATE_PAY_SENDING, shows a blank screen.
    */
   public void paintBackground(Graphics g) {
      g.setColor(0XFFFFFF);
      g.fillRect(0, 0, screenWidth, screenHeight);
   }
   Command saveCommand,backCommand;
   TextBox nameBox;

   /**
    * Runs on the UI thread for the name-entry box. Back discards the box and shows the canvas.
    * Save copies the typed name and refuses an empty one with an alert; otherwise it inserts the
    * score into the ranking, saves, and returns to the canvas.
    */
   public void commandAction(Command c, Displayable d) {
       if (c == backCommand ) {
           nameBox.removeCommand(backCommand);
           nameBox.removeCommand(saveCommand);
           nameBox = null;
           display.setCurrent(this);
       }
       if (c==saveCommand) {
           // getChars copies at most six characters into playerName, because the box was created
           // with a maximum size of 6. len is the number copied.
           int len=nameBox.getChars(playerName);
           if (nameBox.getString().length()==0) {
               Alert alert=new Alert("提醒", "姓名不能为空，请输入姓名", null, AlertType.ERROR);   
               alert.setTimeout(Alert.FOREVER);
               // An alert shown through setCurrent returns to the name box when dismissed, so the
               // player can type again.
               display.setCurrent(alert);
               return ;
           }
           // Stores stage-1 as the score and stage as the continue level in index 35.
           saveScore(playerName,len,levelScreen.stage-1,levelScreen.stage);
           // A save failure is only printed; the ranking change still stays in saveBuffer in
           // memory.
           try{ Utils.saveData(saveBuffer);}catch(Exception ex){ System.out.println(ex);}
           nameBox.removeCommand(backCommand);
           nameBox.removeCommand(saveCommand);
           // Clearing nameBox lets showNameInput build a fresh box next time, since it does
           // nothing while one exists.
           nameBox = null;
           display.setCurrent(this);
       } 
   }
   
   /**
    * Loads /Image/<choice>.png. Any failure is printed and yields null.
    */
   public static Image loadImage(String choice){
       Image  choiceImage = null;
        try{
        choiceImage =Image.createImage(new StringBuffer("/Image/").append(choice).append(".png").toString());
        } 
       catch(Exception e){ e.printStackTrace(); }
        return choiceImage;
   }
   
   /**
    * Draws the back label from the lower band of exitImage, at source offset 0,14 and 25 by 13
    * pixels. It goes in the bottom-left corner, over the left soft key that updateState treats as
    * back or cancel.
    */
   public void drawBackButton(){ 
         Utils.drawRotated(backBuffer, exitImage, 0, screenHeight-13, 0, 14, 25,13, 0);
   }

   /**
    * Draws the upper band of exitImage, at source offset 0,0, in the bottom-right corner over the
    * right soft key.
    */
   public void drawExitButton(){
         Utils.drawRotated(backBuffer, exitImage, screenWidth-25, screenHeight-13, 0, 0, 25,13, 0);
   }

   /**
    * serviceRepaints blocks until the pending paint has finished, so the next renderFrame cannot
    * draw into the back buffer while paint is still copying it.
    */
   protected final void flushFrame() {
      repaint();
      serviceRepaints();
   }
   
   /**
    * Drops the help and menu images and asks for a collection, so the next screen can reuse the
    * heap. The loaders below reload only images that are null.
    */
   public void releaseMenuImages() {
      exitImage    = null;
      arrowImage=null;
      backImage=null;
      help1Image=null;
      help2Image=null;
      help3Image=null;
      menuImage=null;
      System.gc();
   } 
   /**
    * Run once the logo timer ends; the splash and logo images are not drawn again.
    */
   private void releaseLogoImages() {
      splashImage=null;
      logoImage=null;
      System.gc();
   } 
   /**
    * Frees the sound screen's images when that screen is cancelled.
    */
   public void releaseHelpImages(){
      arrowImage=null;
      exitImage=null;
      backImage=null;
      soundOnImage=null;
      soundOffImage=null;
      System.gc();
   }

    /**
     * Called once after the frame loop ends, before the app exits.
     */
    final void collectGarbage() {
        System.gc();
     }

    public static final int getKeyState() { return keyState; }
    
    /**
     * Score of each of the five ranking rows, filled by loadScores.
     */
    int rankScore[]=new int[5];

    /**
     * Record r spans indices 7r to 7r+6 with its score last. i%7==6 therefore finds the scores and
     * i/7 gives the row; for i = 13 that is row 1. Slots 35 and 36 never match, and zero scores
     * are skipped, leaving the old value.
     */
    void loadScores(int arr[]){
        for (int i=0;i<arr.length;i++)
            if (i%7==6 && arr[i]!=0)
                rankScore[i/7] = arr[i];
    }
    /**
     * Name of each ranking row. A row stays null until a record whose last name slot holds a
     * character is loaded, and renderFrame skips null rows.
     */
    String rankName[]=new String[5];

    /**
     * Rebuilds names from the first six ints of each record. saveScore stores them right-aligned
     * behind zeros, so zeros are skipped and k counts real characters. A string is made when the
     * sixth slot is reached and holds a character. For example, 0,0,0,0,'a','b' gives k = 2 and
     * the string ab.
     */
    void loadNames(int arr[]) {
        char temp[]=new char[6];
        int k=0;
        for (int i=0;i<arr.length;i++)
            if (i%7<6) {
                if (i%7==0) k=0;
                if (arr[i]!=0){
                    // Keeps only the low 16 bits, one char per int, as saveScore writes them.
                    temp[k]=(char)(arr[i]&0xffff);
                    k++;
                    if (i%7==5) 
                        rankName[i/7]=new String(temp,0,k);
                }
                    }
    }

     /**
      * Pauses the loop and forgets all key state together.
      */
     protected final void hideGame() {
      pauseGame();
      clearKeyState();
   }
     /**
      * Load errors are ignored, leaving the images null.
      */
     private void loadSplashImages() {
     try {
         splashImage = Image.createImage("/Image/sp.png");
         logoImage = Image.createImage("/Image/logo1.png");
     }
     catch (Exception e) {
     }
   }
   
   /**
    * Shows a name box limited to 6 characters, with save and back commands. While a box already
    * exists, calls do nothing.
    */
   void showNameInput() {
       if (nameBox == null) {
            nameBox = new TextBox("请输入姓名:", null, 6, TextField.ANY);
            saveCommand = new Command("保存", Command.OK, 1);
            backCommand = new Command("返回", Command.EXIT, 2);
            nameBox.addCommand(saveCommand);
            nameBox.addCommand(backCommand);
            nameBox.setCommandListener(this);
            display.setCurrent(nameBox);
        }
   }
   
   /**
    * Buffer for the typed name; its six slots match the name length stored per ranking record.
    */
   char playerName[]=new char[6];
   /**
    * Persisted data. Indices 0 to 34 hold five 7-int ranking records, best first, each made of six
    * name chars followed by a score. Index 35 holds the continue level and index 36 the sound
    * choice.
    */
   int saveBuffer[]=new int[37];
   /**
    * Inserts score into the descending ranking and stores highest as the continue level. The loop
    * visits score slots 6, 13, 20, 27 and 34 and takes the first one the new score strictly
    * exceeds. Ties keep the older record above, and a score that beats none is not stored.
    */
   public void saveScore(char name[],int nameLen,int score,int highest) {
       int i,j;
       for (i=0;i<35;i++) 
           if (i%7==6 && score>saveBuffer[i]) {
               // Copies from the highest index downward, so no record is overwritten before it is
               // moved. Index 27 lands at 34, pushing the old fifth record out.
               for (j=27;j>=i-6;j--)
                   saveBuffer[j+7]=saveBuffer[j]; //shift lower records down
               saveBuffer[i]=score;                 //save record
               // Writes the name right-aligned in the six slots, leading zeros first. With nameLen
               // 2 and i = 13, slots 7 to 10 get 0, and slots 11 and 12 get name[0] and name[1].
               for (j=i-6;j<i;j++) {
                   if (j-(i-6)<6-nameLen) {
                       saveBuffer[j]=0;
                   }
                   else
                       saveBuffer[j]=name[j-(i-6)-(6-nameLen)];
               }
               // Stops after one insertion; otherwise the displaced lower score in the next slot
               // would also be beaten and the record written again.
               break;
           }
           // Outside the loop despite its indentation, so the continue level is set even when the
           // score made no record.
           saveBuffer[35]=highest;
   }
             /**
              * Handles input for the current state
        */
         void updateState() {
        // Must run first, because every isPressed and isHeld call below reads the sets it builds
        // for this frame.
        updateKeyState();
        switch (state) {
        case STATE_LOGO:
            // Any key skips ahead. Before frame 30 it jumps to 30, past the splash to the logo.
            // From 30 on it jumps to 60, which updateLogic turns into the main menu later in the
            // same frame.
            if (isPressed(KEY_ANY)){
                if (frameCounter<30)  frameCounter=30;
                else if (frameCounter<60)  frameCounter=60;
            }
            break;
        case STATE_HELP_CTRL_1 :
            // Moves between the two story pages, clamped at the ends rather than wrapped.
            if (isPressed(KEY_UP_MASK)) {
               helpIndex1--;
               if(helpIndex1 <0)
               helpIndex1=0;
            }
            if (isPressed(KEY_DOWN_MASK)) {
               helpIndex1++;
               if(helpIndex1 >1)
               helpIndex1=1;
            }
            // The help menu draws the three help images, which were freed on entering this page,
            // so they are reloaded before going back.
            if(isPressed(KEY_SOFT_LEFT_MASK) ) {
                if(help1Image == null)
                help1Image=loadImage("help1");
                if(help2Image == null)
                help2Image=loadImage("help2");
                if(help3Image == null)
                help3Image=loadImage("help3");
                state = STATE_HELP_MENU; 
            }
            break;
        case STATE_HELP_CTRL_2 :
            if (isPressed(KEY_UP_MASK)) {
                helpIndex2--;
                arrowDown=false;
              if(helpIndex2 <0)
              helpIndex2=0;
             
            }
            // Eight pages, indices 0 to 7.
            if (isPressed(KEY_DOWN_MASK)) {
               helpIndex2++;
               arrowDown=true;
               if(helpIndex2 >7)
               helpIndex2=7;
            }
            if(isPressed(KEY_SOFT_LEFT_MASK) ) {
               if(help1Image == null)
            help1Image=loadImage("help1");
            if(help2Image == null)
            help2Image=loadImage("help2");
            if(help3Image == null)
            help3Image=loadImage("help3");
                state = STATE_HELP_MENU; 
            }
            break;
        case STATE_HELP_CTRL_3 :
            if (isPressed(KEY_UP_MASK)) {
                helpPage3--;
              if(helpPage3 <0)
              helpPage3=0;
            }
            if (isPressed(KEY_DOWN_MASK)) {
               helpPage3++;
               if(helpPage3 >1)
               helpPage3=1;
            }
            if(isPressed(KEY_SOFT_LEFT_MASK) ) {
                if(help1Image == null)
            help1Image=loadImage("help1");
            if(help2Image == null)
            help2Image=loadImage("help2");
            if(help3Image == null)
             help3Image=loadImage("help3");
             state = STATE_HELP_MENU; 
            }
            break;
         case STATE_EXIT_CONFIRM:
            // The right soft key confirms exit. Clearing running ends run's loop after this frame,
            // and run then exits the app.
            if(isPressed(KEY_SOFT_RIGHT_MASK))
            {
               running = false;
            }
            // The left soft key returns to the menu, freeing the exit labels first.
            if(isPressed(KEY_SOFT_LEFT_MASK) ) 
            {
               exitImage =null;
               System.gc();
               state = STATE_MAIN_MENU;
            }
            break;
         case STATE_CREDITS:
            if(isPressed(KEY_SOFT_LEFT_MASK) ) 
            {
               exitImage =null;
               System.gc();
               state = STATE_MAIN_MENU;
            }
            break;
        case STATE_RANKING:
            // Leaving the ranking frees the images loaded for it.
            if(isPressed(KEY_SOFT_LEFT_MASK) ) {
               backImage=null;
               exitImage=null;
               System.gc();
               state = STATE_MAIN_MENU;
           }
             break;
         case STATE_PAY_PROMPT:
             // The left soft key agrees to pay. An alert covers the screen and a separate thread
             // runs onSmsPayResult, so waiting for the result does not stall the frame loop. The
             // loop keeps running in STATE_PAY_SENDING until that thread changes state.
             if (isPressed(KEY_SOFT_LEFT_MASK)) {
                 state=STATE_PAY_SENDING;
                 System.out.println("I key Pressed for pay");
                 payAlert = null;
                 payAlert=new Alert("发送中", "发送中，请稍候！", null, AlertType.INFO);
                 payAlert.setTimeout(Alert.FOREVER);
                 display.setCurrent(payAlert);
                
                 new Thread() {
                     public void run(){
                         onSmsPayResult();
                         
                     }
                     
                 }.start();
             }
             else if (isPressed(KEY_SOFT_RIGHT_MASK)) {
                 // Declining when the prompt came from play drops the level and reloads the menu
                 // images before the menu is shown.
                 if(preGameState ==STATE_GAME){
                    levelScreen = null;
                    System.gc();
                    menuScreen.loadImages();
                    System.out.println("I key Pressed not pay and from gaming go to menu ");
                 }
                 state=STATE_MAIN_MENU;
             }
             break;
         case STATE_SEND_FAILED_MORE:
             // The right soft key leaves for the menu. The return skips the scroll call below,
             // which would otherwise run on the renderer just set to null.
             if(isPressed(KEY_SOFT_RIGHT_MASK)) {
                 textRenderer = null;
                 if(preGameState ==STATE_GAME){
                    levelScreen = null;
                    System.gc();
                    menuScreen.loadImages();
                    System.out.println("GS_SENDFAILMORE go to menu ");
                 }
                 state = STATE_MAIN_MENU;
                 return;
             }
             // Advances the message text on each frame while the screen stays up.
             textRenderer.scroll();
            break;
         case STATE_SEND_FAILED:
             // The left soft key shows the longer message. Both failure screens share
             // textRenderer, so its scroll position carries over.
             if(isPressed(KEY_SOFT_LEFT_MASK)) {
                 state = STATE_SEND_FAILED_MORE;
                 return;
             }
             else if(isPressed(KEY_SOFT_RIGHT_MASK)) {
                 textRenderer = null;
                 if(preGameState ==STATE_GAME){
                    levelScreen = null;
                    System.gc();
                    menuScreen.loadImages();
                    System.out.println("GS_SENDFAIL go to menu ");
                 }
                  state = STATE_MAIN_MENU;
                  return;
             }
             textRenderer.scroll();
            break;
            
        case STATE_MAIN_MENU:
            // Uses isHeld, so a choice fires on the first frame the right soft key is down and
            // again on each auto-repeat while it stays held in this state.
            if (isHeld(KEY_SOFT_RIGHT_MASK))
                switch (menuScreen.selected) {
                // New game: loads level 1 through STATE_LOAD_ANIM_1.
                case 1:  
                        releaseMenuImages();
                        menuScreen.release();
                        loadingImage= loadImage("menu1");
                        loadProgress1 = 0;
                        stageCreated=false;
                        stageDone=false;
                        loadedStage=false;
                        loadedAnim3=false;
                        state=STATE_LOAD_ANIM_1; 
                    break;
                // Continue: resets the menu cursor and reads the save. Slot 35 is zeroed first, so
                // a failed or empty load leaves 0 and the choice is ignored.
                case 2:                                      
                    releaseMenuImages(); 
                    menuScreen.selected=1;
                    try{ 
                          saveBuffer[35] = 0;
                          if(Utils.loadData(saveBuffer) && saveBuffer[35]!=0) 
                          {
                          // A saved continue level of 30 or 31 restarts from level 1.
                          if (saveBuffer[35]==30 || saveBuffer[35]==31) {
                               System.out.println("userInt[35] = "+saveBuffer[35]);
                              saveBuffer[35]=1;
                          }
                          // A level beyond the unlocked limit goes to the pay prompt with
                          // preGameState 3, STATE_MAIN_MENU; otherwise the saved level loads.
                          if(saveBuffer[35] > playerData.getPassedLevel()) 
                          {
                              System.out.println("main go on check price!");
                              preGameState =3;
                              state=STATE_PAY_PROMPT;
                          }
                          else{
                              startLoadingGame();
                          }
                        }
                          else
                              return;
                    }catch(Exception e){}
                    break;
                // Help: the main menu's images give way to the help menu's.
                case 5:
                    menuScreen.release();
                    loadMenuImages();
                    state = STATE_HELP_MENU;
                    break;
                case 3:
                     // Sound: the cursor starts on the saved choice.
                     soundSelection = soundChoice ;
                     loadSoundImages();
                     state=STATE_SOUND_OPTIONS; 
                     break;
                // Ranking: reloads the save so that the rows show the latest records.
                case 4: 
                    if(backImage==null)
                        backImage=loadImage("back");
                     if(exitImage==null)
                        exitImage    = loadImage("exit");
                     try{
                         Utils.loadData(saveBuffer);
                     loadNames(saveBuffer);
                     loadScores(saveBuffer);
                     }
                     catch(Exception e){}
                    state=STATE_RANKING;
                    break;
                case 6:
                    if(exitImage==null)
                        exitImage    = loadImage("exit");
                    state=STATE_CREDITS;
                    break;
                case 7:
                        if(exitImage==null)
                        exitImage    = loadImage("exit");
                        state=STATE_EXIT_CONFIRM;
                break;
            }
            // Called on every frame in this state, after any choice above.
            menuScreen.moveSelection();
            break;
        case STATE_HELP_MENU:
                // The right soft key opens the page under the cursor. Those pages do not draw the
                // three help images, so they are freed first.
                if(isPressed(KEY_SOFT_RIGHT_MASK)) 
                    switch (menuIndex) {
                         case 0:  
                         help1Image = null;
                         help2Image = null;
                         help3Image = null;
                         System.gc();
                         state = STATE_HELP_CTRL_1; 
                          break;
                         case 1:
                         help1Image = null;
                         help2Image = null;
                         help3Image = null;
                         System.gc();
                         state = STATE_HELP_CTRL_2;
                         break;
                         case 2:
                         help1Image = null;
                         help2Image = null;
                         help3Image = null;
                         System.gc();
                         state = STATE_HELP_CTRL_3;
                         break;
                      }
                      // The left soft key returns to the main menu, freeing the help images and
                      // reloading the menu's own.
                      if(isPressed(KEY_SOFT_LEFT_MASK)) {
                      releaseMenuImages();
                         menuScreen.loadImages();
                      state = STATE_MAIN_MENU;
                      }
                     
              // The cursor wraps: up from 0 goes to 2, and down from 2 goes to 0.
              if (isPressed(KEY_UP_MASK) ) {
                       menuIndex--;
                      if(menuIndex <0)
                      menuIndex=2;
                      }
                 if (isPressed(KEY_DOWN_MASK) ) {
                     menuIndex++;
                    if (menuIndex>2)
                    menuIndex=0;
                  }
          break;      
        case STATE_GAME:
              // During play, input handling belongs to the level.
              levelScreen.updateState(); 
             break;
        case STATE_SOUND_OPTIONS:
                // Left and right toggle the cursor between 0 and 1, wrapping at both ends.
                if(isPressed (KEY_PREV_MASK)){
                     soundSelection--; 
                     if( soundSelection<0)
                     soundSelection=1;
                }
                if( isPressed (KEY_NEXT_MASK)){
                    soundSelection++;
                    if(soundSelection > 1)
                         soundSelection=0;
               }
               // The right soft key confirms the cursor as soundChoice and stores it in slot 36.
               if (isPressed (KEY_SOFT_RIGHT_MASK) ){
                 soundChoice=soundSelection;
                  switch (soundChoice) {
                    
                    case 0:
                         saveBuffer[36]=0;
                         try{   Utils.saveData(saveBuffer);}catch(Exception e){}
                         // Turning sound on reads the save back, and the music starts only if slot
                         // 36 is still 0 after the reload.
                         try{
                         Utils.loadData(saveBuffer);}catch(Exception e){}
                         if(saveBuffer[36]==0)
                         {
                         soundEnabled=true;
                         soundPlayer.stop();
                         soundPlayer.play(); 
                         }
                         state=STATE_MAIN_MENU;
                    break;
                    case 1:
                         saveBuffer[36]=1;
                         try{  Utils.saveData(saveBuffer);}catch(Exception e){} 
                         if(saveBuffer[36]==1)
                         {
                         soundEnabled=false;
                         soundPlayer.stop();
                         }
                         state=STATE_MAIN_MENU;
                    break;
                  }
               }
               // The left soft key cancels: the cursor reverts to the saved choice and the sound
               // screen's images are freed.
               if(isPressed(KEY_SOFT_LEFT_MASK)){
                    releaseHelpImages();
                    soundSelection=soundChoice;
                    state=STATE_MAIN_MENU;
                }

              break;     
           }
     }
     /**
      * Runs on the UI thread and only ORs a bit into pendingPress. It shares the canvas lock with
      * updateKeyState, so no press is lost while the game thread reads and clears the latch. Codes
      * 21 and 22, positive or negative, count as the soft keys. Number, star and pound keys are
      * matched before game actions. Any other code goes through getGameAction, and unmapped
      * actions are ignored.
      */
     public synchronized void keyPressed(int keyCode) {
      switch (keyCode) {
      case -22:
      case 22: pendingPress |= KEY_SOFT_RIGHT_MASK; break;
      case -21:
      case 21: pendingPress |= KEY_SOFT_LEFT_MASK; break;
      case Canvas.KEY_NUM0: pendingPress |= MASK_NUM0; break;
      case Canvas.KEY_NUM1: pendingPress |= MASK_NUM1; break;
      case Canvas.KEY_NUM2: pendingPress |= MASK_NUM2; break;
      case Canvas.KEY_NUM3: pendingPress |= MASK_NUM3; break;
      case Canvas.KEY_NUM4: pendingPress |= MASK_NUM4; break;
      case Canvas.KEY_NUM5: pendingPress |= MASK_NUM5; break;
      case Canvas.KEY_NUM6: pendingPress |= MASK_NUM6; break;
      case Canvas.KEY_NUM7: pendingPress |= MASK_NUM7; break;
      case Canvas.KEY_NUM8: pendingPress |= MASK_NUM8; break;
      case Canvas.KEY_NUM9: pendingPress |= MASK_NUM9; break;
      case Canvas.KEY_POUND: pendingPress |= MASK_HASH; break;
      case Canvas.KEY_STAR: pendingPress |= MASK_STAR; break;
        default:
         switch (getGameAction(keyCode)) {
         case Canvas.UP:     pendingPress |= UP; break;
         case Canvas.LEFT:   pendingPress |= LEFT; break;
         case Canvas.RIGHT: pendingPress |= RIGHT; break;
         case Canvas.DOWN:  pendingPress |= DOWN; break;
         case Canvas.FIRE:  pendingPress |= MASK_FIRE; break;
         }
         break;
      }
   }

     /**
      * True only on the frame a key went down, because pressedKeys excludes keys already down the
      * frame before. It is read without the lock, on the game thread, after updateKeyState.
      */
     public static final boolean isPressed(int actionFlags) { return (pressedKeys & actionFlags) != 0; }
     
   /**
    * Mirror of keyPressed that latches releases into pendingRelease.
    */
   public synchronized void keyReleased(int keyCode) {
      switch (keyCode) {
        case -22:
        case 22: pendingRelease |= KEY_SOFT_RIGHT_MASK; break;
        case -21:
        case 21: pendingRelease |= KEY_SOFT_LEFT_MASK; break;
        case Canvas.KEY_NUM0: pendingRelease |= MASK_NUM0; break;
        case Canvas.KEY_NUM1: pendingRelease |= MASK_NUM1; break;
        case Canvas.KEY_NUM2: pendingRelease |= MASK_NUM2; break;
        case Canvas.KEY_NUM3: pendingRelease |= MASK_NUM3; break;
        case Canvas.KEY_NUM4: pendingRelease |= MASK_NUM4; break;
        case Canvas.KEY_NUM5: pendingRelease |= MASK_NUM5; break;
        case Canvas.KEY_NUM6: pendingRelease |= MASK_NUM6; break;
        case Canvas.KEY_NUM7: pendingRelease |= MASK_NUM7; break;
        case Canvas.KEY_NUM8: pendingRelease |= MASK_NUM8; break;
        case Canvas.KEY_NUM9: pendingRelease |= MASK_NUM9; break;
        case Canvas.KEY_POUND: pendingRelease |= MASK_HASH; break;
        case Canvas.KEY_STAR: pendingRelease |= MASK_STAR; break;

        default:
         switch (getGameAction(keyCode)) {
         case Canvas.UP:    pendingRelease |= UP; break;
         case Canvas.LEFT:  pendingRelease |= LEFT; break;
         case Canvas.RIGHT: pendingRelease |= RIGHT; break;
         case Canvas.DOWN:  pendingRelease |= DOWN; break;
         case Canvas.FIRE:  pendingRelease |= MASK_FIRE; break;
         }
         break;
      }
   }

  /**
   * Reads the release latch directly. Because updateKeyState clears that latch, it reports
   * releases latched since the last updateKeyState, not a per-frame set.
   */
  public static final boolean isReleased(int actionFlags) { return (pendingRelease & actionFlags) != 0; }
  /**
   * True on the first frame of a press and on each auto-repeat frame while keys stay down.
   */
  public static final boolean isHeld(int actionFlags) { return (repeatKeys & actionFlags) != 0;}

  /**
   * Turns the latched events into this frame's key sets; called once per frame from updateState.
   */
  public final synchronized void updateKeyState() {
   keyState |= pendingPress;
   // Equals pendingRelease & ~pendingPress. Keys released without a new press this frame are
   // cleared now. A key pressed and released within one frame stays down for this frame, so the
   // tap still registers.
   keyState &= ~(pendingRelease & (pendingPress ^ pendingRelease));
   // keyState & (keyState ^ prevKeyState) equals keyState & ~prevKeyState, the keys that went down
   // this frame. Tapping 5 within one frame gives pendingPress = pendingRelease = 32, keyState =
   // 32 and pressedKeys = 32.
   pressedKeys = keyState & (keyState ^ prevKeyState);
   // Auto-repeat: while any key stays held, repeatCounter climbs by one per frame. A repeat fires
   // once it reaches repeatDelay, and the counter then drops by repeatStep. With 4 and 2, the
   // press fires on frame 0, the first repeat on frame 5, then every third frame. At 80 ms a frame
   // that is 400 ms, then 240 ms.
   if ((keyState & prevKeyState) != 0) {
        if (repeatDelay <= repeatCounter) {
         repeatCounter-=repeatStep;
         repeatKeys = keyState;
        } else {
        repeatKeys = 0;
        repeatCounter++;
        }
   }
   else {
          // No key stays down from the last frame, so the repeat count restarts and only new
          // presses are reported.
          repeatCounter = 0;
          repeatKeys = keyState & ~prevKeyState;
   }
   // Saved before the next line, so a tapped key counts as down in prevKeyState. On the next frame
   // it is gone from keyState and cannot register as held.
   prevKeyState = keyState;
   // Removes the keys tapped within this frame; in the tap example keyState returns to 0.
   keyState &= ~pendingRelease;
   // The latches are emptied so that each event is counted in one frame only.
   pendingPress = 0;
   pendingRelease = 0;
}
  /**
   * Loads only the images that are still null, so repeated calls do no work once everything is
   * loaded.
   */
  public void loadMenuImages(){
      if(exitImage==null)
      exitImage=loadImage("exit");
      if(arrowImage==null)
      arrowImage=loadImage("arrow");
      if(backImage==null)
      backImage=loadImage("back");
      if(help1Image==null)
      help1Image=loadImage("help1");
      if(help2Image==null)
      help2Image=loadImage("help2");
      if(help3Image==null)
      help3Image=loadImage("help3");
      if(menuImage==null)
      menuImage=loadImage("menu");
  }
    /**
     * Same null-only loading for the sound screen's images.
     */
    public void loadSoundImages(){
      if(arrowImage==null)
      arrowImage=loadImage("arrow");
      if(exitImage==null)
      exitImage=loadImage("exit");
      if(soundOnImage==null)
      soundOnImage=loadImage("sound1");
      if(soundOffImage==null)
      soundOffImage=loadImage("sound2");
      if(backImage==null)
      backImage=loadImage("back");
  }
   /**
    * Frames spent on the logo screen. renderFrame and the skip logic in updateState both read it.
    */
   int frameCounter;
   /**
    * Per-frame timing and transitions that do not depend on input; runs after updateState on each
    * frame.
    */
   protected void updateLogic() {
      switch (state) {
      case STATE_SPLASH:
          // Images load in a single frame, then the logo timer starts.
          loadSplashImages();
          state = STATE_LOGO;
         break;
      case STATE_LOGO:
            frameCounter++;
            // At 60 frames, about 4.8 seconds at 80 ms a frame, the menu is built and shown.
            if (frameCounter>=60) {
                releaseLogoImages();
                state = STATE_MAIN_MENU;
                menuScreen= new MenuScreen(this);
                menuScreen.loadImages();
            }
         break;
    
      
      case STATE_MAIN_MENU:
         // Called on every frame while the menu is current.
         menuScreen.onEnter();
         break;
      case STATE_GAME:
          levelScreen.updateTick();        
         break;

      }
   }
   
   /**
    * Only copies the finished back buffer; all drawing happens on the game thread in renderFrame.
    */
   public final void paint(Graphics g) {
      g.drawImage(backBufferImage, 0, 0, 0);
   }
   
   /**
    * Draws the current state into the back buffer. The loading states also advance their progress
    * here, so loading steps run once per drawn frame.
    */
   protected void renderFrame() {
      paintBackground(backBuffer);
      switch (state) {
      case STATE_LOGO:
        // Splash for frames 0 to 19, logo for frames 20 to 59.
        if (frameCounter<20)
             backBuffer.drawImage(splashImage,screenWidth/2,screenHeight/2,Graphics.HCENTER|Graphics.VCENTER);
        else if(frameCounter<60)
             backBuffer.drawImage(logoImage,screenWidth/2,screenHeight/2,Graphics.HCENTER|Graphics.VCENTER);
        break;
      case STATE_MAIN_MENU:
         menuScreen.draw();
         // The menu's exit label comes from menuScreen's own image, not from this canvas's
         // exitImage, which other screens free when returning here.
         Utils.drawRotated(backBuffer, menuScreen.exitImage,screenWidth-25, screenHeight-13, 0, 0,25,13, 0);
         break;
      case STATE_GAME_MODE:
      case STATE_GAME:
         levelScreen.render(backBuffer);
         break;
        case STATE_HELP_MENU:
        // The three help images sit 58 pixels apart, at y 34, 92 and 150.
        backBuffer.drawImage(backImage, 0, 0, 0); 
        backBuffer.drawImage(help1Image, 33, 34, 0);
        backBuffer.drawImage(help2Image,33,92,0);
        backBuffer.drawImage(help3Image,33,150,0);
        // Both arrows follow the cursor at y = 40 + 58 * menuIndex, 6 pixels below each image's
        // top; menuIndex 2 gives 156. The left arrow uses source x 0 and the right one source x 7.
        Utils.drawRotated(backBuffer, arrowImage, 13,40+(menuIndex*58),0,0,7,12,0);
        Utils.drawRotated(backBuffer, arrowImage, 155,40+(menuIndex*58),7,0,7,12,0);
        drawBackButton();
         drawExitButton();
                    break;
      case STATE_HELP_CTRL_1:
          backBuffer.drawImage(backImage, 0, 0, 0);
        backBuffer.drawImage(menuImage, screenWidth/2,screenHeight/2, Graphics.VCENTER | Graphics.HCENTER);
           switch (helpIndex1){
           case 0:
               backBuffer.setColor(0,0,255);
              backBuffer.drawString("幻境一直是一", 40, 33 , 0);
              backBuffer.drawString("个很神秘的地", 40, 49 , 0);
              backBuffer.drawString("方被广大的冒", 40, 65 , 0);
               backBuffer.drawString("险者所津津乐", 40, 81, 0);
              backBuffer.drawString("道。小狗威尼", 40, 97, 0);  
              backBuffer.drawString("在一次旅行中", 40, 113, 0);  
              backBuffer.drawString("误入其中，当", 40, 129, 0);   
              backBuffer.drawString("他想要回去的", 40, 145, 0);  
               backBuffer.drawString("时候，已经发", 40, 161, 0);   
               // The first page shows the arrow from source y 6, and the last page the one from
               // source y 0.
               Utils.drawRotated(backBuffer, arrowImage, 82, 192,0,6,14,6,0);
            break;  
           
           case 1:
               backBuffer.setColor(0,0,255);
              backBuffer.drawString("现来路已经消", 40, 33 , 0);
              backBuffer.drawString("失了，呈现在", 40, 49 , 0);
              backBuffer.drawString("他面前的是陌", 40, 65 , 0);
               backBuffer.drawString("生的草原和树", 40, 81, 0);
              backBuffer.drawString("林。那么，威", 40, 97, 0);  
              backBuffer.drawString("尼如何才能走", 40, 113, 0);  
              backBuffer.drawString("出迷宫幻境，", 40, 129, 0);  
              backBuffer.drawString("安全回去呢？", 40, 145, 0);  
               Utils.drawRotated(backBuffer, arrowImage, 82, 192,0,0,14,6,0);
            
            break; 
        }
         drawBackButton();
            break; 
         case STATE_HELP_CTRL_2:
        backBuffer.drawImage(backImage, 0, 0, 0);
        backBuffer.drawImage(menuImage, screenWidth/2,screenHeight/2, Graphics.VCENTER | Graphics.HCENTER);
            switch (helpIndex2){
           case 0:
               backBuffer.setColor(0,0,255);
              backBuffer.drawString("玩家控制威尼", 40, 33 , 0);
              backBuffer.drawString("的前进方向，", 40, 49 , 0);
              backBuffer.drawString("而地图中的小", 40, 65 , 0);
              backBuffer.drawString("房子则是过关", 40, 81 , 0);
              backBuffer.drawString("的终点，但是", 40, 97 , 0);  
              backBuffer.drawString("需要注意的是", 40, 113 , 0);  
              backBuffer.drawString("，当玩家按方", 40, 129 , 0);   
              backBuffer.drawString("向键使得威尼", 40, 145 , 0);  
              backBuffer.drawString("向一个方向行", 40, 161 , 0);    
               Utils.drawRotated(backBuffer, arrowImage, 82, 192,0,6,14,6,0);  
            break;  
           case 1:
               backBuffer.setColor(0,0,255);
              backBuffer.drawString("走的过程中，", 40, 33 , 0);
              backBuffer.drawString("并不能按其他", 40, 49 , 0);
              backBuffer.drawString("的方向键中途", 40, 65 , 0);
              backBuffer.drawString("改变威尼走的", 40, 81 , 0);
              backBuffer.drawString("方向，也只有", 40, 97 , 0);  
              backBuffer.drawString("当威尼遇到障", 40, 113 , 0);  
              backBuffer.drawString("碍物的时候，", 40, 129 , 0);  
              backBuffer.drawString("才会停下来，", 40, 145 , 0);  
               backBuffer.drawString("此时，玩家才", 40, 161 , 0);
             // Middle pages pick the arrow by the last scroll direction.
             if(arrowDown)
               Utils.drawRotated(backBuffer, arrowImage, 82, 192,0,6,14,6,0);
              else
               Utils.drawRotated(backBuffer, arrowImage, 82, 192,0,0,14,6,0);
            break;  
           case 2:
              backBuffer.setColor(0,0,255);
              backBuffer.drawString("可以再次决定", 40, 33 , 0);
              backBuffer.drawString("行走方向。在", 40, 49 , 0);
              backBuffer.drawString("地图上出现的", 40, 65 , 0);
              backBuffer.drawString("闹钟是增加时", 40, 81 , 0);  
              backBuffer.drawString("间的，但是这", 40, 97 , 0);  
              backBuffer.drawString("并不能作为玩", 40, 113 , 0);  
              backBuffer.drawString("家判断进行方", 40, 129 , 0); 
              backBuffer.drawString("向的风向标，", 40, 145 , 0);  
              backBuffer.drawString("因为有时候道", 40, 161 , 0);  
              if(arrowDown)
                Utils.drawRotated(backBuffer, arrowImage, 82, 192,0,6,14,6,0);
              else
                Utils.drawRotated(backBuffer, arrowImage, 82, 192,0,0,14,6,0);
            break;
           case 3:
               backBuffer.setColor(0,0,255);
              backBuffer.drawString("具是出现在错", 40, 33 , 0);
              backBuffer.drawString("误的路线上的", 40, 49 , 0);
              backBuffer.drawString("。玩家一共有", 40, 65 , 0);
              backBuffer.drawString("三次游戏机会", 40, 81 , 0);
              backBuffer.drawString("，当所有三次", 40, 97 , 0);
              backBuffer.drawString("游戏机会全部", 40, 113 , 0);
              backBuffer.drawString("丧失，则游戏", 40, 129, 0);
              backBuffer.drawString("结束。玩家判", 40, 145 , 0);
              backBuffer.drawString("断错误走出地", 40, 161 , 0);
            
               if(arrowDown)
               Utils.drawRotated(backBuffer, arrowImage, 82, 192,0,6,14,6,0);
              else
                Utils.drawRotated(backBuffer, arrowImage, 82, 192,0,0,14,6,0);
            break;
           case 4:
               backBuffer.setColor(0,0,255);
              backBuffer.drawString("图外或者该局", 40, 33 , 0);
              backBuffer.drawString("游戏时间为0", 40, 49 , 0);
              backBuffer.drawString("均会导致丧失", 40, 65 , 0);
              backBuffer.drawString("一次游戏机会", 40, 81 , 0);
              backBuffer.drawString("。在地图中，", 40, 97 , 0);
              backBuffer.drawString("还有其他一些", 40, 113 , 0);
              backBuffer.drawString("机关需要加以", 40, 129 , 0);
              backBuffer.drawString("说明：传送门", 40, 145 , 0);
              backBuffer.drawString("：在地图中会", 40, 161 , 0);
               if(arrowDown)
               Utils.drawRotated(backBuffer, arrowImage, 82, 192,0,6,14,6,0);
              else
               Utils.drawRotated(backBuffer, arrowImage, 82, 192,0,0,14,6,0);
            break;
           case 5:
               backBuffer.setColor(0,0,255);
              backBuffer.drawString("以一对的形式", 40, 33 , 0);
              backBuffer.drawString("出现的传送门", 40, 49 , 0);
              backBuffer.drawString("，如果威尼用", 40, 65 , 0);
              backBuffer.drawString("一个方向走出", 40, 81 , 0);
              backBuffer.drawString("传送门，那么", 40, 97 , 0);
              backBuffer.drawString("，他将以会在", 40, 113 , 0);
              backBuffer.drawString("另一个传送门", 40, 129 , 0);
              backBuffer.drawString("前出现，并以", 40, 145 , 0);
              backBuffer.drawString("和刚才相同的", 40, 161 , 0);
               if(arrowDown)
               Utils.drawRotated(backBuffer, arrowImage, 82, 192,0,6,14,6,0);
              else
                Utils.drawRotated(backBuffer, arrowImage, 82, 192,0,0,14,6,0);
            break;
           case 6:
               backBuffer.setColor(0,0,255);
              backBuffer.drawString("方向走出传送", 40, 33 , 0);
              backBuffer.drawString("门。运动转向", 40, 49 , 0);
              backBuffer.drawString("标：只有顺着", 40, 65 , 0);
              backBuffer.drawString("方向标的方向", 40, 81 , 0);
              backBuffer.drawString("走才可以通过", 40, 97 , 0);
              backBuffer.drawString("，否则就会阻", 40, 113 , 0);
              backBuffer.drawString("挡主角的前进", 40, 129 , 0);
              backBuffer.drawString("。主角经过运", 40, 145 , 0);
              backBuffer.drawString("动转向标之后", 40, 161 , 0);
               if(arrowDown)
               Utils.drawRotated(backBuffer, arrowImage, 82, 192,0,6,14,6,0);
              else
                Utils.drawRotated(backBuffer, arrowImage, 82, 192,0,0,14,6,0);
            break;
           case 7:
               backBuffer.setColor(0,0,255);
              backBuffer.drawString("，运动转向标", 40, 33 , 0);
              backBuffer.drawString("的指向会按照", 40, 49 , 0);
              backBuffer.drawString("顺时针方向", 40, 65 , 0);
              backBuffer.drawString("90度转动。", 40, 81 , 0);
               Utils.drawRotated(backBuffer, arrowImage, 82, 192,0,0,14,6,0);
            break;
            } 
         drawBackButton();
            break; 
             case STATE_HELP_CTRL_3:
        backBuffer.drawImage(backImage, 0, 0, 0);
        backBuffer.drawImage(menuImage, screenWidth/2,screenHeight/2, Graphics.VCENTER | Graphics.HCENTER);
            switch (helpPage3) {
            case 0:
                backBuffer.setColor(0,0,255);
               backBuffer.drawString("数字键2：对", 40, 33 , 0);
               backBuffer.drawString("应方向上", 40, 49 , 0);
               backBuffer.drawString("数字键4：对", 40, 65 , 0);
               backBuffer.drawString("应方向左", 40, 81 , 0);
               backBuffer.drawString("数字键6：对", 40, 97 , 0);
               backBuffer.drawString("应方向右", 40, 113 , 0);
               backBuffer.drawString("数字键8：对", 40, 129 , 0);
                backBuffer.drawString("应方向下", 40, 145 , 0);
               backBuffer.drawString("左软键：调出", 40, 161 , 0);
                  Utils.drawRotated(backBuffer, arrowImage, 82, 192,0,6,14,6,0);
            
            break;
            case 1:
            backBuffer.setColor(0,0,255);
               backBuffer.drawString("游戏菜单/返回", 40, 33, 0);
               backBuffer.drawString("右软键：确定", 40, 49, 0);       
              Utils.drawRotated(backBuffer, arrowImage, 82, 192,0,0,14,6,0);
            break;
           }
           drawBackButton();
            break;    
        case STATE_SOUND_OPTIONS:
        backBuffer.drawImage(backImage, 0, 0, 0);
        backBuffer.drawImage(soundOnImage, screenWidth/2,screenHeight/2, Graphics.VCENTER | Graphics.HCENTER);
        // Picks the 13-pixel frame of soundOffImage at x offset 13 * soundSelection, either 0 or
        // 13, so the icon follows the cursor.
        Utils.drawRotated(backBuffer, soundOffImage, 106, 95, 13*soundSelection, 0, 13, 13, 0);
        Utils.drawRotated(backBuffer, arrowImage, 93, 96, 0, 0, 7, 12, 0);
        Utils.drawRotated(backBuffer, arrowImage, 125, 96, 7, 0, 7, 12, 0);
        drawBackButton();
        drawExitButton();
            break;
        case STATE_EXIT_CONFIRM:
            backBuffer.setColor(0,0,0);
            backBuffer.fillRect(0,0,screenWidth, screenHeight);
            backBuffer.setColor(0xFFFFFF);
           // Centers seven characters; with a charWidth of 12, the text starts at (176 - 84) / 2 =
           // 46.
           backBuffer.drawString("是否退出游戏？",(screenWidth-charWidth*7)/2,screenHeight/2,0);
            drawBackButton();
            drawExitButton();
           break;
        case STATE_RANKING:     
             backBuffer.drawImage(backImage,0,0,0);
           backBuffer.drawString("排行榜",70,9,0);
           backBuffer.drawString("排名",10,25,0);
           backBuffer.drawString("姓名",45,25,0);
           backBuffer.drawString("关数",115,25,0);
            // Rows step 32 pixels from y 52. A null name hides the whole row, including its rank
            // number.
            if (rankName[0]!=null)  {
              backBuffer.drawString(rankName[0],45,52,0);   
              backBuffer.drawString(""+rankScore[0],120,52,0);
              backBuffer.drawString("1",10,52,0);
             }
           if (rankName[1]!=null)  {
              backBuffer.drawString(rankName[1],45,84,0);   
              backBuffer.drawString(""+rankScore[1],120,84,0);
              backBuffer.drawString("2",10,84,0);
           }
           if (rankName[2]!=null)  {
              backBuffer.drawString(rankName[2],45,116,0);   
              backBuffer.drawString(""+rankScore[2],120,116,0);
              backBuffer.drawString("3",10,116,0);
           }
           if (rankName[3]!=null)  {
              backBuffer.drawString(rankName[3],45,148,0);   
              backBuffer.drawString(""+rankScore[3],120,148,0);
              backBuffer.drawString("4",10,148,0);
           }
           if (rankName[4]!=null)  {
              backBuffer.drawString(rankName[4],45,180,0);   
              backBuffer.drawString(""+rankScore[4],120,180,0);
              backBuffer.drawString("5",10,180,0);
           }
             drawBackButton();
         break;
      // New-game loading. Progress climbs 2 per frame from 0, and each step fires on the first
      // frame past its threshold. The level is created at 22, loaded at 42 and its images loaded
      // at 82; play starts at 100, about 50 frames in.
      case STATE_LOAD_ANIM_1: 
            backBuffer.drawImage(loadingImage,0,0,0);
            backBuffer.setColor(0,255,0); 
            backBuffer.drawRect(37,169,101,5);
            backBuffer.setColor(255,0,0); 
            // The bar is drawn with the value from before this frame's increase.
            backBuffer.fillRect(38,170,loadProgress1,4);
             loadProgress1+=2;
              // Progress takes only even values, so the exact test at 10 is met once, and a
              // negative passed level is then set to 6.
              if(loadProgress1==10 && playerData.getPassedLevel()<0) {
              playerData.setPassedLevel(6);
          }
            if (loadProgress1>20 && !stageCreated) {
                // Created before loadLevel reads stage from it.
                levelScreen= new LevelScreen(GameCanvas.this,1);
                stageCreated = true;
                
            }
             if(loadProgress1>40 && !stageDone){
              levelScreen.loadLevel(levelScreen.stage);
              stageDone=true;  
             }
            // This step only sets its flag.
            if(loadProgress1>60 && !loadedAnim3){ 
               loadedAnim3 = true;
            }
            if(loadProgress1>80 && !loadedStage) {
               levelScreen.loadGameImages();
               loadedStage = true;
            }
             // Reaching 100 frees the loading background and enters play.
             if(loadProgress1>98) {
             loadProgress1 = 100;
                loadingImage=null;
                System.gc(); 
                state = STATE_GAME;
             }
             backBuffer.setColor(0,0,255);
            backBuffer.drawString("装载中... "+loadProgress1+"%",58,183,0);
         break;
      // Continue loading. The level is created from saveBuffer[35] at 22, its images load at 62
      // before the level data at 98, and play starts at 100.
      case STATE_LOAD_ANIM_2:
             backBuffer.drawImage(loadingImage,0,0,0);
             backBuffer.setColor(0,255,0); 
             backBuffer.drawRect(37,169,101,5);
             backBuffer.setColor(255,0,0); 
             backBuffer.fillRect(38,170,loadProgress2,4);
             loadProgress2+=2;
             if (loadProgress2>20 && !stageCreated) {
                levelScreen =new LevelScreen(GameCanvas.this,saveBuffer[35]);
                stageCreated = true;
            }
            // Checked before the image step but with a higher threshold, so it fires last of the
            // three.
            if(loadProgress2>96 && !stageDone){
              levelScreen.loadLevel(levelScreen.stage);
              stageDone=true;  
             }
            if(loadProgress2>60 && !loadedStage) {
               levelScreen.loadGameImages();
               loadedStage = true;
            }
             if(loadProgress2>98) {
             loadProgress2 = 100;
                state = STATE_GAME;
             }
             backBuffer.setColor(0,0,255);
            backBuffer.drawString("装载中... "+loadProgress2+"%",58,183,0);
         break;
  
     // Five lines are centered on a nine-character width, fontHeight + 3 apart, with the block
     // centered vertically. With fontHeight 14 the spacing is 17 and the first line sits at (204 -
     // 85) / 2 = 59. The corner labels sit over the soft keys that updateState treats as pay and
     // cancel.
     case STATE_PAY_PROMPT:
        backBuffer.setColor(0, 0 , 0Xff);
        int msg_wedith2 = charWidth * 9;
        int msg_height2 = fontHeight + 3;
        int form = (screenWidth - msg_wedith2) / 2;
        int top1 = (screenHeight - msg_height2 * 5) / 2;
        backBuffer.drawString("谢谢您喜欢本游戏，", form, top1, 0);
        backBuffer.drawString("后面的关卡更有趣，" , form,top1 + msg_height2, 0);
        backBuffer.drawString("只需支付1元，您就可" , form, top1 +  msg_height2 * 2, 0);
        backBuffer.drawString("以继续玩接下来的四" ,form, top1 + msg_height2 * 3,0);
        backBuffer.drawString("关，是否支付？", form,  top1 + msg_height2 * 4, 0);
        backBuffer.drawString("支付",0,  screenHeight-msg_height2, 0);
        backBuffer.drawString("取消",  screenWidth - charWidth * 2, screenHeight-msg_height2, 0);
        
     break;
      case STATE_SEND_FAILED_MORE:
            backBuffer.setColor(0, 0, 255);
            // The text box is placed at ((176 - 120) / 2, (204 - 100) / 2), which is (28, 52). The
            // right label matches the right soft key that leaves.
            textRenderer.drawText(backBuffer,PlayerData.message, (screenWidth -120) / 2, (screenHeight - 100) / 2);	
            backBuffer.drawString("返回",screenWidth - charWidth * 2,screenHeight - (3 + fontHeight), 0);
      break;
      case STATE_SEND_FAILED:
            backBuffer.setColor(0, 0, 255);
            textRenderer.drawText(backBuffer,"发送失败，原因可能如下:用户取消操作、并非中国移动用户、电话卡已经过期、余额不足，下面返回主菜单", (screenWidth -120) / 2, (screenHeight - 100) / 2);
            // The left label matches the left soft key that opens the longer message.
            backBuffer.drawString("更多",0,screenHeight - (3 + fontHeight), 0);
            backBuffer.drawString("返回",screenWidth - charWidth * 2,screenHeight - (3 + fontHeight), 0);
     break;
     case STATE_CREDITS:
      backBuffer.setColor(0, 0, 0);
      backBuffer.fillRect(0, 0, screenWidth, screenHeight);
      backBuffer.setColor(255,255,255);
      // Six lines fontHeight + 2 apart, block centered vertically and 2 pixels from the left edge.
      int top2 = (screenHeight - (fontHeight + 2) * 6) / 2;	
      int left2 = 2;

      backBuffer.drawString("某某游戏公司发行", left2, top2, 0);
      backBuffer.drawString("www.publisher.example", left2, top2 + 1 * (fontHeight + 2), 0);
      backBuffer.drawString("电话：010-55501234", left2, top2  + 2 * (fontHeight + 2), 0);
      backBuffer.drawString("邮箱：game@publisher.example", left2, top2  + 3 * (fontHeight + 2), 0);
      backBuffer.drawString("某某软件工作室开发", left2, top2  + 4 * (fontHeight + 2), 0);
      backBuffer.drawString("www.developer.example", left2, top2  + 5 * (fontHeight + 2), 0);
      drawBackButton();
      break;
      }
   }

   /**
    * Runs on the thread started from the pay prompt and sets state directly, concurrently with the
    * frame loop. A result of 0 from sendPay counts as success: four more levels are unlocked and
    * the game carries on from where the prompt came from. Any other result builds the message
    * renderer and shows the failure screen.
    */
   public void onSmsPayResult() {
        System.out.println("start send sms");
        int result = playerData.sendPay((byte) 14);
        if(0 == result){//发送成功
             System.out.println("SMS pay SUCCESS!");
             int passedLevel_temp = playerData.getPassedLevel();//当前通过的关数
             passedLevel_temp += 4;//加4，多开4关
             System.out.println("now I save the passedLevel = " + passedLevel_temp);
             playerData.setPassedLevel(passedLevel_temp);
             if(preGameState == STATE_MAIN_MENU){//在主菜单中接着继续游戏
                 System.out.println("iPreGameState == GS_MAINMENU SMS pay SUCCESS and Go_on to game");
                 // Loads the saved continue level, which is now within the raised limit.
                 startLoadingGame();
                state=STATE_LOAD_ANIM_2; 
             }
             else if(preGameState == STATE_GAME){//在游戏过程中不能解锁的关卡
                 System.out.println("iPreGameState == GS_GAME SMS pay SUCCESS and game to game");
                 // Returns to play in the level still held in levelScreen.
                 state= preGameState;
             }
             payAlert = null;
             // Replaces the sending alert with the canvas.
             display.setCurrent(this);
             System.out.println("go back to game");
        }else {//发送失败
             textRenderer = null;
             // Built before the state switch, because updateState scrolls it on every frame of the
             // failure screens.
             textRenderer = new TextRenderer(this, 10, 120,
             100, fontHeight , charWidth);
             state=STATE_SEND_FAILED;
             payAlert = null;
             display.setCurrent(this);
             System.out.println("sand fail and now go to GS_SENDFAIL");
        }
    }
     /**
      * Resume a game from a previous pause
      */
     protected void resumeGame() { paused = false; }
     /**
      * Pause the game
      */
     protected void pauseGame() { paused = true; }

   /**
    * Frame loop. Each pass measures the previous frame and, unless paused, runs input, logic,
    * drawing and the blit. It then sleeps for the rest of frameDelayMs.
    */
   public final void run() {
      long sleptTime;
      lastFrameMillis = System.currentTimeMillis();
      while (running) {
         nowMillis = System.currentTimeMillis();
         frameMillis = (int)(nowMillis - lastFrameMillis);
         // A negative gap or one over a second, from a clock change or a long stall, is taken as
         // one normal frame.
         if (frameMillis < 0 || frameMillis > 1000)
            frameMillis = frameDelayMs;
         lastFrameMillis = nowMillis;
         if (!paused) {
            updateState();
            updateLogic();
            renderFrame();
            flushFrame();
         }
         nowMillis = System.currentTimeMillis();
         // Despite its name, this is the time spent on this frame's work.
         sleptTime = nowMillis - lastFrameMillis;
         // An implausible reading is treated as 40 ms of work, half a frame.
         if (sleptTime < 0 || sleptTime > 1000)
            sleptTime = frameDelayMs >> 1;
         // Work of 30 ms leaves a 50 ms sleep; work of 80 ms or more skips sleeping.
         if (sleptTime < frameDelayMs)
            try
            {
                Thread.sleep(frameDelayMs-sleptTime);
            }
            catch (InterruptedException ex){}
      }
      // Reached after the exit confirmation clears running.
      collectGarbage();
      SMIDlet.exitApp();
   }

   /**
    * Called by the platform when the canvas becomes visible. The first call, at startup, is
    * skipped; later ones, such as after the name box or the pay alert, clear paused.
    */
   protected final void showNotify() {
      if (firstShow)
      firstShow = false;
      else
      resumeGame();
   }
}
