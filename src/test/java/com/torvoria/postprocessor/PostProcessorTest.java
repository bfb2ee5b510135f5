/*
 * Starts the service's main on a daemon thread, with its ports and folders set by system
 * properties. It then drives the service over HTTP and judges it by status codes, files on disk
 * and the console output it captures. All tests share one running service and one recordings
 * folder, so each uses its own session folder. waitFor polls for up to 120 s, because melting and
 * uploading go on after the response is sent.
 */
package com.torvoria.postprocessor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import com.torvoria.stubs.FilesServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The service started as main starts it, on free ports, with its paths set by system properties
 */
class PostProcessorTest {
  /**
   * One participant name holds an apostrophe and the other brackets, to test shell quoting;
   * account, folder and recording name make the upload path acc/fold/Sync rec.
   */
  private static final String PAYLOAD = "{\"meeting_id\":\"m1\",\"meeting_name\":\"Sync\",\"account_id\":\"acc\",\"folder_id\":\"fold\","
      + "\"recording_name\":\"Sync rec\",\"audio_active_packets\":50,\"audio_level_average\":25,"
      + "\"participants\":[{\"id\":\"u1\",\"name\":\"Alice O'Hara\"},{\"id\":\"u2\",\"name\":\"Bob [B]\"}]}";
  /**
   * Everything printed to System.out is copied here; writes and reads lock on it because service
   * threads print while tests read.
   */
  private static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();
  private static Path recordings;
  private static Path output;
  private static int filesPort;
  private static String url;

  @BeforeAll
  static void startService() throws Exception {
    PrintStream console = System.out;
    // Each byte goes both to the real console and to LOG, and autoflush is on.
    System.setOut(new PrintStream(new OutputStream() {
      @Override
      public void write(int b) {
        console.write(b);
        synchronized (LOG) {
          LOG.write(b);
        }
      }
    }, true));
    recordings = Files.createTempDirectory("recordings");
    output = Files.createTempDirectory("output");
    filesPort = freePort();
    int port = freePort();
    System.setProperty("http.port", String.valueOf(port));
    System.setProperty("recordings.path", recordings.toString());
    System.setProperty("output.path", output.toString());
    System.setProperty("carbonio.files.address", "http://localhost:" + filesPort);
    Thread main = new Thread(() -> {
      try {
        PostProcessor.main(new String[0]);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
    // As a daemon, the server thread does not keep the JVM alive after the tests end.
    main.setDaemon(true);
    main.start();
    url = "http://localhost:" + port + "/PostProcessor/";
    // Ready once the port accepts a connection and the log reports the server started; the socket
    // is only a probe.
    waitFor(() -> {
      try (Socket socket = new Socket("localhost", port)) {
        return log().contains("Tomcat started");
      } catch (Exception e) {
        return false;
      }
    });
  }

  @Test
  void onlyPostsWithAPayloadOnASessionFolderAreServed() throws Exception {
    Files.createDirectories(recordings.resolve("s1"));
    Files.writeString(recordings.resolve("plain-file"), "not a session");

    assertEquals(405, send("GET", "s1", null).statusCode());
    // These three are refused as forbidden while GET is answered as not allowed, so only POST gets
    // through.
    for (String method : new String[] {"DELETE", "OPTIONS", "HEAD"}) {
      assertEquals(403, send(method, "s1", null).statusCode(), method);
    }
    assertEquals(405, send("TRACE", "s1", null).statusCode()); // refused by the connector before the constraint
    HttpResponse<String> missing = send("POST", "s1", null);
    // A POST with no body on a folder without a saved request.json is a bad request, and the error
    // page must not name the server.
    assertEquals(400, missing.statusCode());
    assertFalse(missing.body().contains("Tomcat"));
    // A path naming a file, not a folder, is not found even with a valid payload.
    assertEquals(404, send("POST", "plain-file", PAYLOAD).statusCode());
  }

  @Test
  void payloadIsSavedAsRequestJsonAndServesAPostWithoutOne() throws Exception {
    Files.createDirectories(recordings.resolve("s2"));

    assertEquals(200, send("POST", "s2", PAYLOAD).statusCode());
    String saved = Files.readString(recordings.resolve("s2/request.json"));
    // Compared as parsed JSON, so key order and spacing do not matter.
    assertEquals(JsonParser.parseString(PAYLOAD), JsonParser.parseString(saved));
    // Without a payload, the saved request.json serves the request.
    assertEquals(200, send("POST", "s2", null).statusCode());
  }

  @Test
  void postMeltsEachSubfolderAndUploadsTheRecording() throws Exception {
    Path files = Files.createTempDirectory("files");
    HttpServer standIn = FilesServer.start(filesPort, files);
    Path r1 = subfolder("s3/r1", "audio_u1_a.mjr", "video_u1_a.mjr", "audio_u2_b.mjr", "video_u2_b.mjr");
    // 200 zero bytes in which the tool finds no known codec; the file must still end up under
    // done.
    Files.write(r1.resolve("data_u1_c.mjr"), new byte[200]); // no codec that the tool knows

    assertEquals(200, send("POST", "s3", PAYLOAD).statusCode());
    // a second request while melting leaves the subfolder to the first
    waitFor(() -> log().contains("Running: [sh, -c, 'melt'"));
    assertEquals(200, send("POST", "s3", null).statusCode());
    waitFor(() -> log().contains("Recording has been uploaded on files successfully"));
    assertTrue(Files.size(files.resolve("acc/fold/Sync rec.webm")) > 0);
    waitFor(() -> !Files.exists(output.resolve("m1/r1.webm")));
    assertFalse(Files.exists(r1));
    assertEquals(Set.of("audio_u1_a.mjr", "video_u1_a.mjr", "audio_u2_b.mjr", "video_u2_b.mjr", "data_u1_c.mjr"), names(recordings.resolve("s3/done/r1")));
    // The count of pieces minus one is the number of occurrences, so the folder was processed
    // exactly once despite two requests.
    assertEquals(1, log().split("Starting " + r1 + " processing").length - 1);
    String melt = log().lines().filter(line -> line.contains("'melt'")).findFirst().orElseThrow();
    // from the earliest start to the latest stop (2.52 s), and a second more
    assertTrue(melt.contains("'colour:black' 'length=88'"), melt);
    // Two cells of 640x360, both at vertical offset 180, one per participant video.
    assertTrue(melt.contains("'geometry=0/180:640x360'") && melt.contains("'geometry=640/180:640x360'"), melt);
    // The apostrophe shows as '\'' because every argument is single-quoted.
    assertTrue(melt.contains("'text:Alice O'\\''Hara'") && melt.contains("'text:Bob [B]'"), melt);
    assertTrue(melt.contains("'text:Speaking: [Alice O'\\''Hara]'") && melt.contains("'text:Speaking: [Bob [B]]'"), melt);

    // nothing left to melt: the subfolder waits for the next request
    Path r2 = subfolder("s3/r2", "audio_u1_a.mjr", "video_u1_a.mjr");
    // Skipping both audio and video leaves nothing to melt, so r2 stays where it is.
    assertEquals(200, send("POST", "s3?skip_audio=true&skip_video=true", null).statusCode());
    waitFor(() -> log().contains("No media to process in " + r2));
    // no video asked: sound only, uploaded as such
    assertEquals(200, send("POST", "s3?skip_video=true&keep_processed=true", null).statusCode());
    // Three pieces mean the phrase has appeared twice: the r1 upload and this one.
    waitFor(() -> log().split("uploaded on files successfully").length == 3);
    // No video was asked for, so the upload has the sound-only extension.
    assertTrue(Files.size(files.resolve("acc/fold/Sync rec.ogg")) > 0);
    // keep_processed leaves the converted .opus beside the recordings in done.
    assertEquals(Set.of("audio_u1_a.mjr", "video_u1_a.mjr", "audio_u1_a.mjr.opus"), names(recordings.resolve("s3/done/r2")));

    // Files service gone: the local recording stays
    standIn.stop(0);
    subfolder("s3/r3", "audio_u1_a.mjr");
    assertEquals(200, send("POST", "s3", null).statusCode());
    waitFor(() -> log().contains("Could not upload on files"));
    // With the upload failed, the output stays under the meeting id folder.
    assertTrue(Files.size(output.resolve("m1/r3.ogg")) > 0);
  }

  private static Path subfolder(String path, String... fixtures) throws Exception {
    Path folder = Files.createDirectories(recordings.resolve(path));
    for (String fixture : fixtures) {
      Files.copy(Paths.get("src/test/resources/session", fixture), folder.resolve(fixture));
    }
    return folder;
  }

  private static Set<String> names(Path folder) throws Exception {
    try (Stream<Path> list = Files.list(folder)) {
      return list.map(path -> path.getFileName().toString()).collect(Collectors.toSet());
    }
  }

  private static HttpResponse<String> send(String method, String path, String json) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url + path));
    if (json != null) request.header("Content-Type", "application/json");
    // Without a payload, the request has no body and no Content-Type header.
    request.method(method, json != null ? HttpRequest.BodyPublishers.ofString(json) : HttpRequest.BodyPublishers.noBody());
    return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  private static String log() {
    synchronized (LOG) {
      return LOG.toString();
    }
  }

  private static int freePort() throws Exception {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  private interface Condition {
    boolean holds() throws Exception;
  }

  private static void waitFor(Condition condition) throws Exception {
    for (int i = 0; i < 1200 && !condition.holds(); i++) {
      Thread.sleep(100);
    }
    // 1200 polls 100 ms apart make 120 s; the condition is checked once more so the assertion
    // reports its final state.
    assertTrue(condition.holds(), "not reached in 120 s");
  }
}
