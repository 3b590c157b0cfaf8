/*
 * Stand-in for Samsung's handset class com.samsung.util.AudioClip, which no package registry
 * serves. It has only the members the game calls and plays the named resource through the MIDP
 * media API (javax.microedition.media, here MicroEmulator's).
 */
package com.samsung.util;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class AudioClip {
    private final Player player;

    /** type 3 is a MIDI file; name is a resource path such as "/title.mid". */
    public AudioClip(int type, String name) throws IOException {
        InputStream in = AudioClip.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException(name);
        }
        try {
            player = Manager.createPlayer(in, type == 3 ? "audio/midi" : "audio/x-wav");
            player.realize();
        } catch (MediaException e) {
            throw new IOException(e.getMessage());
        }
    }

    /** loops 0 repeats until stop(), otherwise the clip plays that many times. */
    public void play(int loops, int volume) throws MediaException {
        player.setLoopCount(loops == 0 ? -1 : loops);
        player.start();
    }

    public void stop() throws MediaException {
        player.stop();
    }
}
