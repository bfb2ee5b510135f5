package com.torvoria.melt;

import com.torvoria.melt.producer.AudioVideoTrack;
import com.torvoria.melt.producer.Track;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Builds a melt command line: tracks on a multitrack, composite and mix transitions, text filters and a consumer.
 *
 * Composites place each picture into the first cell of the layout file that is free over the picture's whole time span.
 */
public class Melter {
  /** Path of the layout file in use: one cell per line, as melt geometry x/y:wxh in pixels */
  public static String layout;

  private static final int FPS = 25;

  private final Profile profile;
  private String defaultLayout = "default";
  private final List<AudioVideoTrack> tracks = new ArrayList<>();
  private final List<String> transitions = new ArrayList<>();
  private final List<String> filters = new ArrayList<>();
  private final List<String> consumer = new ArrayList<>();
  private final Map<Integer, List<int[]>> busyCells = new HashMap<>(); // cell -> frame spans taken

  /**
   * @param width   width of the output in pixels
   * @param height  height of the output in pixels
   */
  public Melter(int width, int height) {
    profile = new Profile(width, height);
  }

  public Profile getProfile() {
    return profile;
  }

  /**
   * @param name the layout file, beside the one in use, whose first cell takes a picture that finds no free cell;
   *             "default" (no such file): the whole frame
   */
  public void setDefaultLayout(String name) {
    defaultLayout = name;
  }

  /**
   * Adds a track playing the resource (media file, image or colour:name) from its start for its length
   *
   * @param in   frames of the resource skipped before it plays
   * @param out  frames of the resource left out at its end
   * @return the track, or null when nothing is left to play
   */
  public Track addTrack(String resource, int type, float startSecs, float lenSecs, int in, int out) {
    int length = frames(lenSecs) - in - out;
    if (resource == null || length < 1) return null;
    AudioVideoTrack track = new AudioVideoTrack(tracks.size(), type, frames(startSecs), length, resource, in);
    tracks.add(track);
    return track;
  }

  /**
   * Draws a text on the track's picture with melt's text filter
   */
  public void attachFilter(AudioVideoTrack track, String text, String fgcolour, String bgcolour, String geometry,
      String style, int size, int weight, int pad, String halign, String valign) {
    track.attachFilter(List.of("text:" + text, "fgcolour=" + fgcolour, "bgcolour=" + bgcolour, "geometry=" + geometry,
        "style=" + style, "size=" + size, "weight=" + weight, "pad=" + pad, "halign=" + halign, "valign=" + valign));
  }

  /**
   * Draws a text over the mixed picture of the track from start for len; it comes after the transitions, so on top
   */
  public void addSubsFilter(AudioVideoTrack track, String text, String colour, float startSecs, float lenSecs, int pad) {
    int start = frames(startSecs);
    filters.addAll(List.of("-filter", "text:" + text, "track=" + track.getIndex(), "in=" + start,
        "out=" + (start + frames(lenSecs) - 1), "fgcolour=" + colour, "pad=" + pad));
  }

  /**
   * Adds a transition of b into a over b's span: "composite" puts b's picture into a free layout cell,
   * "mix" adds b's sound
   */
  public void addTransition(String id, Track a, Track b) {
    int in = b.getStart();
    int out = b.getStart() + b.getLength() - 1;
    transitions.addAll(List.of("-transition", id, "a_track=" + a.getIndex(), "b_track=" + b.getIndex(), "in=" + in, "out=" + out));
    if ("composite".equals(id)) {
      transitions.addAll(List.of("geometry=" + freeCell(in, out), "fill=1", "halign=centre", "valign=middle"));
    } else if ("mix".equals(id)) {
      transitions.add("sum=1"); // add the sound instead of halving both
    }
  }

  /**
   * Sets where the output goes, at the profile's size
   *
   * @param novideo  write no picture
   */
  public void addConsumer(String id, String target, int frequency, boolean novideo) {
    consumer.addAll(List.of("-consumer", id + ":" + target, "frequency=" + frequency,
        "width=" + profile.getWidth(), "height=" + profile.getHeight(), "frame_rate_num=" + FPS, "frame_rate_den=1",
        "progressive=1", "sample_aspect_num=1", "sample_aspect_den=1",
        "display_aspect_num=" + profile.getWidth(), "display_aspect_den=" + profile.getHeight()));
    if (novideo) consumer.add("vn=1");
  }

  /**
   * @param silent  leave out melt's position display
   * @return the melt command line, every argument quoted for a POSIX shell
   */
  public String getMeltCommand(boolean silent) {
    List<String> args = new ArrayList<>();
    args.add("melt");
    if (silent) args.add("-silent");
    tracks.forEach(track -> args.addAll(track.getArguments()));
    args.addAll(transitions);
    args.addAll(filters);
    args.addAll(consumer);
    return args.stream().map(arg -> "'" + arg.replace("'", "'\\''") + "'").collect(Collectors.joining(" "));
  }

  private String freeCell(int in, int out) {
    List<String> cells = readCells(new File(layout));
    for (int cell = 0; cell < cells.size(); cell++) {
      List<int[]> busy = busyCells.computeIfAbsent(cell, key -> new ArrayList<>());
      if (busy.stream().allMatch(span -> span[1] < in || out < span[0])) {
        busy.add(new int[] {in, out});
        return cells.get(cell);
      }
    }
    List<String> fallback = readCells(new File(new File(layout).getParentFile(), defaultLayout));
    return fallback.isEmpty() ? "0/0:" + profile.getWidth() + "x" + profile.getHeight() : fallback.get(0);
  }

  private static List<String> readCells(File file) {
    try {
      return Files.readAllLines(file.toPath()).stream().map(String::trim).filter(line -> !line.isEmpty()).collect(Collectors.toList());
    } catch (IOException e) {
      return new ArrayList<>();
    }
  }

  private static int frames(float secs) {
    return Math.round(secs * FPS);
  }

  /**
   * The size melt renders at
   */
  public static class Profile {
    private final int width;
    private final int height;

    Profile(int width, int height) {
      this.width = width;
      this.height = height;
    }

    public int getWidth() {
      return width;
    }

    public int getHeight() {
      return height;
    }
  }
}
