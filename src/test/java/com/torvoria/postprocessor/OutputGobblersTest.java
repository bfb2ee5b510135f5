/*
 * Runs the real recording converter and ffprobe on fixture recordings and feeds their output to
 * the two readers. It checks the codec and first-written time from the JSON header, the per-second
 * levels logged while converting, and the duration ffprobe reports for the converted sound. Both
 * tools must be on the path.
 */
package com.torvoria.postprocessor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The readers fed by the real janus-pp-rec and ffprobe
 */
class OutputGobblersTest {
  private static final String AUDIO = "src/test/resources/session/audio_u1_a.mjr"; // loud for its first second
  private static final String VIDEO = "src/test/resources/session/video_u1_a.mjr";

  @Test
  void readCodecStartLevelsAndDuration(@TempDir Path dir) throws Exception {
    PprecOutputGobbler audio = feed(PprecOutputGobbler::new, "janus-pp-rec", "--json", AUDIO);
    assertEquals("opus", audio.getCodec());
    assertEquals(1765987200000000L, audio.getWritten());
    assertEquals("vp8", feed(PprecOutputGobbler::new, "janus-pp-rec", "--json", VIDEO).getCodec());

    String opus = dir.resolve("a.opus").toString();
    // Given an output file, the tool converts the recording and logs levels at debug level 5; the
    // converted file is probed below.
    Map<Double, Integer> levels = feed(PprecOutputGobbler::new, "janus-pp-rec", "--debug-level", "5", AUDIO, opus).getAudioLevels();
    assertEquals(10, levels.get(0.5));
    assertEquals(127, levels.get(1.5));

    FfprobeOutputGobbler probe = feed(FfprobeOutputGobbler::new,
        "ffprobe", "-print_format", "flat", "-show_entries", "format=duration", "-v", "0", opus);
    // Checked within 0.1 s of two seconds, since the reported duration is a decimal.
    assertEquals(2.0, probe.getDuration(), 0.1);
  }

  /**
   * Runs the reader on the calling thread, so the stream is read to its end before waitFor.
   * Merging stderr brings lines the tool writes there into the same stream.
   */
  private static <T extends Runnable> T feed(Function<InputStream, T> reader, String... command) throws Exception {
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    T gobbler = reader.apply(process.getInputStream());
    gobbler.run();
    process.waitFor();
    return gobbler;
  }
}
