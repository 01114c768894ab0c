/*
 * Singleton holding up to 12 MIDP Players in slots filled in load order. loadSound reads a .wav,
 * .amr or .mid resource fully into memory and realizes a Player from it at the set volume.
 * playClip stops the tracked clip before starting another, so currentPlayer names at most one
 * clip; playSound is the looping shortcut. Nothing plays while MenuScreen.soundOn is false, and
 * stopAll stops every slot up to the last one loaded.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer
{
    private static int defaultVolume = 50;
    private static SoundPlayer instance;
    /**
     * The constructor copies this from defaultVolume, and it is applied to each player as it is
     * loaded.
     */
    private static int volume;
    private static Player[] players;
    /**
     * This is the index of the last slot handed out, starting at -1. It grows on every loadSound
     * call, including failed ones.
     */
    private static int lastSlot;
    public static int currentPlayer;
    /**
     * Playing is refused while this is 0.
     */
    private int enabledFlag = 40;
    
    private SoundPlayer() {
        SoundPlayer.players = new Player[12];
        SoundPlayer.currentPlayer = -1;
        SoundPlayer.lastSlot = -1;
        SoundPlayer.volume = SoundPlayer.defaultVolume;
    }
    
    public static synchronized SoundPlayer getInstance() {
        if (SoundPlayer.instance == null) {
            SoundPlayer.instance = new SoundPlayer();
        }
        return SoundPlayer.instance;
    }
    
    public final void playSound(final int clip) {
        if (!MenuScreen.soundOn) {
            return;
        }
        if (this.enabledFlag == 0) {
            return;
        }
        // playSound always asks for a looping clip.
        this.playClip(clip, true);
    }
    
    /**
     * loop true loops the clip forever (loop count -1), otherwise it plays once. Any clip still
     * playing is stopped first.
     */
    public final void playClip(final int clip, final boolean loop) {
        // A lastSlot of 0 or less also blocks play. After a single loadSound, lastSlot is 0, so
        // nothing plays yet.
        if (!MenuScreen.soundOn || SoundPlayer.lastSlot <= 0) {
            return;
        }
        if (this.enabledFlag == 0) {
            return;
        }
        if (clip < 0 || clip >= 12) {
            return;
        }
        // A tracked player that has already stopped on its own is forgotten rather than stopped
        // again.
        if (SoundPlayer.currentPlayer != -1 && SoundPlayer.players[SoundPlayer.currentPlayer].getState() != Player.STARTED) {
            SoundPlayer.currentPlayer = -1;
        }
        if (SoundPlayer.currentPlayer != -1) {
            stopClip(SoundPlayer.currentPlayer);
        }
        boolean started = false;
        // Starting is tried up to five times, and each MediaException is printed before the next
        // try.
        for (int attempt = 0; !started && attempt < 5; ++attempt) {
            try {
                SoundPlayer.players[clip].setLoopCount(loop ? -1 : 1);
                SoundPlayer.players[clip].start();
                SoundPlayer.currentPlayer = clip;
                started = true;
                System.currentTimeMillis();
            }
            catch (MediaException ex) {
                ex.printStackTrace();
            }
        }
    }
    
    public final void stopAll() {
        // The bound is inclusive, because lastSlot is the index of the last slot used.
        for (int i = 0; i <= SoundPlayer.lastSlot; ++i) {
            stopClip(i);
        }
    }
    
    private static void stopClip(final int clip) {
        // Out-of-range clips are ignored.
        if (clip < 0 || clip >= 12) {
            return;
        }
        boolean stopped = false;
        // Any exception from stop also counts as stopped, so the loop body runs once.
        // currentPlayer is reset even when the clip was not the current one.
        while (!stopped) {
            try {
                SoundPlayer.players[clip].stop();
                stopped = true;
            }
            catch (Exception ex) {
                stopped = true;
            }
        }
        SoundPlayer.currentPlayer = -1;
    }
    
    public final int loadSound(final String fileName) {
        // The slot advances before any check, so a null name or failed load still uses a slot. For
        // example, loadSound(null) followed by loadSound("a.wav") puts "a.wav" in slot 1.
        ++SoundPlayer.lastSlot;
        if (fileName == null) {
            return -1;
        }
        if (SoundPlayer.lastSlot == 12) {
            return -1;
        }
        // 46 is the character '.', so "Hit.WAV" yields ".wav".
        final String extension = fileName.substring(fileName.lastIndexOf(46)).toLowerCase();
        if (extension.equals(".wav") || extension.equals(".amr") || extension.equals(".mid")) {
            byte[] data = null;
            try {
                final DataInputStream input = ResourceReader.openResource(fileName);
                final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                final byte[] buffer = new byte[100];
                for (int bytesRead = input.read(buffer); bytesRead != -1; bytesRead = input.read(buffer)) {
                    byteArrayOutputStream.write(buffer, 0, bytesRead);
                }
                input.close();
                data = byteArrayOutputStream.toByteArray();
            }
            catch (IOException ex) {}
            if (data != null) {
                return createPlayer(extension, data);
            }
            // An unreadable resource prints this message and returns -1, leaving its slot null.
            System.out.println(new StringBuffer().append("ERR: ").append(fileName).append(" not found").toString());
        }
        return -1;
    }
    
    private static int createPlayer(final String extension, final byte[] data) {
        try {
            final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
            Player player;
            if (extension.equals(".mid")) {
                player = Manager.createPlayer(byteArrayInputStream, "audio/midi");
            }
            else {
                // The MIME type is built from the extension, for example ".amr" gives "audio/amr";
                // ".wav" takes the standard "audio/x-wav".
                player = Manager.createPlayer(byteArrayInputStream, extension.equals(".wav") ? "audio/x-wav" : new StringBuffer().append("audio/").append(extension.substring(1)).toString());
            }
            // The player is realized before its VolumeControl is requested, because MMAPI controls
            // are only available once a player is realized.
            player.realize();
            final VolumeControl volumeControl;
            if ((volumeControl = (VolumeControl)player.getControl("VolumeControl")) != null) {
                volumeControl.setLevel(SoundPlayer.volume);
            }
            // The slot index stored here is the value returned, and callers later pass it to
            // playClip as the clip.
            SoundPlayer.players[SoundPlayer.lastSlot] = player;
            return SoundPlayer.lastSlot;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            // Any failure creating or realizing the player returns -1, and the slot stays empty.
            return -1;
        }
    }
}
