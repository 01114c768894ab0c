import java.io.File;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * Writes the four game tunes (Standard MIDI File type 1) into src/main/resources/x/.
 * Run from the repository root: java tools/Midi.java
 * Parts are written as "note:length" tokens, length in eighth notes, "r" for a rest, e.g. "c4:2 e4:1 r:1";
 * "x2( ... )" repeats a group.
 */
public class Midi {
    static final int EIGHTH = 48; // 96 ticks per quarter note
    static final String OUT = "src/main/resources/x/";

    public static void main(String[] args) throws Exception {
        // Menu music: calm minor-key theme over a walking bass, 110 bpm, loops.
        write("ppal.mid", 110, new String[][] {
            {"0", "81", "100", "a4:2 c5:1 e5:1 d5:2 c5:2 b4:3 g4:1 e4:4 f4:2 a4:1 c5:1 b4:2 a4:2 g#4:6 r:2"
                + " a4:2 c5:1 e5:1 a5:2 g5:2 f5:3 e5:1 d5:4 c5:2 d5:1 e5:1 b4:2 g#4:2 a4:6 r:2"},
            {"1", "33", "90", "a2:2 e3:2 a2:2 e3:2 e2:2 b2:2 e2:2 b2:2 f2:2 c3:2 f2:2 c3:2 e2:2 g#2:2 e2:2 b2:2"
                + " a2:2 e3:2 a2:2 e3:2 d2:2 a2:2 d2:2 a2:2 a2:2 e3:2 e2:2 g#2:2 a2:2 e3:2 a2:4"},
            {"9", "0", "70", "x8( c2:2 f#2:2 d2:2 f#2:2 )"},
        });
        // Race music: driving riff in E minor, 150 bpm, loops.
        write("ingame.mid", 150, new String[][] {
            {"0", "30", "95", "x2( e4:1 e4:1 g4:1 e4:1 a4:2 g4:1 e4:1 d4:1 d4:1 e4:2 r:4 )"
                + " b4:1 b4:1 a4:1 g4:1 a4:2 b4:2 d5:2 b4:1 a4:1 g4:4 e4:1 g4:1 a4:1 b4:1 e5:4 d5:2 b4:2 e4:4"},
            {"1", "38", "100", "x4( e2:1 e2:1 e3:1 e2:1 e2:1 d3:1 e2:1 g2:1 ) x2( c2:1 c2:1 c3:1 c2:1 d2:1 d2:1 d3:1 d2:1 ) e2:1 e2:1 e3:1 e2:1 b1:1 b1:1 b2:1 b1:1 e2:8"},
            {"9", "0", "80", "x16( c2:1 f#2:1 d2:1 f#2:1 )"},
        });
        // Explosion: a low crash with a noisy program and drums, about 1.5 s.
        write("explosion_1.mid", 120, new String[][] {
            {"0", "127", "127", "e2:6"},
            {"1", "118", "120", "a1:1 e1:1 c1:4"},
            {"9", "0", "127", "c2:1 c#3:1 f2:1 b1:3"},
        });
        // Splash intro: a short rising fanfare, about 4 s.
        write("sound1.mid", 132, new String[][] {
            {"0", "61", "110", "c4:1 e4:1 g4:1 c5:3 b4:1 a4:1 g4:2 e4:2 f4:1 a4:1 c5:1 f5:3 e5:1 d5:1 c5:6"},
            {"1", "48", "80", "c3:6 r:2 g2:4 f2:6 g2:2 c3:6"},
            {"9", "0", "90", "c#3:6 r:9 c#3:5 c#3:6"},
        });
    }

    /** Each part: channel, GM program (0-based), velocity, notes. */
    static void write(String name, int bpm, String[][] parts) throws Exception {
        Sequence seq = new Sequence(Sequence.PPQ, EIGHTH * 2);
        Track tempo = seq.createTrack();
        int mpq = 60000000 / bpm;
        tempo.add(new MidiEvent(new MetaMessage(0x51, new byte[] {(byte) (mpq >> 16), (byte) (mpq >> 8), (byte) mpq}, 3), 0));
        long end = 0;
        for (int p = 0; p < parts.length; p++) {
            Track t = seq.createTrack();
            int ch = Integer.parseInt(parts[p][0]);
            int vel = Integer.parseInt(parts[p][2]);
            if (ch != 9) {
                t.add(new MidiEvent(new ShortMessage(ShortMessage.PROGRAM_CHANGE, ch, Integer.parseInt(parts[p][1]), 0), 0));
            }
            long tick = 0;
            for (String tok : expand(parts[p][3]).trim().split("\\s+")) {
                String[] nl = tok.split(":");
                long len = Integer.parseInt(nl[1]) * (long) EIGHTH;
                if (!nl[0].equals("r")) {
                    int key = pitch(nl[0]);
                    t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, ch, key, vel), tick));
                    t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, ch, key, 0), tick + len - 4));
                }
                tick += len;
            }
            end = Math.max(end, tick);
        }
        // The end-of-track marks the loop length: whole bars, so looping players keep time.
        tempo.add(new MidiEvent(new MetaMessage(0x2F, new byte[0], 0), end));
        File f = new File(OUT + name);
        MidiSystem.write(seq, 1, f);
        Sequence back = MidiSystem.getSequence(f);
        System.out.println(name + ": " + f.length() + " bytes, " + back.getTracks().length + " tracks, "
            + back.getMicrosecondLength() / 1000 + " ms");
    }

    /** Expands "x2( a b )" groups (not nested). */
    static String expand(String s) {
        StringBuilder b = new StringBuilder();
        int i = 0;
        while (i < s.length()) {
            int x = s.indexOf('x', i);
            if (x < 0 || s.indexOf('(', x) < 0) {
                b.append(s.substring(i));
                break;
            }
            int open = s.indexOf('(', x), close = s.indexOf(')', open);
            b.append(s, i, x);
            int n = Integer.parseInt(s.substring(x + 1, open).trim());
            for (int k = 0; k < n; k++) {
                b.append(' ').append(s, open + 1, close).append(' ');
            }
            i = close + 1;
        }
        return b.toString();
    }

    /** "c4" is middle C (60); "f#2", "bb3" take a sharp or flat. */
    static int pitch(String n) {
        int base = new int[] {9, 11, 0, 2, 4, 5, 7}[n.charAt(0) - 'a'];
        int i = 1;
        if (n.charAt(1) == '#') {
            base++;
            i++;
        } else if (n.charAt(1) == 'b' && n.length() > 2) {
            base--;
            i++;
        }
        return base + 12 * (Integer.parseInt(n.substring(i)) + 1);
    }
}
