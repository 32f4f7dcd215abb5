/*
 * Passes tone and vibration requests straight to the handset game API's static calls; release and
 * reset have empty bodies.
 */
package zone;

import com.siemens.mp.game.Sound;
import com.siemens.mp.game.Vibrator;

public class FeedbackPlayer {
    private final Sound sound = new Sound();
    private final Vibrator vibrator = new Vibrator();

    void playTone(final int frequency, final long duration) {
        Sound.playTone(frequency, (int) duration);
    }

    void vibrate() {
        Vibrator.triggerVibrator(1000);
    }

    void release() {
    }

    void reset() {
    }
}
