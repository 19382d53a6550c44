/*
 * Abstract screen base that turns key presses, pointer presses and timer ticks into integer
 * actions. Those actions pass through dispatchKey and handleAction to the subclass's
 * processAction, and the screen repaints synchronously when that returns true. Every worker thread
 * runs this same object: startThread stores a command in threadCommand and blocks on startLock
 * until run has read it. Each thread thus becomes the timer loop (0), the sound loop (2), the game
 * runner (3) or a handleCommand call. Six timers live in parallel arrays guarded by timerLock, and
 * the timer loop reports each expiry as action -4 with the timer index in firedTimer.
 */
package app;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import Uno.GameCanvas;
import core.AppSettings;

// Base class responsible for displaying screens and responding to user input.
public abstract class GameScreen extends AppSettings implements Runnable, CommandListener {

    // Screen width.
    public int width;

    // Screen height.
    public int height;

    // Graphics object.
    public Graphics graphics;

    // State variables.
    private boolean initialized;

    public boolean dirtyFlag;

    /** Text renderer. */
    public TextRenderer textRenderer;

    // Bitmap fonts.
    public BitmapFont[] fonts;
    
    public boolean fontsLoaded;

    // Number of loading steps; the loading bar is full at this value.
    public int loadTotal;

    /** Loading steps done; a failed load sets it to loadTotal. */
    public static int loadProgress = 0;

    // Pending screen and action.
    private int pendingAction;
    private int requestedScreen;
    private int pendingScreen;

    private boolean active;

    /** Current screen.*/
    public static int currentScreen;

    // Last screen.
    public int lastScreen;

    /** Thread command (values specify specific operations). */
    private int threadCommand;

    // Game thread.
    private Thread timerThread;

    // Threads.
    private Thread soundThread;

    /**
     * Set once by stop; it ends the timer and sound loops and makes later stop calls return early.
     */
    private boolean stopped;

    // Locks.
    private Object timerLock;
    
    private Object soundLock;
    private Object startLock;
    /**
     * Raised by each startTimer call so an idle timer loop does not wait when a start was already
     * signalled; the idle branch lowers it once per pass.
     */
    private int pendingTimerTicks;
    /**
     * Set to 1 by queueSound so the sound loop skips its wait if a sound arrived while it was
     * busy; cleared after each wait.
     */
    private int pendingSounds;
    /**
     * Base time for counting elapsed milliseconds. The timer loop moves it forward by exactly the
     * span it just added to the timers, so no time is counted twice.
     */
    private long lastTickTime;
    private int[] timerElapsed;
    private int[] timerDuration;
    /**
     * -1 repeats forever. A positive count is lowered on each firing, and the timer is deactivated
     * when it reaches 0.
     */
    private int[] timerRepeats;
    private boolean[] timerActive;
    /**
     * Index of the timer that last fired, written by dispatchKey for event -4 and read by
     * handleAction.
     */
    public int firedTimer;

    /**
     * While set, the timer loop advances only timer 3.
     */
    private boolean timersPaused;

    // Screen buffer clearing indicator.
    private boolean needsClear;

    // Repainting indicator.
    private boolean repainting;

    // In background indicator.
    private static boolean inBackground;

    private int actionType;

    // Sound to play next.
    private int queuedSound;

    public int defaultState;

    /**
     * Operator values from the application descriptor; getAppProperty gives null when an attribute
     * is absent.
     */
    public static String operatorUrl;

    public static String operatorMenu;

    public static String operatorLogo;

    private static int lastKey;
    /**
     * Set by sizeChanged when the width is not 240. It blocks key input and makes paint show only
     * a rotate message.
     */
    public static boolean wrongOrientation = false;

    // Constructor.
    public GameScreen(MIDlet midlet) {

        graphics = null;

        initialized = false;

        pendingAction = -1;
        requestedScreen = -1;
        pendingScreen = -2;

        active = true;

        threadCommand = -2;
        timerThread = null;
        soundThread = null;

        stopped = false;

        timerLock = new Object();
        soundLock = new Object();
        startLock = new Object();

        pendingTimerTicks = 0;
        pendingSounds = 0;

        timersPaused = false;
        needsClear = false;
        repainting = false;

        actionType = 1;

        try{
            // Any exception while creating AppInfo is ignored so construction continues.
            new AppInfo(appName, appVersionName);
        }catch(Exception e)
        {}
        super.midlet = midlet;
        soundLock = new Object();

        // Set dimensions.
        width = getWidth();
        height = getHeight();

        lastTickTime = System.currentTimeMillis();
        // Six timers, each starting inactive with a 100 ms period and unlimited repeats.
        timerElapsed = new int[6];
        timerDuration = new int[6];
        timerRepeats = new int[6];
        timerActive = new boolean[6];

        for(int i = 0; i < 6; i++) {
            timerElapsed[i] = 0;
            timerDuration[i] = 100;
            timerRepeats[i] = -1;
            timerActive[i] = false;
        }

        timersPaused = false;
        // So the first changeScreen calls onLeaveScreen with -1.
        currentScreen = -1;
        lastScreen = -1;
        new InfoPanel();
        defaultState = 1;

        // Publishes this instance through Widget's static screen field; with several instances,
        // the last one constructed is kept.
        Widget.screen = this;

        // Get operator properties.
        try {
            operatorUrl = midlet.getAppProperty("Operator-Url");
            operatorMenu = midlet.getAppProperty("Operator-Menu");
            operatorLogo = midlet.getAppProperty("Operator-Logo");
        } catch(Exception e) {}
    }

    // Changes the screen to the specified screen.
    public final void changeScreen(int newScreen, boolean saveState) {

        // The outgoing screen is recorded before the leave event, and onLeaveScreen runs while
        // currentScreen still holds the old value.
        if(saveState)
            lastScreen = currentScreen;

        // Call leave event.
        onLeaveScreen(currentScreen);
        
        // Change the screen.
        currentScreen = newScreen;
        
        // Call enter event.
        onEnterScreen(currentScreen);
    }

    // Event called on screen enter.
    public abstract void onEnterScreen(int screen);

    // Event called on screen leave.
    public abstract void onLeaveScreen(int screen);

    // Stores a pending screen and screen action.
    public void setPending(int screen, int action) {

        // Store pending.
        pendingAction = action;
        // The screen goes into requestedScreen and the action into pendingAction.
        requestedScreen = screen;
    }

    // Event called when a command is selected.
    public void commandAction(Command command, Displayable displayable) {

    }

    // Called when a screen pointer is pressed.
    protected void pointerPressed(int x, int y) {
        
        // Convert pointer to an action.
        int key = pointerToAction(x, y);
        
        // Unlike keyPressed, this path skips the orientation and trial checks and lets exceptions
        // propagate.
        dispatchKey(key, 0);
    }

    public void keyPressed(int key) {
        if (wrongOrientation)
    		return;
        // Store last key pressed.
        lastKey = key;

        // Ignore the left/right keys on some screens.
        if((lastKey == -3 || lastKey == -4) 
        && (currentScreen == 26
        || currentScreen == 5 
        || currentScreen == 7 
        || currentScreen == 15))
            return;

        // Check if in trial mode, ignore keys.
        if(GameCanvas.isTrial) {
            // Trial mode still dispatches, but as whatever action keyToAction returns for key 0.
            lastKey = 0;
        }
        // Dispatch the key event.
        try {
        	// Any Throwable from the action handlers is discarded here.
        	dispatchKey(keyToAction(lastKey), 0);
        } catch(Throwable ex) {
        }
    }

    // Performs actions based on the key or event type.
    private void dispatchKey(int keyEvent, int eventIndex) {

        // Timer event: remember which timer fired.
        if  (keyEvent == -4) firedTimer = eventIndex;
        
        // Perform the action.
        handleAction(keyEvent);
    }

    // Performs the specified game action.
    // action is valid action to perform
    public final void handleAction(int action) {

        // Check for timer action.
        if(action == -4) {
            
            // Timer 1: collect garbage.
            if(firedTimer == 1) {
                // Timer 1 only triggers garbage collection and never reaches processAction.
                System.gc();
                return;
            } else if(firedTimer == 3) {
                // Timer 3 forces a repaint only while the screen is shown, then deactivates
                // itself, so it fires once per startTimer(3, ...). A -4 from any other timer falls
                // through to processAction.
                if(isShown()) {
                    repainting = false;
                    repaintNow(true);
                    timerActive[3] = false;
                }
                return;
            }
        
        // Always perform complete refresh on full repaint.
        } else if(action == -98) {
            
            // Wait for the screen to finish repainting.
            while(repainting) {
                
                // Check if repainting is running from another thread
                // and wait until it completes.
                try {
                    // Polls every 50 ms until another thread's repaintNow clears the flag, so the
                    // full repaint below is not dropped.
                    Thread.sleep(50L);
                } catch(InterruptedException exception) {}
            }

            // Force a full repaint.
            repaintNow(true);
            return;
        }

        // Perform the requested action.
        boolean repaint = processAction(action);
        
        if(repaint) 
            repaintNow(true);
    }

    // Event called when an action is performed.
    //
    // @return Indicates whether a repaint is needed.
    public abstract boolean processAction(int action);

    // Starts the thread with the specified command type.
    //
    // @param command Command for the type of thread to start;
    //  (0 = timers, 2 = sound, 3 = game, other values go to handleCommand)
    // @return Reference to the new thread.
    public final Thread startThread(int command) {

        // Holding startLock for the whole handoff serialises concurrent starts, so a command
        // cannot be overwritten before its thread reads it. wait releases the lock so run can
        // enter and answer.
        synchronized(startLock) {

            Thread thread = new Thread(this);
            
            // Assign the command.
            threadCommand = command;
            thread.start();
            
            // Wait for the thread to start.
            while(threadCommand != -2) {
                try {
                    // Loops because wait can return before run has reset threadCommand to -2.
                    startLock.wait();
                } catch(Exception e) {}
            }

            // Return a reference to the new thread.
            return thread;
        }
    }

    // Thread execution starts here.
    public void run() {

        int command;

        // Reads and resets the command under the same lock, then wakes the caller blocked in
        // startThread.
        synchronized(startLock) {
            command = threadCommand;
            
            // Clear the command.
            threadCommand = -2;
            startLock.notifyAll();
        }

        // Check the command.
        switch(command) {
            case -1:    // Stop thread.
                return;

            case 0:    // Start the timer loop.
                try {
                    
                    // Timer loop.
                    while(!stopped) {
                        boolean activeTimer = false;
                        boolean actionOccurred = false;
                        // Milliseconds since the previous pass, consumed by moving lastTickTime
                        // forward by the same amount.
                        long ticks = System.currentTimeMillis() - lastTickTime;
                        lastTickTime += ticks;
                        // Upper bound on the idle sleep, shortened below to the nearest due timer.
                        long shortestWait = 1000L;
                        
                        // Check timers for actions and adjust wait time if necessary.
                        for(int index = 0; index < 6; index++) {
                            // Timer 3 keeps running while timers are paused.
                            if(!timersPaused || index == 3) {
                                
                                // Check if the timer is active.
                                if(timerActive[index]) {
                                    
                                    // Active timer found.
                                    activeTimer = true;

                                    // Adjust timer elapsed time by the number of ticks.
                                    timerElapsed[index] += ticks;
                                    // The overrun is kept so the period stays on schedule. For
                                    // example, duration 400, elapsed 390 and 30 new ticks give
                                    // 420, so the timer fires and 20 carries over. A timer fires
                                    // at most once per pass, and a late one catches up because a
                                    // pass with a firing skips the sleep.
                                    if(timerElapsed[index] >= timerDuration[index]) {
                                        
                                        // Reset the timer.
                                        timerElapsed[index] -= timerDuration[index];
                                        // performing timer action 
                                        dispatchKey(-4, index);
                                        
                                        // Timer finished? Stop timer.
                                        if(timerRepeats[index] != -1) {
                                            timerRepeats[index]--;
                                            if(timerRepeats[index] == 0)
                                                timerActive[index] = false;
                                        }

                                        actionOccurred = true;
                                        
                                    } else {
                                        
                                        // Reduce the wait time to not miss the next
                                        // scheduled timer action.
                                        long nextActionTime = timerDuration[index] - timerElapsed[index];
                                        // For example, duration 400 and elapsed 100 cap the sleep
                                        // at 300 ms.
                                        if(nextActionTime < shortestWait)
                                            shortestWait = nextActionTime;
                                    }
                                }
                            }
                        }

                        // Without active timers, wait until one is started.
                        if(!activeTimer) {
                            // No timer is running, or all are paused except 3, so the loop waits
                            // until startTimer, resumeTimers or stop notifies.
                            synchronized(timerLock) {
                                
                                // If there are no events pending and the thread
                                // isn't stopped, wait for the next event.
                                if(pendingTimerTicks == 0 && !stopped)
                                    try {
                                        // Skipped when startTimer has already raised
                                        // pendingTimerTicks, so a start signalled before this wait
                                        // is not lost.
                                        timerLock.wait();
                                    } catch(InterruptedException exception) {}

                                // Reset the pending ticks.
                                pendingTimerTicks = 0;
                            }

                            // Restarts the pass. startTimer has reset lastTickTime, so the idle
                            // span is not counted.
                            continue;
                        }

                        // Check if a pause is needed.
                        if(!actionOccurred && !stopped && shortestWait > 0L)
                            try {
                                
                                // Sleep so actions execute at the
                                // correct time.
                                Thread.sleep(shortestWait);
                            } catch(Exception exception1) {}
                    }
                    
                } catch(Exception exception2) {}
                
                // Clears the reference so the next startTimer starts a fresh thread. timerThread
                // holds the timer loop, not the game runner.
                timerThread = null;
                return;

            case 2:
                while(!stopped) {
                    
                    // queuedSound -2 stops all sounds and -1 means nothing is queued. Any other
                    // value is played unless the app is hidden. The first value was set by
                    // queueSound before this thread started.
                    if(queuedSound == -2) 
                        stopSounds();
                    else if(queuedSound != -1 && !inBackground) 
                        playSound(queuedSound);

                    synchronized(soundLock) {
                        
                        // Wait for the next sound to play.
                        if(pendingSounds == 0) {
                            // Reset before waiting so each request plays only once.
                            queuedSound = -1;
                            try {
                                // Skipped when queueSound set pendingSounds while a sound was
                                // playing, so that request is still handled.
                                soundLock.wait();
                            } catch(InterruptedException interruptedexception) {}
                        }

                        pendingSounds = 0;
                    }
                }

                return;

            case 1: // Stop thread.
                return;

            case 3: // Start the game.
                
                // Shows a first frame and makes sure the timer loop exists before the blocking
                // game loop.
                repaintNow(true);
                if(timerThread == null)
                    timerThread = startThread(0);
                
                // runGame blocks until the game loop ends. A Throwable records the frame counter
                // at failure, which showNotify checks. Either way, action -5 then reaches
                // processAction.
                try {   
                    // Start the game loop.
                    runGame();
                    
                } catch(Throwable lost) {
                    // A failed load fills the loading bar.
                    loadProgress = loadTotal;
                }

                // End the game.
                dispatchKey(-5, 0);
                return;

            default:    // Perform the specific command.
                // Any command without a case runs handleCommand on this new thread, which ends
                // with it.
                handleCommand(command);
                return;
        }
    }
    
    // Performs the specified command.
    // command is index of the command to perform
    public abstract void handleCommand(int command);

    // Starts the specified timer with the given duration.
    //
    // @param timer Index of the timer to start.
    // @param duration Duration in milliseconds.
    public final void startTimer(int timer, int duration) {

        // Check if the game thread exists.
        if(timerThread == null)
            timerThread = startThread(0);

        // Restarts the timer from zero with unlimited repeats. Resetting lastTickTime also drops
        // the time since the last pass for every other timer. pendingTimerTicks plus notifyAll
        // wake an idle timer loop.
        synchronized(timerLock) {
            
            // Set the timer details.
            timerRepeats[timer] = -1;
            timerActive[timer] = true;
            timerDuration[timer] = duration;
            timerElapsed[timer] = 0;
            lastTickTime = System.currentTimeMillis();
            pendingTimerTicks++;
            timerLock.notifyAll();
        }
    }

    // Resumes timers after a pause.
    public void resumeTimers() {

        // Resetting lastTickTime keeps the paused span from counting as elapsed. notifyAll wakes a
        // loop that went idle because every active timer was paused.
        synchronized(timerLock) {

            // Set pause indicator.
            timersPaused = false;

            // Find the first pending timer.
            for(int timer = 0; timer < 6; timer++)
                if(timerActive[timer]) {
                    
                    // Reset the time to current.
                    lastTickTime = System.currentTimeMillis();
                    timerLock.notifyAll();
                    break;
                }
        }
    }

    // Pauses timer execution.
    public final void pauseTimers() {

        // Set pause indicator.
        timersPaused = true;
    }

    // Stops the specified timer.
    //
    // @param timer Timer to stop.
    public final void stopTimer(int timer) {

        // Elapsed time is left as it is; startTimer resets it on restart.
        timerActive[timer] = false;
    }

    // Plays the specified sound in a separate thread.
    //
    // @param soundId Action index to play.
    // @param screen Unused.
    public final void queueSound(int soundId, int screen) {

        // Check if sounds are disabled.
        if(!soundAvailable) 
            return;

        // Ignore invalid action index.
        if(soundId < 0) 
            return;

        try {

            // If sounds aren't active, ignore the action.
            if(soundLevel <= 0) return;

            // Fetch the audio thread if it exists.
            if (soundThread == null) {

                // The value is set before the thread starts, and the sound loop plays it before
                // its first wait.
                queuedSound = soundId;
                actionType = 1;

                // Start a new sound thread.
                soundThread = startThread(2);
            } else {

                synchronized(soundLock) {
                    
                    // Store the next action to perform.
                    queuedSound = soundId;
                    actionType = 1;

                    // There is one slot only: a request that arrives before the sound loop reads
                    // the previous one replaces it.
                    pendingSounds = 1;
                    soundLock.notifyAll();
                }

                // Yield the thread for extra safety.
                Thread.yield();
            }

        } catch(Throwable exception) {}
    }

    // Runs the game loop.
    public abstract void runGame();

    // Ends the game state, wakes the waiting threads and calls onShutdown.
    public final void stop(boolean ignoreAudioError) {
        
        // Repeated calls return here, so onShutdown runs at most once.
        if(stopped) 
            return;

        // Mark the game as stopped.
        stopped = true;

        // End threads.
        synchronized(timerLock) {
            // notify wakes a loop waiting on each lock so it sees stopped and exits. A timer loop
            // inside Thread.sleep exits once the sleep ends.
            timerLock.notify();
        }

        synchronized(soundLock) {
            soundLock.notify();
        }

        onShutdown();
    }

    // Called when the game stops.
    public abstract void onShutdown();

    // Sleeps for the specified time.
    public static void sleepMillis(int milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch(InterruptedException exception) {}
    }

    // Refreshes the screen immediately.
    //
    // @param needsClear Unused.
    public final void repaintNow(boolean needsClear) {
        
        // Check if already repainting.
        if(repainting) {
            
            // Wait before trying to repaint.
            sleepMillis(250);
            // If another thread is still repainting after 250 ms, this request is dropped rather
            // than overlapping it.
            if(repainting) return;
        }

        // Repainting from another thread.
        repainting = true;

        // Force a complete repaintNow.
        try {
            repaint();
            // serviceRepaints blocks until the pending paint has run, so repainting stays set for
            // the whole paint.
            serviceRepaints();
        } catch(Exception e) {}

        // Repaint has finished.
        repainting = false;
    }

    // Used for drawing the game screen.
    //
    // graphics is graphics object used for drawing
    public void paint(Graphics graphics) 
    { 
    	// In the wrong orientation, paint shows only a black screen with a two-line message in the
    	// current language, and drawScreen is not called.
    	if (wrongOrientation)
 		{
	       	graphics.setColor(0);
	        graphics.setClip(0,0,getWidth(),getHeight());
	        graphics.fillRect(0, 0, getWidth(), getHeight());
	        graphics.setColor(0xffffff);
            String line1 = null;
            String line2 = null;
	        switch(GameCanvas.currentLanguage) { 
			case 1:{
				line1="S\u2019il vous pla\u00eet changer de mode portrait ";
				line2=" continuer \u00e0 jouer";
				break;
			}
			case 2:{
				line1="Vi preghiamo di passare alla modalit\u00e0 ";
				line2="ritratto di continuare a giocare";
				break;
			}
			case 3: {
				line1="Bitte \u00e4ndern Sie auf Portrait-Modus";
				line2="weiter spielen";
				break;
			}
			case 4: {
				line1="Por favor, cambia a modo de retrato";
				line2="para seguir desempe\u00f1ando";
				break;
			}
			case 5: {
				line1="Por favor, mude para o modo retrato";
				line2="para continuar a jogar";
				break;
			}
			default:{
				line1="Please change to portrait mode";
				line2="to continue play";
				break;
			}
	    }
	
	        // Each line is centred using the default font's width and placed 15 pixels above or
	        // below the middle; anchor 20 is TOP | LEFT.
	        graphics.drawString(line1,
					  getWidth()/2- Font.getDefaultFont().stringWidth(line1)/2,
					  getHeight()/2-15,
					  Graphics.TOP | Graphics.LEFT);
	        graphics.drawString(line2,
					  getWidth()/2- Font.getDefaultFont().stringWidth(line2)/2,
					  getHeight()/2+15,
					  Graphics.TOP | Graphics.LEFT);
	        return;
	  	}
        try {
            // Stored so drawScreen and other members can reach the current Graphics.
            this.graphics = graphics;

            // Indicate that the screen needs to be cleared once.
            if(needsClear) {
                // needsClear is set by showNotify, so the screen is blacked out once after coming
                // back into view.
                this.graphics.setClip(0, 0, width, height);
                graphics.setColor(0, 0, 0);
                this.graphics.fillRect(0, 0, width, height);
                needsClear = false;
            }

            // Any translation drawScreen leaves is undone afterwards, so the next paint starts at
            // the origin.
            drawScreen();

            // Reset the translation.
            this.graphics.translate(-this.graphics.getTranslateX(), 
            -this.graphics.getTranslateY());
        } catch(Exception e) {}
    }

    // Used for drawing the screen.
    public abstract void drawScreen();

    // Event called after returning to the game screen.
    public void showNotify() 
    {
        // Lets the sound loop play queued sounds again.
        inBackground = false;
        // The next paint blacks out the screen, and timer 3, started below, repaints 400 ms later
        // and then stops itself.
        needsClear = true;

        // Check for loading progress.
        if (loadProgress > 0) 
        {
            // After a game loop failure the repainting flag is cleared so repaintNow cannot skip
            // this repaint.
            repainting = false;
            repaintNow(true);
        }
        // Set up timer.
        startTimer(3, 400);
    }

    // Event called after hiding the game screen.
    public void hideNotify() {

        // Makes the sound loop skip queued sounds until showNotify.
        inBackground = true;
        try {
            stopSounds();
        } catch(Throwable exception2){}
    }

    protected void sizeChanged(int w, int h) {
       // Only a width of exactly 240 counts as the right orientation. Any other width blocks input
       // and draws the rotate message, and the show and hide handlers restart or silence the
       // screen.
       if ( w == 240) {
    	  wrongOrientation = false;
          showNotify();
       } else {
          wrongOrientation = true;
          hideNotify();
       }
  	}

    // Draws the specified source image region to the graphics object at the
    // given coordinates.
    public static final void drawImage(Graphics graphics, Image image, int regionX,
    int regionY, int regionWidth, int regionHeight, int regionTransform, 
    int targetX, int targetY, int anchor) {

        // Passes every argument unchanged to AppSettings.drawImageRegion.
        AppSettings.drawImageRegion(graphics, image, regionX, regionY, regionWidth, regionHeight, regionTransform, targetX, targetY, anchor);
    }

}
