/*
 * Plays one named sound at a time from /res/sounds through the MIDP media API, with all state held
 * in static fields. queue records which sound is wanted and how many plays it gets, and refresh
 * starts it through loadAndPlay when it differs from the loaded sound, or replays the loaded one
 * when its player is gone or stopped. pause closes the player and moves the loaded name back into
 * the queue, so the next refresh after resume starts it again. Repeats are counted either by the
 * shared listener on end of media or by the player's own loop count.
 */
package app.image;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer implements Callback, PlayerListener {
    /**
     * Name of the sound last handed to loadAndPlay; null means nothing is loaded and refresh will
     * take the queued name.
     */
    private static String currentSound = null;
    private static String queuedSound = null;
    /**
     * Plays still owed: positive counts down, negative repeats without end, and zero blocks
     * refresh and loadAndPlay.
     */
    private static int loopCount = 0;
    /**
     * Kept in the range 0 to 100 by setVolume; zero blocks playback in the same way as a zero loop
     * count.
     */
    private static int volume = 50;
    public static boolean enabled = true;
    private static boolean paused = false;

    private static Player player = null;
    private static boolean useListener = true;
    /**
     * One shared instance, registered on every player that loadAndPlay creates.
     */
    private static SoundPlayer listener = new SoundPlayer();

    private static InputStream stream = null;

    public static final void queue(String soundName, int loops) {
        if (soundName == null)
            return;
        // Requesting the sound already loaded changes nothing, not even the loop count: with
        // "a.mid" loaded, queue("a.mid", 3) is ignored, while queue("b.wav", 2) queues b and
        // clears the current name so refresh sees a difference.
        if ((currentSound == null) || (!currentSound.equals(soundName))) {
            queuedSound = soundName;
            currentSound = null;
            loopCount = loops;
        }
    }

    // Starts a newly queued sound, or restarts the current one when its player is gone or has stopped.
    public static final void refresh() {
        if (!enabled)
            return;
        if (loopCount == 0 || volume == 0 || paused)
            return;
        if (queuedSound != null && !queuedSound.equals(currentSound)) {
            loadAndPlay();
            return;
        }
        // A null player always triggers a reload; a player that exists is restarted only when
        // DataReader.replayStopped is set and it is not in the STARTED state.
        if (currentSound != null && (player == null || DataReader.replayStopped && player != null && player.getState() != javax.microedition.media.Player.STARTED)) {
            loadAndPlay();
        }
    }

    public static final void pause() {
        if (paused)
            return;
        paused = true;
        if (currentSound != null) {
            queuedSound = currentSound;
        }
        currentSound = null;

        // Passing false keeps queuedSound, which now holds the paused sound.
        closePlayer(false);
    }

    public static final void resume() {
        if (!paused)
            return;
        // Only clears the flag; playback restarts on the next refresh.
        paused = false;
    }

    private static final void loadAndPlay() {
        currentSound = queuedSound;
        if (!enabled || (currentSound == null) || loopCount == 0 || volume == 0 || paused)
            return;

        closePlayer(false);

        String path = "/res/sounds/" + currentSound;
        try {
            byte[] data = app.image.DataReader.readResource(path, 0, -1);
            stream = new ByteArrayInputStream(data);

            // The content type is chosen from the file extension.
            String lowerPath = path.toLowerCase();
            // Any other extension creates no player.
            if (lowerPath.endsWith("mid") || lowerPath.endsWith("spf")) {
                player = Manager
                        .createPlayer(stream, "audio/midi");
            } else if (lowerPath.endsWith("wav")) {
                player = Manager
                        .createPlayer(stream, "audio/x-wav");
            } else if (lowerPath.endsWith("amr")) {
                player = Manager
                        .createPlayer(stream, "audio/amr");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (player == null)
            return;
        try {
            if (useListener) {
                player.addPlayerListener(listener);
            } else {
                player.setLoopCount(loopCount);
                loopCount--;
            }

            // The Player states must be passed in order, realize before prefetch, and each step is
            // skipped when the player has already reached it.
            if (player.getState() < javax.microedition.media.Player.REALIZED) {
                player.realize();
            }
            if (player.getState() < javax.microedition.media.Player.PREFETCHED) {
                player.prefetch();
            }
            // Applied after realize, because a player's controls can be looked up only from that
            // state.
            setVolume(volume);
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    public static final void stop() {
        closePlayer(true);
    }

    private static void closePlayer(boolean clearCurrentSound) {
        if (clearCurrentSound) {
            currentSound = null;
            queuedSound = null;
        }

        if (player == null || player.getState() == javax.microedition.media.Player.CLOSED)
            return;

        try {
            player.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A negative value is taken by its size and anything over 100 becomes 100, so -30 gives 30 and
     * 150 gives 100. The value is stored before the player is touched, so it is kept even when
     * there is no player and the exception is swallowed.
     */
    public static final void setVolume(int v) {
        try {
            if (v < 0) {
                v = -v;
            }
            if (v > 100) {
                v = 100;
            }
            volume = v;

            VolumeControl volCon = (VolumeControl) player
                    .getControl("VolumeControl");
            if (volCon != null) {
                volCon.setLevel(v);
            }
        } catch (Exception e) {
        }
    }

    public void playerUpdate(Player player, String event, Object eventData) {
        // With loopCount 3, each end of media lowers it: 2 and 1 restart from the start, 0 stops,
        // giving three plays in all; a negative count restarts every time.
        if (event.equals(PlayerListener.END_OF_MEDIA)) {
            try {
                if (loopCount > 0) {
                    loopCount--;
                    if (loopCount > 0) {
                        SoundPlayer.player.setMediaTime(0);
                        player.start();
                    }
                } else if (loopCount < 0) {
                    player.setMediaTime(0);
                    player.start();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (event.equals(PlayerListener.STARTED)) {
        } else if (event.equals(PlayerListener.STOPPED)) {
        }
    }

}
