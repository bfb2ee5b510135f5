/*
 * Collects two kinds of facts from the recording converter's output in one pass: audio levels
 * keyed by seconds, and the codec and first-written time from a JSON header line. Run it to the
 * end of the stream before calling the getters; until then the codec is null, written is 0 and the
 * levels are empty.
 */
package com.torvoria.postprocessor;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the output of janus-pp-rec to its end:
 * - with --json, the recording's header on one line: codec ("c") and first frame written ("u", microseconds)
 * - with --debug-level 5, the lines "[audiolevel][secs] Audio level: n dB"
 */
public class PprecOutputGobbler implements Runnable {
  /**
   * Group 1 is the seconds as a decimal and group 2 the whole dB level, so "[audiolevel][1.5]
   * Audio level: 127 dB" stores 1.5 -> 127.
   */
  private static final Pattern AUDIO_LEVEL = Pattern.compile("\\[audiolevel\\]\\[([0-9.]+)\\] Audio level: (\\d+) dB");

  private final InputStream inputStream;
  private String codec;
  private long written;
  /**
   * Keeps levels in ascending time order; a repeated time replaces the earlier level.
   */
  private final TreeMap<Double, Integer> audioLevels = new TreeMap<>();

  public PprecOutputGobbler(InputStream inputStream) {
    this.inputStream = inputStream;
  }

  @Override
  public void run() {
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
      String line;
      while ((line = reader.readLine()) != null) {
        Matcher level = AUDIO_LEVEL.matcher(line);
        if (level.find()) {
          audioLevels.put(Double.parseDouble(level.group(1)), Integer.parseInt(level.group(2)));
        } else if (line.startsWith("{")) {
          JsonObject header = JsonParser.parseString(line).getAsJsonObject();
          // A header lacking "c" or "u" makes get return null, and the call then throws.
          codec = header.get("c").getAsString();
          written = header.get("u").getAsLong();
        }
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public String getCodec() {
    return codec;
  }

  public long getWritten() {
    return written;
  }

  public Map<Double, Integer> getAudioLevels() {
    // Returns the map itself, so changes made by the caller show here too.
    return audioLevels;
  }
}
