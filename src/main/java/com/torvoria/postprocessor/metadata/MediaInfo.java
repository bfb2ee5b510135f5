package com.torvoria.postprocessor.metadata;

import java.util.Comparator;
import java.util.TreeMap;

/**
 * A clip of the mix: a converted recording ("audio", "video", "screen") or a subtitle ("subs")
 */
public class MediaInfo {
  /** Ascending start time */
  public static final Comparator<MediaInfo> START_ORDER_SECS = Comparator.comparingDouble(MediaInfo::getStartTimeSecs);
  /** Ascending stop time: the latest stop comes last */
  public static final Comparator<MediaInfo> STOP_ORDER_SECS = Comparator.comparingDouble(MediaInfo::getStopTimeSecs);

  private String id;
  private String media;
  private String user;
  private String filename;      // the media file, or the text of a subtitle
  private double startTimeSecs;
  private double stopTimeSecs;
  private TreeMap<Double, Integer> audioLevels = new TreeMap<>(); // seconds into the recording -> level

  public void setId(String id) {
    this.id = id;
  }

  public String getMedia() {
    return media;
  }

  public void setMedia(String media) {
    this.media = media;
  }

  public String getUser() {
    return user;
  }

  public void setUser(String user) {
    this.user = user;
  }

  public String getFilename() {
    return filename;
  }

  public void setFilename(String filename) {
    this.filename = filename;
  }

  public double getStartTimeSecs() {
    return startTimeSecs;
  }

  public void setStartTimeSecs(double startTimeSecs) {
    this.startTimeSecs = startTimeSecs;
  }

  public double getStopTimeSecs() {
    return stopTimeSecs;
  }

  public void setStopTimeSecs(double stopTimeSecs) {
    this.stopTimeSecs = stopTimeSecs;
  }

  public TreeMap<Double, Integer> getAudioLevels() {
    return audioLevels;
  }

  public void setAudioLevels(TreeMap<Double, Integer> audioLevels) {
    this.audioLevels = audioLevels;
  }
}
