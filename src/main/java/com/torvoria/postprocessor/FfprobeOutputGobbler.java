/*
 * Scans a stream line by line for ffprobe's flat duration entry and keeps the number it carries. A
 * caller runs it on the process output and reads getDuration after run returns; until then, or
 * when no line matches, the duration is 0.
 */
package com.torvoria.postprocessor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the output of "ffprobe -print_format flat -show_entries format=duration": format.duration="2.933000"
 */
public class FfprobeOutputGobbler implements Runnable {
  /**
   * Only digits and dots are captured, so a value such as N/A does not match and the duration
   * stays as it was.
   */
  private static final Pattern DURATION = Pattern.compile("format\\.duration=\"([0-9.]+)\"");

  private final InputStream inputStream;
  private double duration;

  public FfprobeOutputGobbler(InputStream inputStream) {
    this.inputStream = inputStream;
  }

  @Override
  public void run() {
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
      String line;
      while ((line = reader.readLine()) != null) {
        Matcher matcher = DURATION.matcher(line);
        // find lets other text surround the entry, and a later match overwrites an earlier one, so
        // the last duration printed wins.
        if (matcher.find()) duration = Double.parseDouble(matcher.group(1));
      }
    } catch (IOException e) {
      // run cannot throw checked exceptions, so a read failure propagates out of run unchecked
      // instead.
      throw new UncheckedIOException(e);
    }
  }

  /**
   * @return the duration in seconds, 0 when ffprobe gave none
   */
  public double getDuration() {
    return duration;
  }
}
