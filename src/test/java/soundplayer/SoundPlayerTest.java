/*
 * Tests for SoundPlayer that build silent WAV files on the fly and check loading from a file, a
 * URL and a stream, rejection of non-audio data, blocking until playback ends, stop and join, the
 * bundled sound inside a jar, and volume clamping. Each test makes its own player and temporary
 * files, so the tests share no state.
 */
package soundplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.concurrent.CountDownLatch;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

import org.junit.Test;

public class SoundPlayerTest {

    /**
     * Пишет тихий WAV (8 кГц, 16 бит, моно) заданной длины во временный файл
     */
    private static File wav(int millis) throws IOException {
        AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
        // At 8000 frames per second there are 8 frames per millisecond, so wav(100) gives 800
        // frames of 2 bytes each, or 1600 zero bytes.
        int frames = 8 * millis;
        AudioInputStream silence = new AudioInputStream(
                new ByteArrayInputStream(new byte[frames * 2]), format, frames);
        File file = File.createTempFile("clip", ".wav");
        file.deleteOnExit();
        AudioSystem.write(silence, AudioFileFormat.Type.WAVE, file);
        return file;
    }

    @Test
    public void mainReturnsOnceTheSoundHasPlayed() throws IOException {
        // Longer than the null sink's buffer: a clip that fits in it whole may end half a second
        // after it starts when the machine is busy.
        File clip = wav(3000);
        // The call is timed to check that main blocks until playback ends; a 3000 ms clip must
        // hold it for at least 2000 ms.
        long start = System.nanoTime();
        SoundPlayer.main(new String[] {clip.getPath()});
        // The nanosecond difference divided by 1_000_000 gives whole milliseconds.
        long elapsed = (System.nanoTime() - start) / 1_000_000;
        // Clip buffers up to a second ahead, so its end may come that much early.
        assertTrue("main returned after " + elapsed + " ms", elapsed >= 2000);
    }

    @Test
    public void playSoundPlaysAFileAndSkipsAMissingOne() throws IOException {
        // A playable file is expected to leave the player both released and playing; the player is
        // stopped so playback does not run past the test.
        SoundPlayer player = SoundPlayer.playSound(wav(2000).getPath());
        assertTrue(player.isReleased());
        assertTrue(player.isPlaying());
        player.stop();

        // A missing path gives back a player rather than an exception, but one that is neither
        // released nor playing.
        SoundPlayer missing = SoundPlayer.playSound("no-such-file.wav");
        assertFalse(missing.isReleased());
        assertFalse(missing.isPlaying());
    }

    @Test
    public void setDatasourceLoadsFileUrlAndStreamAndRejectsNoSound() throws IOException {
        File clip = wav(100);
        SoundPlayer player = new SoundPlayer();
        assertTrue(player.setDatasource(clip));
        assertTrue(player.setDatasource(clip.toURI().toURL()));
        assertTrue(player.setDatasource(new BufferedInputStream(new FileInputStream(clip))));
        assertTrue(player.isReleased());
        // Each load replaces the clip; the lines of the replaced clips must be freed.
        for (int i = 0; i < 100; i++) {
            assertTrue(player.setDatasource(clip));
        }

        // These bytes are not in any audio format AudioSystem can read, so the load is expected to
        // throw.
        byte[] noSound = "not a sound".getBytes();
        assertThrows(RuntimeException.class,
                () -> player.setDatasource(new ByteArrayInputStream(noSound)));
        // A failed load must leave the player unreleased, even though the earlier loads succeeded.
        assertFalse(player.isReleased());
    }

    /**
     * The clip lasts 30 s, so join can only return within the 15 s timeout if stop really ends
     * playback.
     */
    @Test(timeout = 15000)
    public void stopEndsPlaybackAndReleasesJoin() throws Exception {
        SoundPlayer player = new SoundPlayer();
        player.setDatasource(wav(30000));
        player.play();
        assertTrue(player.isPlaying());
        // The line reports STOP only once it has started writing.
        Thread.sleep(500);
        // A restart during playback: the event thread is held, so the STOP of the restart is
        // handled only after play() has returned.
        CountDownLatch gate = new CountDownLatch(1);
        // Opening this second clip fires an event on the shared event thread, and its listener
        // blocks there until the gate opens.
        Clip other = AudioSystem.getClip();
        other.addLineListener(ev -> {
            try {
                gate.await();
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        });
        other.open(AudioSystem.getAudioInputStream(wav(100)));
        player.play();
        gate.countDown();
        Thread.sleep(500);
        // The restarted playback must still be running after the delayed STOP event has been
        // handled.
        assertTrue(player.isPlaying());
        // The second clip is closed before stop, so it is no longer open when the player is
        // stopped and joined.
        other.close();
        player.stop();
        player.join();
        assertFalse(player.isPlaying());
    }

    @Test
    public void activationPlaysTheBundledSound() throws Exception {
        SoundPlayer.activation();

        // The same from a jar, where the sound is not a plain file.
        File jar = File.createTempFile("soundplayer", ".jar");
        jar.deleteOnExit();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            for (String name : new String[] {"SoundPlayer.class", "activation.wav"}) {
                out.putNextEntry(new JarEntry("soundplayer/" + name));
                // The resource names are resolved against the soundplayer package, so both files
                // come from the test's class path.
                out.write(SoundPlayer.class.getResourceAsStream(name).readAllBytes());
            }
        }
        // With the platform loader as parent, the application class path is not visible, so
        // SoundPlayer and its sound are loaded from the jar itself.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()},
                ClassLoader.getPlatformClassLoader())) {
            // activation is static, so it is invoked through reflection with a null receiver.
            loader.loadClass(SoundPlayer.class.getName()).getMethod("activation").invoke(null);
        }
    }

    @Test
    public void stopWakesEveryJoiningThread() throws Exception {
        SoundPlayer player = new SoundPlayer();
        player.setDatasource(wav(30000));
        player.play();
        Thread first = new Thread(player::join);
        Thread second = new Thread(player::join);
        first.start();
        second.start();
        // The pause gives both threads time to block in join before stop is called.
        Thread.sleep(500);
        player.stop();
        first.join(5000);
        second.join(5000);
        // Each thread gets 5 s, far less than the 30 s clip, so only stop can have ended their
        // joins.
        assertFalse(first.isAlive());
        assertFalse(second.isAlive());
    }

    @Test
    public void volumeIsClampedToZeroOne() throws IOException {
        SoundPlayer player = new SoundPlayer();
        player.setDatasource(wav(100));
        // Values in [0, 1] are kept as given, while -1 and 2 are clamped to 0 and 1.
        player.setVolume(0.5f);
        assertEquals(0.5f, player.getVolume(), 0.001f);
        player.setVolume(-1f);
        assertEquals(0f, player.getVolume(), 0.001f);
        player.setVolume(2f);
        assertEquals(1f, player.getVolume(), 0.001f);
    }
}
