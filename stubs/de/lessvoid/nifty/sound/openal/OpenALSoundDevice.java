// Stand-in for Nifty's OpenAL sound device (nifty-openal-soundsystem), which no registry serves.
// It plays Nifty's sounds and music through Slick2D's Sound and Music (OpenAL).
package de.lessvoid.nifty.sound.openal;

import de.lessvoid.nifty.sound.SoundSystem;
import de.lessvoid.nifty.spi.sound.SoundDevice;
import de.lessvoid.nifty.spi.sound.SoundHandle;
import de.lessvoid.nifty.tools.resourceloader.NiftyResourceLoader;

import org.newdawn.slick.Music;
import org.newdawn.slick.SlickException;
import org.newdawn.slick.Sound;

public class OpenALSoundDevice implements SoundDevice {

  public void setResourceLoader(NiftyResourceLoader resourceLoader) {
  }

  public SoundHandle loadSound(final SoundSystem soundSystem, String filename) {
    try {
      final Sound sound = new Sound(filename);
      return new SoundHandle() {
        private float volume = 1.0f;

        public void play() {
          sound.play(1.0f, volume * soundSystem.getSoundVolume());
        }

        public void stop() {
          sound.stop();
        }

        public void setVolume(float volume) {
          this.volume = volume;
        }

        public float getVolume() {
          return volume;
        }

        public boolean isPlaying() {
          return sound.playing();
        }

        // Empty, so the loaded Slick Sound is kept after Nifty disposes of the handle, although
        // SoundHandle.dispose is there to free it.
        public void dispose() {
        }
      };
    } catch (SlickException e) {
      System.err.println("Can't load sound " + filename + " - " + e.getMessage());
      return null;
    }
  }

  public SoundHandle loadMusic(final SoundSystem soundSystem, String filename) {
    try {
      final Music music = new Music(filename, true);
      return new SoundHandle() {
        public void play() {
          music.play(1.0f, soundSystem.getMusicVolume());
        }

        public void stop() {
          music.stop();
        }

        public void setVolume(float volume) {
          music.setVolume(volume);
        }

        public float getVolume() {
          return music.getVolume();
        }

        public boolean isPlaying() {
          return music.playing();
        }

        public void dispose() {
        }
      };
    } catch (SlickException e) {
      System.err.println("Can't load music " + filename + " - " + e.getMessage());
      return null;
    }
  }

  public void update(int delta) {
  }
}
