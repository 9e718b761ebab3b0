/*
 * Plays an MP3 file on a thread of its own. play() opens the file and builds a JLayer Player whose
 * output is the inner OpenAL device, then starts a thread that runs the decode loop and clears the
 * playing flag when that loop ends or fails. The decoder hands each chunk of samples to writeImpl,
 * which fills one of sixteen OpenAL buffers and, once all are queued, waits for a played one to
 * reuse. The volatile playing flag is shared by the caller and the decode thread: close() clears
 * it so the device's wait loops give up, closes the player, and then joins the thread.
 */
package game;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.player.AudioDeviceBase;
import javazoom.jl.player.Player;

import org.lwjgl.BufferUtils;
import org.lwjgl.openal.AL10;
import org.newdawn.slick.openal.SoundStore;

// Plays one MP3 file in the background, decoded by JLayer and streamed through OpenAL like the game's sounds.
public final class MP3 {

    /**
     * Used to open the file and also in error messages and the thread's name.
     */
    private final String path;
    private Player player;
    private Thread thread;
    /**
     * Written by play and close on the caller's thread and by the decode thread when it ends; read
     * by the device's wait loops on the decode thread.
     */
    private volatile boolean playing = false;
    /**
     * Multiplied into every sample as writeImpl copies it, so a change applies to chunks written
     * after it.
     */
    private float volume = 1;

    public MP3(String path) {
        this.path = path;
    }

    // starts playing and returns at once
    public void play() {
        // Declared outside the try so the failure path can close it; on failure play returns
        // before the flag is set or a thread exists, so isPlaying stays false.
        FileInputStream file = null;
        try {
            file = new FileInputStream(path);
            player = new Player(new BufferedInputStream(file), new OpenALDevice());
        } catch (IOException | JavaLayerException e) {
            System.err.println("Can't open " + path + " - " + e.getMessage());
            try {
                if (file != null) {
                    file.close();
                }
            } catch (IOException ex) {
            }
            return;
        }
        // Set before the thread starts so isPlaying is true as soon as play returns, and so
        // writeImpl does not read false and drop chunks at once.
        playing = true;
        thread = new Thread("MP3 " + path) {
            @Override
            public void run() {
                try {
                    player.play();
                } catch (JavaLayerException e) {
                    System.err.println("Can't play " + path + " - " + e.getMessage());
                } finally {
                    // Cleared whether the file played to its end, failed to decode, or was stopped
                    // by close.
                    playing = false;
                }
            }
        };
        thread.start();
    }

    public boolean isPlaying() {
        return playing;
    }

    public void close() {
        // Cleared first so that a writeImpl waiting for a free buffer, or a flushImpl waiting for
        // playback to end, stops waiting and the thread can finish.
        playing = false;
        if (player != null) {
            player.close();
        }
        // once closed it touches OpenAL no more, which may be shut down next
        if (thread != null) {
            try {
                // Joined only if play got as far as starting a thread; if this wait is
                // interrupted, the flag is set again and close returns without waiting any longer.
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    // 1 plays the file as recorded
    public void setVolume(float volume) {
        this.volume = volume;
    }

    // queues the decoded samples on an OpenAL source
    private final class OpenALDevice extends AudioDeviceBase {

        /**
         * How many chunks can be queued on the source before the decoder must wait for one to
         * finish playing.
         */
        private static final int BUFFERS = 16;
        private int source;
        /**
         * Filled with buffer names by alGenBuffers in openImpl; used counts how many of them have
         * been handed out fresh.
         */
        private IntBuffer buffers = BufferUtils.createIntBuffer(BUFFERS);
        private int used = 0;

        @Override
        protected void openImpl() throws JavaLayerException {
            // Uses Slick's sound system so the music shares its OpenAL context. A missing device
            // becomes a JavaLayerException, so no OpenAL call is made without one.
            SoundStore.get().init();
            if (!SoundStore.get().soundWorks()) {
                throw new JavaLayerException("no OpenAL device");
            }
            source = AL10.alGenSources();
            AL10.alGenBuffers(buffers);
        }

        @Override
        protected void writeImpl(short[] samples, int offs, int len) throws JavaLayerException {
            int buffer;
            // The first sixteen chunks each take a fresh buffer. For example, the seventeenth
            // chunk loops until AL_BUFFERS_PROCESSED is at least 1 and then unqueues that played
            // buffer to refill it.
            if (used < BUFFERS) {
                buffer = buffers.get(used++);
            } else {
                // wait for a played buffer to reuse
                while (AL10.alGetSourcei(source, AL10.AL_BUFFERS_PROCESSED) == 0) {
                    if (!playing) {
                        // Once closed, the chunk is dropped so the decode loop can return.
                        return;
                    }
                    pause();
                }
                buffer = AL10.alSourceUnqueueBuffers(source);
            }
            // Each sample is scaled and clamped to the 16-bit range: at volume 2, a sample of
            // 20000 gives 40000, which is stored as 32767.
            ShortBuffer data = BufferUtils.createShortBuffer(len);
            for (int i = offs; i < offs + len; i++) {
                data.put((short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, samples[i] * volume)));
            }
            // flip sets the limit to len, so alBufferData reads only the samples just written.
            data.flip();
            int format = getDecoder().getOutputChannels() == 2 ? AL10.AL_FORMAT_STEREO16 : AL10.AL_FORMAT_MONO16;
            AL10.alBufferData(buffer, format, data, getDecoder().getOutputFrequency());
            AL10.alSourceQueueBuffers(source, buffer);
            // The source is started on the first chunk and again whenever it stopped after playing
            // out every queued buffer.
            if (AL10.alGetSourcei(source, AL10.AL_SOURCE_STATE) != AL10.AL_PLAYING) {
                AL10.alSourcePlay(source);
            }
        }

        @Override
        protected void flushImpl() {
            // Waits for the queued audio to play to its end, unless close has cleared the flag.
            while (playing && AL10.alGetSourcei(source, AL10.AL_SOURCE_STATE) == AL10.AL_PLAYING) {
                pause();
            }
        }

        @Override
        protected void closeImpl() {
            AL10.alSourceStop(source);
            AL10.alDeleteSources(source);
            AL10.alDeleteBuffers(buffers);
        }

        @Override
        public int getPosition() {
            // The playing position is not tracked.
            return 0;
        }

        /**
         * A 10 ms poll step; an interrupt is recorded again on the thread instead of being lost.
         */
        private void pause() {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
