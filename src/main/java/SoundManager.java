import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

// Music and sound effects: postEvent queues a request, update carries it out on the game thread
public final class SoundManager implements Runnable, PlayerListener {
    // Effect ids: 0 shot, 1 explosion, 2 rescue, 3 hit
    private static final String[] effectPaths = {"/shot.wav", "/boom.wav", "/rescue.wav", "/hit.wav"};

    private static Player music;
    private static volatile boolean ready = false;
    private static boolean musicOn = false;
    private static boolean resumeMusic = false;
    // Set once a player could not be made or started: no more tries
    private static boolean musicFailed = false;
    private static boolean effectsFailed = false;

    // Requests {type << 16 | id}, a ring of 16; -1 is music dropped by stopMusic
    private static int[] queue = new int[16];
    private static int queueHead = 0;
    private static int queueCount = 0;

    public SoundManager() {
    }

    public void init() {
        new Thread(this).start();
    }

    // Prepares the music (ids 64 menus, 65 play) and tries the effects once
    public void run() {
        try {
            music = Manager.createPlayer(getClass().getResourceAsStream("/music.mid"), "audio/midi");
            music.realize();
            music.prefetch();
            music.setLoopCount(-1);
        } catch (Exception e) {
            // A music failure leaves music null; musicFailed keeps startMusic from reaching it.
            music = null;
            musicFailed = true;
        }
        try {
            // One trial player tells whether WAV effects can be made at all.
            Manager.createPlayer(getClass().getResourceAsStream(effectPaths[0]), "audio/x-wav").close();
        } catch (Exception e) {
            effectsFailed = true;
        }
        // Set even when both fail, so isBusy stops waiting.
        ready = true;
    }

    public boolean isReady() {
        return ready;
    }

    // type 0 plays music id, type 1 the sound effect id; arg is unused
    public void postEvent(byte type, int id, int arg) {
        if (queueCount < queue.length) {
            queue[(queueHead + queueCount++) % queue.length] = type << 16 | id;
        }
    }

    public void update() {
        while (queueCount > 0) {
            int request = queue[queueHead];
            queueHead = (queueHead + 1) % queue.length;
            queueCount--;
            if (request < 0) {
                continue;
            } else if (request >> 16 == 0) {
                if ((AsteroidCanvas.soundFlags & 4) != 0) {
                    startMusic();
                }
            } else if ((AsteroidCanvas.soundFlags & 2) != 0 && !effectsFailed) {
                try {
                    // A new player for each effect, closed by playerUpdate. Any failure turns
                    // effects off for good.
                    Player effect = Manager.createPlayer(getClass().getResourceAsStream(effectPaths[request & 0xffff]),
                            "audio/x-wav");
                    effect.addPlayerListener(this);
                    effect.start();
                } catch (Exception e) {
                    effectsFailed = true;
                }
            }
        }
    }

    // An effect's player is closed once it has played
    public void playerUpdate(Player player, String event, Object data) {
        if (END_OF_MEDIA.equals(event) || ERROR.equals(event)) {
            player.close();
        }
    }

    private static void startMusic() {
        if (musicOn || musicFailed) {
            return;
        }
        try {
            music.start();
            musicOn = true;
        } catch (Exception e) {
            musicFailed = true;
        }
    }

    public static void stopMusic() {
        for (int i = 0; i < queueCount; i++) {
            if (queue[(queueHead + i) % queue.length] >> 16 == 0) {
                // A music request still queued would start the music again after this stop.
                queue[(queueHead + i) % queue.length] = -1;
            }
        }
        resumeMusic = false;
        if (musicOn) {
            musicOn = false;
            try {
                music.stop();
            } catch (Exception e) {
            }
        }
    }

    // Whether the music plays; a host that cannot play it counts as busy, so nothing asks again
    public static boolean isBusy() {
        return musicOn || musicFailed || !ready;
    }

    public void pause() {
        boolean playing = musicOn;
        stopMusic();
        // Set after stopMusic, which clears it.
        resumeMusic = playing;
    }

    public static void resume() {
        if (resumeMusic) {
            resumeMusic = false;
            startMusic();
        }
    }

    public static void releaseResources() {
        stopMusic();
        if (music != null) {
            music.close();
            music = null;
        }
        // This keeps startMusic from touching the closed player.
        musicFailed = true;
    }

    public static void reset() {
        // Pending requests are dropped; the head may stay where it is.
        queueCount = 0;
        resumeMusic = false;
    }
}
