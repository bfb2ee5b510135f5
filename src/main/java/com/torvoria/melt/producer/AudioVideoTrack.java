package com.torvoria.melt.producer;

import java.util.ArrayList;
import java.util.List;

/**
 * A track playing a resource (media file, image or colour:name) from its start frame for its length,
 * with the filters attached to it
 */
public class AudioVideoTrack extends Track {
  private final String resource;
  private final int in;
  private final List<String> filters = new ArrayList<>();

  /**
   * @param in frames of the resource skipped before it plays
   */
  public AudioVideoTrack(int index, int type, int start, int length, String resource, int in) {
    super(index, type, start, length);
    this.resource = resource;
    this.in = in;
  }

  /**
   * Attaches a filter to the played clip
   *
   * @param filter the filter's id[:argument] followed by its name=value properties
   */
  public void attachFilter(List<String> filter) {
    filters.add("-attach-cut");
    filters.addAll(filter);
  }

  /**
   * @return the melt arguments of this track
   */
  public List<String> getArguments() {
    List<String> args = new ArrayList<>();
    args.add("-track");
    if (getStart() > 0) {
      args.add("-blank");
      args.add(String.valueOf(getStart() - 1)); // melt's blank ends at that frame
    }
    args.add(resource);
    args.add("length=" + (in + getLength()));
    args.add("in=" + in);
    args.add("out=" + (in + getLength() - 1));
    args.addAll(filters);
    return args;
  }
}
