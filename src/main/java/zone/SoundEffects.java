/*
 * Wraps a single device Sound object and the device vibrator behind small methods. Each method
 * swallows all exceptions, so a failing tone or vibration never reaches the caller.
 */
package zone;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

public class SoundEffects {

    private final Sound sound = new Sound(0, 1);

    /**
     * Reinitialises the shared Sound with the given type and duration, sets it to maximum gain and
     * plays it once.
     */
    void playSound(int soundType, long duration) {
        try {
            sound.init(soundType, duration);
            sound.setGain(255);
            sound.play(1);
        } catch (Exception e) {
        }
    }

    void vibrate() {
        vibrateDevice();
    }

    void stopSound() {
        try {
            sound.stop();
        } catch (Exception e) {
        }
    }

    void vibrateDevice() {
        try {
            DeviceControl.startVibra(100, 1000);
        } catch (Exception e) {
        }
    }
}
