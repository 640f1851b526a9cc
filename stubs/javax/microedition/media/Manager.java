// Replaces MicroEmulator 2.0.4's javax.microedition.media.Manager, adding the camera stand-in for "capture://video".
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

/**
 * As MicroEmulator's Manager: sampled audio and MIDI from a stream, tones, and null for any
 * other content or locator.
 */
public final class Manager
{
    public static final String TONE_DEVICE_LOCATOR = "device://tone";

    private static final PCTone pcTone = new PCTone();

    /**
     * These give empty lists here, while JSR-135 names the supported content types and protocols.
     */
    public static String[] getSupportedContentTypes(String protocol)
    {
        return new String[0];
    }

    public static String[] getSupportedProtocols(String contentType)
    {
        return new String[0];
    }

    public static Player createPlayer(String locator) throws IOException, MediaException
    {
        if (locator.startsWith("capture://video"))
            return new CapturePlayer();
        // JSR-135 throws MediaException rather than returning null for a locator it cannot handle.
        return null;
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException
    {
        if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg"))
        {
            SampledAudioPlayer player = new SampledAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        if (type.equals("audio/midi"))
        {
            MidiAudioPlayer player = new MidiAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        return null;
    }

    public static synchronized void playTone(int note, int duration, int volume) throws MediaException
    {
        pcTone.play(note, duration, volume);
    }
}
