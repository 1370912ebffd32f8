/*
 * Plays one of six MIDI resources, chosen by index, through the Siemens media API. play stores the
 * index in the static currentTrack and starts a thread. That thread's run builds a new Player only
 * when the index differs from loadedTrack; otherwise it restarts the existing one. All state is
 * static, so every instance shares one player. stop resets both indexes to -1, which forces the
 * next play to reload. An endOfMedia event clears currentTrack.
 */
package unnamed;

import com.siemens.mp.media.Manager;
import com.siemens.mp.media.Player;
import com.siemens.mp.media.PlayerListener;
import com.siemens.mp.media.control.VolumeControl;

import java.io.InputStream;

public final class MidiPlayer implements PlayerListener, Runnable {

	/**
	 * Parallel to trackNames by index. Every entry is 1, so each track plays once per start.
	 */
	private static final int[] loopCounts = {1, 1, 1, 1, 1, 1};
    private static final String[] trackNames = {"MSC01", "SND01", "SND03", "JNG02", "JNG01", "SND06"};
    private static int currentTrack;
    private static int loadedTrack;
    private static Player player;
	/**
	 * Creating this instance at class load runs the constructor, which sets both indexes to -1.
	 */
	private static PlayerListener listener = new MidiPlayer();

	public MidiPlayer() {
		currentTrack = -1;
		loadedTrack = -1;
	}

	public final void play(int trackIndex) {
        // Returns silently when sound is off or the index is outside 0 to 5.
        if (!Assets.isSoundOn() || trackIndex >= 6 || trackIndex < 0) {
			return;
        }
        try {
			currentTrack = trackIndex;
			new Thread(this).start();
        } catch (Exception e) {
			e.printStackTrace();
        }
    }

	private static void stopPlayback() {
        if (!Assets.isSoundOn()) {
			return;
        }
        try {
			currentTrack = -1;
			// Clearing loadedTrack makes the next run build a fresh player instead of restarting
			// the closed one.
			loadedTrack = -1;
			player.stop();
			player.close();
        } catch (Exception e) {
			player = null;
        }
    }


	public final void playerUpdate(Player p, String eventType, Object eventData) {
        if (eventType == "endOfMedia") {
			currentTrack = -1;
        }
    }

	public final void stop() {
		stopPlayback();
	}

	public final void run() {
        try {
			// A new player is built only when the requested track differs from the loaded one, and
			// the old one is closed. Otherwise the existing player is started again.
			if (loadedTrack != currentTrack) {
				if (player != null) {
					player.close();
				}
				// The resource name comes from the track name. For example, index 3 loads
				// "/JNG02.mid".
				InputStream stream = getClass().getResourceAsStream("/" + trackNames[currentTrack] + ".mid");
				player = Manager.createPlayer(stream, "audio/midi");
				player.prefetch();
				player.addPlayerListener(listener);
				player.setLoopCount(loopCounts[currentTrack]);
				((VolumeControl) player.getControl("VolumeControl")).setLevel(100);
				loadedTrack = currentTrack;
			}
			player.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
