import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Singleton holding up to 12 preloaded Players, with at most one tracked as the playing clip.
 */
public final class SoundPlayer
{
    private static int defaultVolume = 50;
    private static SoundPlayer instance;
    private static int volume;
    private static Player[] players;
    private static int playerCount;
    public static int currentPlayer;
    private int enabledFlag = 40;
    
    private SoundPlayer() {
        SoundPlayer.players = new Player[12];
        SoundPlayer.currentPlayer = -1;
        // Starts at -1 because loadSound increments it first, so the first clip goes into slot 0.
        SoundPlayer.playerCount = -1;
        SoundPlayer.volume = SoundPlayer.defaultVolume;
    }
    
    public static synchronized SoundPlayer getInstance() {
        if (SoundPlayer.instance == null) {
            SoundPlayer.instance = new SoundPlayer();
        }
        return SoundPlayer.instance;
    }
    
    public final void playSound(final int n) {
        if (!MenuScreen.soundOn) {
            return;
        }
        if (this.enabledFlag == 0) {
            return;
        }
        this.playClip(n, true);
    }
    
    /**
     * b true loops the clip forever (loop count -1), otherwise it plays once. Any clip still
     * playing is stopped first.
     */
    public final void playClip(final int n, final boolean b) {
        if (!MenuScreen.soundOn || SoundPlayer.playerCount <= 0) {
            return;
        }
        if (this.enabledFlag == 0) {
            return;
        }
        if (n < 0 || n >= 12) {
            return;
        }
        // 400 is Player.STARTED
        if (SoundPlayer.currentPlayer != -1 && SoundPlayer.players[SoundPlayer.currentPlayer].getState() != 400) {
            SoundPlayer.currentPlayer = -1;
        }
        final int currentPlayer = SoundPlayer.currentPlayer;
        if (currentPlayer != -1) {
            stopClip(SoundPlayer.currentPlayer);
        }
        boolean b2 = false;
        // start is retried up to 5 times if it throws MediaException.
        for (int n2 = 0; !b2 && n2 < 5; ++n2) {
            try {
                SoundPlayer.players[n].setLoopCount(b ? -1 : 1);
                SoundPlayer.players[n].start();
                SoundPlayer.currentPlayer = n;
                b2 = true;
                System.currentTimeMillis();
            }
            catch (MediaException ex) {
                ex.printStackTrace();
            }
        }
    }
    
    public final void stopAll() {
        // The bound is inclusive, because playerCount is the index of the last slot used.
        for (int i = 0; i <= SoundPlayer.playerCount; ++i) {
            stopClip(i);
        }
    }
    
    private static void stopClip(final int n) {
        if (n < 0 || n >= 12) {
            return;
        }
        boolean b = false;
        while (!b) {
            try {
                SoundPlayer.players[n].stop();
                b = true;
            }
            catch (Exception ex) {
                b = true;
            }
        }
        SoundPlayer.currentPlayer = -1;
    }
    
    public final int loadSound(final String s) {
        ++SoundPlayer.playerCount;
        if (s == null) {
            return -1;
        }
        if (SoundPlayer.playerCount == 12) {
            return -1;
        }
        // The extension is taken from the last '.' and lower-cased, so ".WAV" is accepted too.
        // Other extensions return -1.
        final String lowerCase = s.substring(s.lastIndexOf(46)).toLowerCase();
        if (lowerCase.equals(".wav") || lowerCase.equals(".amr") || lowerCase.equals(".mid")) {
            byte[] byteArray = null;
            try {
                final DataInputStream resource = ResourceReader.openResource(s);
                final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                final byte[] array = new byte[100];
                for (int n = resource.read(array); n != -1; n = resource.read(array)) {
                    byteArrayOutputStream.write(array, 0, n);
                }
                resource.close();
                byteArray = byteArrayOutputStream.toByteArray();
            }
            catch (IOException ex) {}
            if (byteArray != null) {
                return createPlayer(lowerCase, byteArray);
            }
            System.out.println(new StringBuffer().append("ERR: ").append(s).append(" not found").toString());
        }
        return -1;
    }
    
    private static int createPlayer(final String s, final byte[] array) {
        try {
            final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(array);
            Player player;
            if (s.equals(".mid")) {
                player = Manager.createPlayer(byteArrayInputStream, "audio/midi");
            }
            else {
                // The MIME type is built from the extension, for example ".amr" gives "audio/amr";
                // ".wav" takes the standard "audio/x-wav".
                player = Manager.createPlayer(byteArrayInputStream, s.equals(".wav") ? "audio/x-wav" : new StringBuffer().append("audio/").append(s.substring(1)).toString());
            }
            // The player is realized before getControl is called, since controls are only
            // available once a player is realized.
            player.realize();
            final VolumeControl volumeControl;
            if ((volumeControl = (VolumeControl)player.getControl("VolumeControl")) != null) {
                volumeControl.setLevel(SoundPlayer.volume);
            }
            SoundPlayer.players[SoundPlayer.playerCount] = player;
            return SoundPlayer.playerCount;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
    }
}
