/*
 * Checks Melter through the command line it builds: which layout cells composites receive as their
 * spans overlap in time, and that shell quoting brings every argument back unchanged.
 */
package com.torvoria.melt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.torvoria.melt.producer.AudioVideoTrack;
import com.torvoria.melt.producer.Track;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MelterTest {

  @Test
  void compositeTakesTheFirstCellFreeOverItsSpanElseTheWholeFrame(@TempDir Path dir) throws Exception {
    // Two side-by-side cells that together fill a 1280x720 frame.
    Files.write(dir.resolve("two"), List.of("0/0:640x720", "640/0:640x720"));
    // layout is static and shared, so each test sets it before building a Melter.
    Melter.layout = dir.resolve("two").toString();
    Melter melter = new Melter(1280, 720);
    Track background = melter.addTrack("colour:black", 200, 0, 10, 0, 0);
    // Zero seconds give 0 frames, below the minimum of 1, so null comes back and no track is
    // added.
    assertNull(melter.addTrack("empty.webm", 500, 1, 0, 0, 0));
    // At 25 fps the spans are frames 0-49, 0-249, 75-124 and 100-149; the last overlaps the third
    // in cell 0 and the second in cell 1, and with no "default" file beside the layout it gets the
    // whole frame.
    for (float[] span : new float[][] {{0, 2}, {0, 10}, {3, 2}, {4, 2}}) {
      melter.addTransition("composite", background, melter.addTrack("v.webm", 500, span[0], span[1], 0, 0));
    }

    // Geometries appear in the order the composites were added, because each transition appends
    // its arguments at once.
    Matcher geometry = Pattern.compile("'geometry=([^']*)'").matcher(melter.getMeltCommand(false));
    List<String> cells = geometry.results().map(match -> match.group(1)).collect(Collectors.toList());
    // the third reuses the cell of the first, which has ended; the fourth finds none free
    assertEquals(List.of("0/0:640x720", "640/0:640x720", "0/0:640x720", "0/0:1280x720"), cells);
  }

  @Test
  void everyArgumentPassesTheShellIntact(@TempDir Path dir) throws Exception {
    // The layout path does not exist; no composite is added here, so it is never read.
    Melter.layout = dir.resolve("missing").toString();
    Melter melter = new Melter(1280, 720);
    // The path holds a single quote, brackets, double quotes and a dollar sign, each special to
    // the shell.
    String file = "/rec/it's a [test] \"x\" $HOME.webm";
    AudioVideoTrack background = (AudioVideoTrack) melter.addTrack("colour:black", 200, 0, 4, 0, 0);
    AudioVideoTrack video = (AudioVideoTrack) melter.addTrack(file, 500, 0, 4, 0, 0);
    melter.attachFilter(video, "O'Hara [B]", "white", "0x33333399", "0%/0%:100%x100%", "normal", 48, 1000, 5, "left", "bottom");
    melter.addSubsFilter(background, "Speaking: [O'Hara]", "white", 1, 2, 0);

    // printf writes each argument the shell produced on its own line, so the list is exactly what
    // melt would receive.
    Process echo = new ProcessBuilder("sh", "-c", "printf '%s\\n' " + melter.getMeltCommand(true)).start();
    List<String> args = new BufferedReader(new InputStreamReader(echo.getInputStream())).lines().collect(Collectors.toList());
    assertEquals(List.of("melt", "-silent"), args.subList(0, 2));
    // indexOf gives -1 if the path was split or altered, which makes get throw, so this passes
    // only when the path arrives whole.
    assertEquals(file, args.get(args.indexOf(file)));
    // After the path come length, in and out, so the attached filter starts four places on.
    assertEquals(List.of("-attach-cut", "text:O'Hara [B]"), args.subList(args.indexOf(file) + 4, args.indexOf(file) + 6));
    // 1 s and 2 s at 25 fps give in 25 and out 25 + 50 - 1 = 74; track 0 is the background, the
    // first track added.
    assertEquals(List.of("-filter", "text:Speaking: [O'Hara]", "track=0", "in=25", "out=74"),
        args.subList(args.indexOf("-filter"), args.indexOf("-filter") + 5));
  }
}
