package com.torvoria.melt.producer;

/**
 * A track of a melt multitrack: its number, its type and its span on the timeline in frames
 */
public abstract class Track {
  private final int index;
  private final int type;
  private final int start;
  private final int length;

  protected Track(int index, int type, int start, int length) {
    this.index = index;
    this.type = type;
    this.start = start;
    this.length = length;
  }

  /** @return the number of the track in the multitrack, 0 the first */
  public int getIndex() {
    return index;
  }

  /** @return the kind given by the caller (200 background, 400 and down screen shares, 500 video, 600 audio) */
  public int getType() {
    return type;
  }

  /** @return the first frame on the timeline */
  public int getStart() {
    return start;
  }

  /** @return the number of frames played */
  public int getLength() {
    return length;
  }
}
