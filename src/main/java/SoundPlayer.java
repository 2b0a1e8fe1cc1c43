/*
 * Plays one sound described by an XML node's src and type attributes through the
 * javax.microedition.media API. Each play closes any earlier Player and builds a fresh one from
 * the class resource, with its own loop count and volume; stop stops and closes it, and isPlaying
 * reports whether a Player exists and is started. Without a src attribute every call does nothing.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

class SoundPlayer {
  String resourcePath;
  String mimeType;
  boolean hasSource;
  private Player player;
  private VolumeControl volumeControl;
  static MainCanvas listener;

  static void setListener(MainCanvas value) {
    listener = value;
  }

  /**
   * Without a src attribute resourcePath stays null, so startPlayback returns at once and the
   * sound is silent.
   */
  SoundPlayer(XmlNode node) throws Exception {
    player = null;
    volumeControl = null;
    if (node.hasAttribute("src")) {
      resourcePath = node.getAttribute("src");
      mimeType = node.getAttribute("type");
      hasSource = true;
      initialize();
    } else {
      resourcePath = null;
      mimeType = null;
      hasSource = false;
    }
  }

  static boolean isAvailable() {
    return true;
  }

  /**
   * volumeLevel goes to VolumeControl.setLevel, which uses the 0 to 100 scale.
   */
  void play(int volumeLevel, boolean loopForever) throws Exception {
    startPlayback(volumeLevel, loopForever);
  }

  void stop() throws Exception {
    stopPlayer();
  }

  void resume() throws Exception {
  }

  boolean isPlaying() throws Exception {
    return isStarted();
  }

  private void initialize() throws Exception {
  }

  /**
   * Each call closes the previous player and builds a new one from the resource. Any failure,
   * including a missing VolumeControl, is swallowed and leaves the sound silent.
   */
  private void startPlayback(int volumeLevel, boolean loopForever) throws Exception {
    if (resourcePath == null) {
      return;
    }
    // Closing first means at most one Player is held at any time.
    stopPlayer();
    InputStream input = null;
    try {
      input = getClass().getResourceAsStream(resourcePath);
      player = Manager.createPlayer(input, mimeType);
      player.realize();
      volumeControl = (VolumeControl) player.getControl("javax.microedition.media.control.VolumeControl");
      // The loop count is set before start, as Player requires; -1 loops without end and 1 plays
      // once.
      if (loopForever) {
        player.setLoopCount(-1);
      } else {
        player.setLoopCount(1);
      }
      volumeControl.setLevel(volumeLevel);
      player.start();
    } catch (Exception e) {
    } finally {
      try {
        input.close();
        input = null;
      } catch (Exception e) {
      }
      // Runs after every attempt, success or not, to free memory from the discarded Player and
      // stream.
      System.gc();
    }
  }

  /**
   * Errors from stop are ignored so closePlayer still runs.
   */
  private void stopPlayer() throws Exception {
    try {
      if (isStarted()) {
        player.stop();
      }
    } catch (Exception e) {
    }
    closePlayer();
  }

  private void closePlayer() throws Exception {
    try {
      if (player != null) {
        player.close();
      }
      // Clearing the field makes later isStarted calls return false and skips a second close.
      player = null;
    } catch (Exception e) {
    }
  }

  private boolean isStarted() throws Exception {
    if (player == null) {
      return false;
    }
    try {
      // A paused or closed player counts as not playing.
      if (player.getState() != Player.STARTED) {
        return false;
      }
    } catch (Exception e) {
      return false;
    }
    return true;
  }
}
