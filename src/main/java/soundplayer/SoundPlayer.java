package soundplayer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.swing.JFileChooser;

public class SoundPlayer implements LineListener{

    private boolean released = false;
    private Clip clip = null;
    private FloatControl volumeController = null;
    private boolean playing = false;
    
     /**
     * Открывает файл
     * Загрузка происходит немедленно
     *
     * @param file
     * @return Успешность загрузки = isReleased()
     */
    public boolean setDatasource(File file) {
        // The clip reads the whole stream on open, so the stream opened here is closed after it.
        try (AudioInputStream input = AudioSystem.getAudioInputStream(file)) {
            return setDatasource(input);
        } catch (IOException ex) {
            this.released = false;
            throw new RuntimeException("Ошибка при считывании данных из потока", ex);
        } catch (UnsupportedAudioFileException ex) {
            this.released = false;
            throw new RuntimeException("Формат записи неподдерживается", ex);
        }
    }
    
    /**
     * Открывает ссылку
     * Загрузка происходит немедленно
     *
     * @param url
     * @return Успешность загрузки = isReleased()
     */
    public boolean setDatasource(URL url) {
        try (AudioInputStream input = AudioSystem.getAudioInputStream(url)) {
            return setDatasource(input);
        } catch (IOException ex) {
            this.released = false;
            throw new RuntimeException("Ошибка при считывании данных из потока", ex);
        } catch (UnsupportedAudioFileException ex) {
            this.released = false;
            throw new RuntimeException("Формат записи неподдерживается", ex);
        }
    }
    
    /**
     * Открывает поток
     * Загрузка происходит немедленно
     *
     * @param is
     * @return Успешность загрузки = isReleased()
     */
    public boolean setDatasource(InputStream is) {
        try {
            return setDatasource(AudioSystem.getAudioInputStream(is));
        } catch (IOException ex) {
            this.released = false;
            throw new RuntimeException("Ошибка при считывании данных из потока", ex);
        } catch (UnsupportedAudioFileException ex) {
            this.released = false;
            throw new RuntimeException("Формат записи неподдерживается", ex);
        }
    }
    
    /**
     * Открывает AudioInputStream
     * Загрузка происходит немедленно
     *
     * @param input
     * @return Успешность загрузки = isReleased()
     */
    public boolean setDatasource(AudioInputStream input) {
        try {
            // A new load replaces the clip, so the previous one is closed to free its line.
            if (clip != null) {
                clip.close();
            }
            clip = AudioSystem.getClip();
            clip.open(input);
            clip.addLineListener(this);
            // released becomes true only after the clip is open, the listener is attached and the
            // gain control is obtained.
            volumeController = (FloatControl) clip.getControl(FloatControl.Type.MASTER_GAIN);
            this.released = true;
            return true;
        } catch (IOException ex) {
            this.released = false;
            throw new RuntimeException("Ошибка при считывании данных из потока", ex);
        } catch (LineUnavailableException ex) {
            this.released = false;
            throw new RuntimeException("Устройство воспроизведения не доступно", ex);
        }
    }

    /**
     * Возвращает состояние готовности к воспроизведению
     */
    public boolean isReleased() {
        return this.released;
    }

    /**
     * Возвращает состояние воспроизведения
     */
    public boolean isPlaying(){
        return playing;
    }
    
    /**
     * Запускает воспроизведение загруженного файла
     *
     * @param breakOld Запускать воспроизведение, если в данный момент производится воспроизведение
     */
    public void play(boolean breakOld) {
        if (!isReleased()) {
            return;
        }
        // Stopping first lets a running clip be rewound and restarted from frame 0. The listener is
        // detached meanwhile, so the STOP of this stop(), delivered later, does not clear playing
        // of the restarted clip. Without breakOld, a call made during playback does nothing.
        if (breakOld) {
            clip.removeLineListener(this);
            clip.stop();
            clip.addLineListener(this);
            clip.setFramePosition(0);
            clip.start();
            playing = true;
        } else if (!isPlaying()) {
            clip.setFramePosition(0);
            clip.start();
            playing = true;
        }

    }

    /**
     * Запускает воспроизведение загруженного файла (Значение по умолчанию)
     */
    public void play() {
        play(true);
    }

    /**
     * Останавливает воспроизведение
     */
    public void stop() {
        // Only the clip is stopped here; playing is cleared later by the STOP event in update().
        if (isPlaying()) {
            clip.stop();
        }
    }
    
    public void setVolume(float x){
        // Clamps x to [0, 1] and maps it linearly onto the gain range. With a range of -80..6, x =
        // 0.5 gives -37.
        x   =   (x<0)  ?   0   :   (x>1)  ?   1   :   x;
        // Requires a successful setDatasource; until then volumeController is null.
        float min = volumeController.getMinimum();
        float max = volumeController.getMaximum();
        volumeController.setValue(((max-min)*x)+min);
    }
    
    public float getVolume(){
        float v = volumeController.getValue();
        float min = volumeController.getMinimum();
        float max = volumeController.getMaximum();
        // Inverse of setVolume: with a range of -80..6, a gain of -37 returns 0.5.
        return   (v-min)/(max-min);
    }
    
    public void join(){
        // The clip is null until setDatasource succeeds, so it cannot be used as a lock before
        // that.
        if(!isReleased())
            return;
        synchronized (clip) {
            try {
                // The loop re-checks playing after every wake, so a wake-up that arrives while
                // playback continues sends the thread back to waiting.
                while (isPlaying()) {
                    clip.wait();
                }
            } catch (InterruptedException exc) {
                throw new RuntimeException(exc);
            }
        }
    }

    /**
     * Простейший метод воспроизведения файла
     * 
     * @param adress
     */
    public static SoundPlayer playSound(String adress) {
        return playSound(new File(adress));
    }

    /**
     * Простейший метод воспроизведения файла
     *
     * @param f
     */
    public static SoundPlayer playSound(File f) {
        SoundPlayer snd = new SoundPlayer();
        // AudioSystem.getAudioInputStream(InputStream) needs mark/reset support, which the
        // buffered stream provides. If the file is missing, the error is logged, released
        // stays false and play() returns without sound.
        try (InputStream in = new BufferedInputStream(new FileInputStream(f))) {
            snd.setDatasource(in);
        } catch (IOException ex) {
            Logger.getLogger(SoundPlayer.class.getName()).log(Level.SEVERE, null, ex);
        }
        snd.play();
        return snd;
    }
    
    @Override
    public void update(LineEvent ev) {
        // Clears playing and wakes the threads blocked in join(). STOP also arrives after stop() or
        // when the clip reaches its end, so this is the only place playing becomes false. notifyAll
        // wakes every waiter; they wait on the clip that stopped, which a new load may have replaced.
        if(ev.getType()==LineEvent.Type.STOP){
            playing = false;
            synchronized (ev.getLine()) {
                ev.getLine().notifyAll();
            }
        }
    }
    
    /**
     * Играет активационный звук
     * Метод блокирующий
     */
    public static void activation(){
            try {
                URL resource = SoundPlayer.class.getResource("activation.wav");
                // The sound is read through its URL, so it also plays from inside a jar. A missing
                // sound is logged, as in playSound.
                if (resource == null)
                    throw new FileNotFoundException("activation.wav");
                SoundPlayer snd = new SoundPlayer();
                snd.setDatasource(resource);
                snd.play();
                snd.join();
            } catch (FileNotFoundException ex) {
                Logger.getLogger(SoundPlayer.class.getName()).log(Level.SEVERE, null, ex);
            }
    }
    
    public static void main(String[] args) {
        // With no arguments nothing is played; otherwise the call blocks until playback stops.
        if(args.length>0)
            playSound(args[0]).join();
    }
    
    
    
    private static String openFile(){
        JFileChooser jFileChooser = new JFileChooser();  
        // A cancelled dialog or an error returns null.
        if(JFileChooser.APPROVE_OPTION==jFileChooser.showOpenDialog(null)) { 
            return jFileChooser.getSelectedFile().getAbsolutePath();  
        }
        return null;
    }
}
