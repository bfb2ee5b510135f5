package com.torvoria.postprocessor;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs a melt command line and waits for it, locally or inside a docker image, then the curl command if one is set
 */
public class MeltThread implements Runnable {
  private static final Pattern ABSOLUTE_PATH = Pattern.compile("(?<=['=:])/[^']+");

  private final String meltPipe;
  private final String subdir;
  private final String dockerImage;
  private final String curlCommand;

  /**
   * @param meltPipe     the melt command line, arguments quoted for a POSIX shell
   * @param subdir       the folder of the recordings
   * @param dockerImage  the image to run melt in, or null to run it here
   * @param curlCommand  a shell command run afterwards, or null or empty for none
   */
  public MeltThread(String meltPipe, String subdir, String dockerImage, String curlCommand) {
    this.meltPipe = meltPipe;
    this.subdir = subdir;
    this.dockerImage = dockerImage;
    this.curlCommand = curlCommand;
  }

  @Override
  public void run() {
    List<String> command = new ArrayList<>();
    if (dockerImage != null) {
      // the folders that melt reads and writes are mounted at the same paths
      Set<String> folders = new TreeSet<>();
      folders.add(new File(subdir).getAbsolutePath());
      Matcher path = ABSOLUTE_PATH.matcher(meltPipe);
      while (path.find()) folders.add(new File(path.group()).getParent());
      command.addAll(Arrays.asList("docker", "run", "--rm", "--entrypoint", "sh"));
      for (String folder : folders) command.addAll(Arrays.asList("-v", folder + ":" + folder));
      command.add(dockerImage);
    } else {
      command.add("sh");
    }
    command.addAll(Arrays.asList("-c", meltPipe));
    execute(command);
    if (curlCommand != null && !curlCommand.isEmpty()) execute(Arrays.asList("sh", "-c", curlCommand));
  }

  private static void execute(List<String> command) {
    System.out.println("Running: " + command);
    try {
      Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
        reader.lines().forEach(System.out::println);
      }
      System.out.println("Exit code " + process.waitFor() + " of " + command.get(0));
    } catch (IOException e) {
      System.out.println("Could not run " + command + ": " + e.getMessage());
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}
