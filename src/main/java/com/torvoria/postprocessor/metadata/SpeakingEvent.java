/*
 * Holds one change in a participant's speaking, with its time in whole seconds, who it concerns
 * and whether speaking started or stopped. TIME_ORDER sorts events by that time, so a list can be
 * walked in the order they happened.
 */
package com.torvoria.postprocessor.metadata;

import java.util.Comparator;

/**
 * A participant starting ("STARTSPEAKING") or stopping ("STOPSPEAKING") to speak
 */
public class SpeakingEvent {
  /** Ascending time */
  public static final Comparator<SpeakingEvent> TIME_ORDER = Comparator.comparingInt(SpeakingEvent::getTime);

  private int time;             // whole seconds
  private String display;
  private String user_id;
  private String type;

  public int getTime() {
    return time;
  }

  public void setTime(int time) {
    this.time = time;
  }

  public String getDisplay() {
    return display;
  }

  public void setDisplay(String display) {
    this.display = display;
  }

  public String getUser_id() {
    return user_id;
  }

  public void setUser_id(String user_id) {
    this.user_id = user_id;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }
}
