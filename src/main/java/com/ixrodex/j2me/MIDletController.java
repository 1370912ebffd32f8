/*
 * Starts the game on the first startApp: it reads the game id, channel id and server URL for
 * ServerRequest from the application properties, builds the GameView, creates the shared
 * MidiPlayer, shows the view and starts the frame loop. Later startApp calls only resume. The
 * frame loop is a chain. run draws one frame and then passes itself to display.callSerially, so
 * only the first frame runs on the new Thread. pause ends the chain by clearing threadRunning, and
 * resume starts a fresh chain. Every static helper works through the single instance saved by the
 * first startApp.
 */
package com.ixrodex.j2me;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.MidiPlayer;
import unnamed.ServerRequest;
import unnamed.GameView;

public class MIDletController extends MIDlet implements Runnable {

	/**
	 * Set only by the first startApp, so getInstance returns null before that call.
	 */
	private static MIDletController instance;
	public static Display display;
	private boolean paused = false;
	public GameView screen;
	private Thread gameThread;
	private boolean threadRunning;
	private static MidiPlayer midiPlayer;

	
	public static MIDletController getInstance()
	{
        return instance;
	}

	public void startApp() throws MIDletStateChangeException {
        if (instance == null) {
	        instance = this;
	        paused = false;
	        display = Display.getDisplay(this);
	        {
				String urlParameter;
				// All three properties must be present. If any one is missing, all three built-in
				// values are used instead.
				if (super.getAppProperty("param_1") != null && super.getAppProperty("param_2") != null && super.getAppProperty("param_3") != null) {
				
					ServerRequest.gameId = Integer.parseInt(super.getAppProperty("param_1").trim());
				    ServerRequest.channelId = Integer.parseInt(super.getAppProperty("param_2").trim());
                    urlParameter = super.getAppProperty("param_3").trim();
				}
                else
                {
                    ServerRequest.gameId = 5;
                    ServerRequest.channelId = 1;
                    urlParameter = "http://gameserver.example/Receiver.do";
                }
                ServerRequest.serverUrl = urlParameter;
            }
	        instance.screen = new GameView();
	        instance.screen.requestScene(0, 7, -1);
	        // Called only so that the shared MidiPlayer exists before the view is shown. The
	        // returned player is not used here.
	        getMidiPlayer();
	        display.setCurrent(instance.screen);
	        startGameThread();
        } else {
	        instance.resume();
        }
    }

	public void pauseApp() {
	    pause();
    }

    /**
     * The paused guard makes a repeated pause do nothing, so pauseScene and stopGameThread run
     * once per pause.
     */
    public final synchronized void pause() {
        if (!paused) {
	        paused = true;
	        instance.screen.pauseScene();
	        stopGameThread();
        }
    }

    public final synchronized void resume() {
        if (paused) {
	        paused = false;
	        instance.screen.resumeScene();
	        startGameThread();
        }
    }

    public void destroyApp(boolean unconditional) {
    }

    public final void quit() {
        destroyApp(false);
        notifyDestroyed();
    }
	private static void startGameThread() {
		instance.gameThread = new Thread(instance);
		// The flag is set before start so that the first run already sees the chain as live.
		instance.threadRunning = true;
		instance.gameThread.start();
	}

	private static void stopGameThread() {
		// The running thread is not interrupted. Its current frame finishes, and the chain stops
		// at its next liveness check.
		instance.gameThread = null;
		instance.threadRunning = false;
	}

	public void run() {
        try {
	        // Captured on every call. Frames rescheduled through callSerially keep the same
	        // gameThread, so the check below passes until pause or a new start replaces it.
	        Thread chain = instance.gameThread;
	        long startTime = System.currentTimeMillis();
	        screen.runFrame();
	        screen.renderFrame();
	        screen.flushGraphics();
	        // While paused the frame is drawn but not rescheduled, so the chain ends here.
	        if (!paused) {
		        long elapsedTime;
		        // The loop aims for about 76 ms per frame. For example, a 30 ms frame sleeps 46
		        // ms, and a frame of 76 ms or more only yields.
		        if ((elapsedTime = System.currentTimeMillis() - startTime) < 76) {
			        Thread.sleep(76 - elapsedTime);
                } else {
			        Thread.yield();
                }
				// stopGameThread clears this flag, and startGameThread replaces gameThread; either
				// ends this chain.
				if (instance.threadRunning && chain == instance.gameThread) {
					display.callSerially(this);
				} else {
					return;
				}
	        }
        } catch (Exception e) {
	        e.printStackTrace();
        }
    }

	/**
	 * Lazily created once and shared through the static field.
	 */
	public static MidiPlayer getMidiPlayer() {
        if (midiPlayer == null) {
	        midiPlayer = new MidiPlayer();
        }
        return midiPlayer;
	}
}
