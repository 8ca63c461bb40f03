package app.com.lightwave.connected.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Pair;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.SmartControlApplication;

import java.util.ArrayList;

/**
 * Manages sounds.
 */
public class ConnectedSoundManager {

    private static ConnectedSoundManager instance;

    private CommandSound currentSound;
    private CommandSound lastSound;

    /**
     * List of all sounds available.
     */
    public enum CommandSound {
        BUTTON_PRESSED(R.raw.button_pressed),
        START_ENGINE_ACCEPTED(R.raw.start_confirmation),
        START_ENGINE_SUCCESS(R.raw.runtime_confirmation),
        START_ENGINE_SUCCESS_REAL(R.raw.runtime_confirmation2),
        STOP_ENGINE(R.raw.stop_confirmation),
        LOCK_DOORS(R.raw.lock_confirmation),
        UNLOCK_DOORS(R.raw.unlock_confirmation),
        TRUNK_OPEN(R.raw.trunk_open_confirmation),
        ALARM_SIREN(R.raw.alarm_siren),
        ALARM_PRESTIGE(R.raw.alarm_prestige);

        public int resId;

        CommandSound(int resId) {
            this.resId = resId;
        }
    }

    /**
     * A list of all playing sounds.
     */
    private ArrayList<Pair<MediaPlayer, CommandSound>> playingSounds = new ArrayList<>();

    /**
     * Private constructor.
     */
    private ConnectedSoundManager() {
    }

    /**
     * Returns the current playing sound.
     * @return current sound.
     */
    public CommandSound getCurrentlyPlayingSound() {
        return currentSound;
    }

    /**
     * Returns the recent played sound.
     * @return recent sound played.
     */
    public CommandSound getLastPlayedSound() {
        return lastSound;
    }

    /**
     * Returns the instance of class.
     * @return instance of class.
     */
    public static ConnectedSoundManager getInstance() {
        if (instance == null) {
            instance = new ConnectedSoundManager();
        }
        return instance;
    }

    /**
     * Starts to play specified sound.
     * @param whatSound sound to be played
     */
    public void play(CommandSound whatSound) {
        CommandSound soundToPlay = whatSound;

        SharedPreferences preferences = SmartControlApplication.getContext()
                .getSharedPreferences(SmartControlApplication.getContext().getString(R.string.prefs_name), Context.MODE_PRIVATE);

        if (soundToPlay == CommandSound.START_ENGINE_SUCCESS) {
            // When the "realEngineSound" preference is set, the start success sound is swapped for
            // its alternate recording.
            if (preferences.getBoolean("realEngineSound", false)) {
                soundToPlay = CommandSound.START_ENGINE_SUCCESS_REAL;
            }
        }

        AudioManager manager = ((AudioManager) SmartControlApplication.getContext().getSystemService(Context.AUDIO_SERVICE));
        // No sound is played when the audio service is missing or no session id can be made.
        if (manager == null || manager.generateAudioSessionId() == AudioManager.ERROR) {
            return;
        }
        else {
            // create an audio attributes for the media player
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
                    .build();

            // create a new player and add it to the queue
            MediaPlayer mp = MediaPlayer.create(
                    SmartControlApplication.getContext(), soundToPlay.resId, audioAttributes, manager.generateAudioSessionId()
            );

            // The same stored volume, 0.5 by default, is applied to both channels.
            float volume = preferences.getFloat("volumeControl", 0.5F);
            mp.setVolume(volume, volume);

            final Pair<MediaPlayer, CommandSound> pair = new Pair<>(mp, soundToPlay);

            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // On completion the player is released and removed from the list, and this
                    // sound becomes the last played sound; it stops being current if it still is.
                    mp.release();
                    lastSound = pair.second;
                    if (currentSound == pair.second) {
                        currentSound = null;
                    }
                    playingSounds.remove(pair);
                }
            });

            mp.start();
            // Only the latest started sound is tracked as current, even when several are playing.
            currentSound = soundToPlay;
            playingSounds.add(pair);
        }
    }

    /**
     * Stops the sound that is being played.
     * @param whatSound sound to be stopped
     */
    public void stop(CommandSound whatSound) {
        // Only the first player found for this sound is stopped; the loop breaks right after the
        // removal so the iteration does not continue over a modified list.
        for (Pair<MediaPlayer, CommandSound> pair : playingSounds) {
            if (pair.second == whatSound) {

                pair.first.stop();
                pair.first.release();

                playingSounds.remove(pair);
                if (currentSound == whatSound) {
                    lastSound = currentSound;
                    currentSound = null;
                }

                break;
            }
        }

    }

}
