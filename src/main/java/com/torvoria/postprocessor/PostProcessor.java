package com.torvoria.postprocessor;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;
import com.torvoria.melt.Melter;
import com.torvoria.melt.producer.AudioVideoTrack;
import com.torvoria.melt.producer.Track;
import com.torvoria.postprocessor.metadata.MediaInfo;
import com.torvoria.postprocessor.metadata.Metadata;
import com.torvoria.postprocessor.metadata.Participant;
import com.torvoria.postprocessor.metadata.SpeakingEvent;
import com.torvoria.utils.PropertiesManager;
import com.zextras.carbonio.files.FilesClient;
import com.zextras.carbonio.files.entities.NodeId;

import io.vavr.control.Try;

import jakarta.servlet.ServletException;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.valves.ErrorReportValve;
import org.apache.tomcat.util.descriptor.web.SecurityCollection;
import org.apache.tomcat.util.descriptor.web.SecurityConstraint;

/**
 * PostProcessor of Mjr files
 *
 */
@WebServlet("/PostProcessor/*")
public class PostProcessor extends HttpServlet {
  private static final long serialVersionUID = 1491228367041293321L;

  private PropertiesManager properties;                         // Configuration properties
  private String recordingsPath;                                // Configured path for saved media
  private String pprec;                                         // Location of pprec command
  private String ffprobe;                                       // Location of ffprobe command
  boolean useDocker = false;                                    // Use of docker
  private List<String> ongoingProcessingFiles;                  // List of files which are already processing
  private ExecutorService executor;                             // The executor used to perform conversion concurrently
  private String carbonioFilesAddress;                          // Carbonio Files internal endpoint

  /**
   * Constructor
   * 
   * @param properties
   */
  public PostProcessor(PropertiesManager properties) {
    this.properties = properties;
  }

  /**
   * Initialization of the servlet
   * 
   * Reads from properties:
   * - recordings.path: The location of the directory where to store the mjr files
   * - janus.pprec: The location of pprec command
   * - carbonio.files.address: The Carbonio Files endpoint
   * - ffmpeg.ffprobe: The location of ffprobe command
   * - melt.simultaneous.jobs: The number of the maximum allowed concurrent jobs
   * - melt.use.docker: whether or not to use docker when executing melt
   */
  public void init() {
    recordingsPath = this.properties.getProperty("recordings.path");
    pprec = this.properties.getProperty("janus.pprec");
    carbonioFilesAddress = this.properties.getProperty("carbonio.files.address");
    ffprobe = this.properties.getProperty("ffmpeg.ffprobe");
    int numThreads = Integer.parseInt(this.properties.getProperty("melt.simultaneous.jobs"));
    useDocker = Boolean.parseBoolean(this.properties.getProperty("melt.use.docker"));
    ongoingProcessingFiles = new CopyOnWriteArrayList<>();

    executor = Executors.newFixedThreadPool(numThreads);
  }

  @Override
  public void destroy() {
    executor.shutdown();
  }

  /**
   * Entry point for Gets requests
   * They are not allowed since for the PostProcessor POST requests are expected
   * 
   * @param request   The servlet request
   * @param response  The servlet response
   * 
   * @throws ServletException
   * @throws IOException
   */
  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED); // GET method is used to retrieve information from the given server using a given URI. Requests using GET method should only retrieve data and should have no other effect on the data.
  }

  /**
   * Entry point for Posts requests. They are expected as json.
   * 
   * @param request   The servlet request
   * @param response  The servlet response
   * 
   * @throws ServletException
   * @throws IOException
   */
  @Override
  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    System.out.println("-PostProcessor.doPost()");
    String sessionId = request.getPathInfo().substring(1);

    // Get json payload and check if it exists, if it does not exist try to read it from file request.json
    File directory = new File(recordingsPath + "/" + sessionId);
    File done = new File(recordingsPath + "/" + sessionId + "/done");
    if (!isWithin(recordingsPath, directory)) {
      response.sendError(HttpServletResponse.SC_NOT_FOUND, "Resource not found.");
      return;
    }
    if (directory.isDirectory() && !done.exists() && done.mkdirs()) System.out.println(done.getAbsolutePath() + " successfully created");

    File[] fList = directory.listFiles();
    if (fList == null) { // session is not prepared for process
      response.sendError(HttpServletResponse.SC_NOT_FOUND, "Resource not found.");
      return;
    }

    if (!ongoingProcessingFiles.isEmpty()) {
      System.out.println("Processing on these files is ongoing: ");
      for (String file : ongoingProcessingFiles) {
        System.out.println("* " + file);
      }
    }

    Gson gson = new GsonBuilder().create();
    Reader reader = null;

    if (request.getContentLength() > 0 && "application/json".equalsIgnoreCase(request.getContentType())) {
      System.out.println("Got json payload!");

      // The request might contain a json payload
      request.setCharacterEncoding("UTF-8");
      reader = request.getReader();
    } else {
      // Parse the request.json in the folder
      for (final File file : fList) {
        if (file.isFile() && file.getName().equals("request.json")) reader = new FileReader(file);
      }
    }

    if (reader != null) {
      // Parse latest request.json content into json object
      JsonReader jsonReader = new JsonReader(reader);
      Metadata metadata = gson.fromJson(jsonReader, Metadata.class);

      // Create file request.json to store the received metadata
      File reqFile = new File(directory + "/" + "request.json");
      FileWriter fout = new FileWriter(reqFile);
      fout.write(gson.toJson(metadata));
      fout.close();

      // Close reads
      jsonReader.close();
      reader.close();

      // Process all files from each subfolder
      for (final File file : fList) {
        if (file.isDirectory() && !ongoingProcessingFiles.contains(file.getAbsolutePath()) && !file.getName().equals("done")) {
          try {
            process(request, response, directory + "/" + file.getName(), metadata, done.getAbsolutePath() + "/" + file.getName());
          } catch (final Exception exception) {
            ongoingProcessingFiles.remove(file.getAbsolutePath());
            System.out.println("An exception occurs processing file " + file.getAbsolutePath());
            exception.printStackTrace();
          }
        }
      }
    } else {
      response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing payload.");
    }
  }

  /**
   * This method that processes a subfolder present into a session folder.
   * Processing of a subfolder means converting every file present inside that folder into the .opus (audio), .webm (video) or .mp4 (video) format.
   * The mjr files nomenclature is expected to be the following: <type>_<user-id>_<--other stuff-->.mjr
   * The underlying implementation uses the pprec command, which runs as a separate process by using the ProcessBuilder class.
   * Then a new thread is created to melt videos and audios toghether, create overlay text and place them on a background
   *
   * @param request         The servlet request
   * @param response        The servlet response
   * @param subdir          The subfolder
   * @param metadata        A metadata containing the media clips start time
   * @param donedir         The folder in which the input subfolder will be moved after having finished the processing
   *
   * @throws ServletException
   * @throws IOException
   */
  private void process(HttpServletRequest request, HttpServletResponse response, String subdir, Metadata metadata, String donedir) throws ServletException, IOException {
    System.out.println("Starting " + subdir + " processing...");

    ongoingProcessingFiles.add(subdir);
    Instant instantNow = Instant.now();
    File directory = new File(subdir);
    File[] fList = directory.listFiles();
    if (fList == null) {
      response.sendError(HttpServletResponse.SC_NOT_FOUND, "Resource not found."); // session does not exist
    } else {
      response.setStatus(HttpServletResponse.SC_OK);
    }

    Map<String, String> filteredBooleanParams = request.getParameterMap().entrySet().stream()
            .filter(paramEntry -> paramEntry.getValue()[0].equalsIgnoreCase("true"))
            .collect(Collectors.toMap(Map.Entry::getKey, paramEntry -> paramEntry.getValue()[0]));

    boolean skip_audio = Boolean.parseBoolean(filteredBooleanParams.getOrDefault("skip_audio", "false"));
    boolean skip_video = Boolean.parseBoolean(filteredBooleanParams.getOrDefault("skip_video", "false"));
    boolean skip_pprec = Boolean.parseBoolean(filteredBooleanParams.getOrDefault("skip_pprec", "false"));
    boolean skip_subs = Boolean.parseBoolean(filteredBooleanParams.getOrDefault("skip_subs", "false"));
    boolean skip_names = Boolean.parseBoolean(filteredBooleanParams.getOrDefault("skip_names", "false"));
    boolean keepProcessedFiles = Boolean.parseBoolean(filteredBooleanParams.getOrDefault("keep_processed", "false"));
    String outVideoFormat = Optional.ofNullable(request.getParameter("video_format"))
            .filter(param -> param.equalsIgnoreCase("mp4"))
            .orElse("webm");

    // Start audio video processing
    Thread thread = new Thread() {
      public void run() {
        List<MediaInfo> mediaInfos = new ArrayList<MediaInfo>();     // Contains list of mjr files
        Vector<String> pprecSucceeded = new Vector<String>();        // Contains list of succesfully converted mjr files
        Vector<String> pprecSucceededResults = new Vector<String>(); // Contains list of succesfully converted mjr files
        Vector<String> pprecFailed = new Vector<String>();           // Contains list of failed conversion mjr files
        HashMap<String, String> displayNames = new HashMap<String, String>();   // Contains list of user id map

        // Audio level info
        int audioActivePackets = Integer.parseInt(properties.getProperty("default.audio.active.packets")); // Consider these many packets for audio levels
        int audioLevelAverage = Integer.parseInt(properties.getProperty("default.audio.level.average")); // Reference audio level, 127 is muted, 0 is loud

        // Get properties of json obtained from request.json
        List<Participant> participants = metadata.getParticipants();

        // Add the name of the participants on the list
        for (Participant participant : participants) {
          displayNames.put(participant.getId(), participant.getName());
        }

        // Get properties from payload
        if (metadata.getAudio_active_packets() > 0) audioActivePackets = metadata.getAudio_active_packets();
        if (metadata.getAudio_level_average() > 0) audioLevelAverage = metadata.getAudio_level_average();

        // If in a meeting there is large screenshare, then lay out the meeting into a large pane layout, and concurrently with a grid layout.
        // Otherwise, lay out the meeting into a grid layout.
        // By default, consider setting grid layout
        boolean gridLayout = true;

        // This for loop cycles through the mjr files that it encounters fList present in the ongoing sessionId subdirectory. Then it constructs
        // the pprec command for the conversion and executes it as a separate process, reading at the same time the pprec output
        // in order to get important informations retrieved by the tool itself, such as:
        //   -> number of written bytes, used as start time
        //   -> codec used for encoding audio/video
        // The information retrieved will be used to create a mediaInfo class in order to construct the melt command.
        // If the media files does not contains any mjrfile or it is empty (just 100 bytes), the method will skip that file.
        for (final File file : fList) {
          if (!file.isFile() || !file.getName().endsWith("mjr") || file.length() <= 100) {
            System.out.println("Skipping " + file.getAbsolutePath());
            continue;
          }
          try {
            String command[] = {pprec, "--json", file.getAbsolutePath()};
            ProcessBuilder pb = new ProcessBuilder(command);
            pb.redirectErrorStream(true); // merge stdout and stderr into one stream.
            Process p = pb.start(); // run pprec from the command line

            // Read the output of pprec from the subprocess, and extract useful information using PprecOutputGobbler:
            // -> starting second in the conversation
            // -> codec
            PprecOutputGobbler streamGobbler = new PprecOutputGobbler(p.getInputStream());
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.submit(streamGobbler).get();
            executor.shutdown(); // this does not cancel the already-scheduled task

            if (!executor.awaitTermination(5, TimeUnit.MINUTES)) {
              System.out.println("Error processing " + file.getAbsolutePath());
              pprecFailed.add(file.getAbsolutePath());
            } else {
              final double written = new BigDecimal(streamGobbler.getWritten()).divide(new BigDecimal(1000000)).doubleValue();
              String codec = streamGobbler.getCodec();
              MediaInfo info = new MediaInfo();
              info.setId(UUID.randomUUID().toString());
              info.setStartTimeSecs(written);

              // Check the type of the mjr file, whether it is an audio, video or screen recording
              String suffix = null;
              switch (String.valueOf(codec)) {
                case "opus":
                  suffix = ".opus";
                  info.setMedia("audio");
                  break;
                case "vp8":
                case "vp9":
                  suffix = ".webm";
                  if (file.getName().startsWith("video_"))
                    info.setMedia("video");
                  else
                    info.setMedia("screen");
                  break;
                case "h264":
                  suffix = ".mp4";
                  if (file.getName().startsWith("video_"))
                    info.setMedia("video");
                  else
                    info.setMedia("screen");
                  break;
                default:
                  System.out.println("Skipping " + file.getAbsolutePath() + ", codec: " + codec);
                  continue;
              }

              String userid = file.getName().split("_")[1];
              if (displayNames.containsKey(userid)) {
                System.out.println("File " + file.getName() + " belongs to " + displayNames.get(userid));
                info.setUser(userid);
              }

              if (skip_audio && info.getMedia().equals("audio") || (skip_video && (info.getMedia().equals("video") || info.getMedia().equals("screen")))) {
                System.out.println("Skipping file: " + file.getAbsolutePath() + suffix);
                continue;
              }

              System.out.println("file: " + file.getAbsolutePath() + suffix);
              if (!skip_pprec) {
                // Extract to the filesystem the opus, vp8, h264 file contents according to the extension and metadata of the relative
                // recorded MJR file
                String cmd[] = {pprec, "--debug-level", "5", "--audioskew", "100", "--restamp", "100", file.getAbsolutePath(), file.getAbsolutePath() + suffix};
                pb = new ProcessBuilder(cmd);
                pb.redirectErrorStream(true);
                p = pb.start();

                // Getting pprec output
                streamGobbler = new PprecOutputGobbler(p.getInputStream());
                executor = Executors.newSingleThreadExecutor();
                executor.submit(streamGobbler).get();
                executor.shutdown(); // this does not cancel the already-scheduled task

                if (!executor.awaitTermination(5, TimeUnit.MINUTES)) {
                  System.out.println("Error processing " + file.getAbsolutePath());
                  pprecFailed.add(file.getAbsolutePath());
                  continue;
                }

                // Extract and save audio levels
                TreeMap<Double, Integer> audioLevels = (TreeMap<Double, Integer>) streamGobbler.getAudioLevels();
                info.setAudioLevels(audioLevels);
              }
              info.setFilename(file.getAbsolutePath() + suffix);

              // Retrieve the duration of the recording
              String[] ffpcmd = {ffprobe, "-print_format", "flat", "-show_entries", "format=duration", "-v", "0", info.getFilename()};
              pb = new ProcessBuilder(ffpcmd);
              pb.redirectErrorStream(true);
              p = pb.start();

              // Getting ffprobe output
              FfprobeOutputGobbler ffstreamGobbler = new FfprobeOutputGobbler(p.getInputStream());
              executor = Executors.newSingleThreadExecutor();
              executor.submit(ffstreamGobbler).get();
              executor.shutdown(); // this does not cancel the already-scheduled task

              if (!executor.awaitTermination(5, TimeUnit.MINUTES)) {
                System.out.println("Error processing " + file.getAbsolutePath());
                pprecFailed.add(file.getAbsolutePath());
              } else {
                // Set the end media time by adding to the start media time its duration
                info.setStopTimeSecs(info.getStartTimeSecs() + ffstreamGobbler.getDuration());

                // The meeting will be a grid layout if no screen track exists or it's too short
                if (info.getMedia().equals("screen") && ffstreamGobbler.getDuration() >= Float.parseFloat(properties.getProperty("screen.duration.threshold"))) {
                    gridLayout = false; // if there is a screen sharing large enough, set the large pane layout
                }
                mediaInfos.add(info);
                pprecSucceeded.add(file.getAbsolutePath());
                pprecSucceededResults.add(file.getAbsolutePath() + suffix);
              }
            }
          } catch (InterruptedException | IOException | ExecutionException e) {
            e.printStackTrace();
          }
        }

        // Without any converted media there is nothing to melt: leave the subfolder for a later request
        if (mediaInfos.isEmpty()) {
          System.out.println("No media to process in " + subdir);
          ongoingProcessingFiles.remove(subdir);
          return;
        }

        // first, order mediaInfos based on stop time ascending order, so that the latest stop comes last
        Collections.sort(mediaInfos, MediaInfo.STOP_ORDER_SECS);
        double globalStop = mediaInfos.get(mediaInfos.size()-1).getStopTimeSecs();
        // then, order mediaInfos based on start time ascending order
        Collections.sort(mediaInfos, MediaInfo.START_ORDER_SECS);
        double globalStart = mediaInfos.get(0).getStartTimeSecs();
        System.out.println("globalStart: " + globalStart + ", globalStop: " + globalStop);

        float duration = new BigDecimal(globalStop).subtract(new BigDecimal(globalStart)).floatValue();
        System.out.println("duration: " + duration + "s");

        // If the duration is inconsistent (because one or more mjr files were not processed), stop processing
        if (duration < 0) {
          System.out.println("Duration must be > 0!");
          return;
        }

        // Parses audio tracks to add sub entries identifying current speaker
        if (!skip_subs && !displayNames.isEmpty()) {
          // Retrieve speaking events from the audio levels of each audio track
          ArrayList<SpeakingEvent> speakingEvents = new ArrayList<SpeakingEvent>();
          for (MediaInfo info : mediaInfos) {
            if (info.getMedia().equals("audio")) {
              speakingEvents.addAll(addTalkingEvents(info.getUser(), info.getStartTimeSecs(), displayNames, info.getAudioLevels(), audioActivePackets, audioLevelAverage));
            }
          }

          // Now turn speaking events into subs
          ArrayList<MediaInfo> subsMediaInfos = new ArrayList<MediaInfo>();
          Map<String, String> subs = new HashMap<String, String>();

          Collections.sort(speakingEvents, SpeakingEvent.TIME_ORDER);
          SpeakingEvent previousEvent = null;
          for (SpeakingEvent ev : speakingEvents) {

            MediaInfo info = new MediaInfo();
            info.setUser(ev.getDisplay());
            info.setStartTimeSecs(ev.getTime());

            // We already take the start time of the current speaker occurence that we're processing as end time of the previous
            if (!subsMediaInfos.isEmpty()) {
              MediaInfo prev = subsMediaInfos.get(subsMediaInfos.size() - 1);
              prev.setStopTimeSecs(info.getStartTimeSecs());
              subsMediaInfos.set(subsMediaInfos.size() - 1, prev);
            }

            info.setMedia("subs");
            if ((previousEvent != null && previousEvent.getUser_id().equals(ev.getUser_id())) && previousEvent.getType().equals(ev.getType())) {
              previousEvent = ev;
              continue;
            }

            if (ev.getType().equalsIgnoreCase("STARTSPEAKING") ? subs.put(ev.getUser_id(), ev.getDisplay()) != null : ev.getType().equalsIgnoreCase("STOPSPEAKING") ? subs.remove(ev.getUser_id()) == null : false) {
              continue;
            }

            info.setFilename("Speaking: " + subs.values().toString());
            subsMediaInfos.add(info);
            previousEvent = ev;
          }

          for (MediaInfo mediaInfo : subsMediaInfos) {
            mediaInfos.add(mediaInfo);
          }
        }

        // Get the background from the properties
        String background = properties.getProperty("default.background");
        File bgfile = null;

        if (background == null)
          background = "colour:black";
        if (!background.startsWith("colour")) {
          bgfile = new File(background);
          if (!bgfile.exists()) {
            System.out.println(bgfile.getAbsolutePath() + " does not exist, assuming default background.");
            bgfile = null;
          }
        }

        System.out.println("Selected background: " + background);
        int width = 0;
        int height = 0;

        // Read the default resolution from the properties
        String[] resolution = null;
        String videores = properties.getProperty("default.video.res");
        if (videores != null)
          resolution = videores.split("x");

        if (resolution != null && resolution.length == 2) {
          width = Integer.parseInt(resolution[0]);
          height = Integer.parseInt(resolution[1]);
        } else {
          width = 1280;
          height = 720;
        }

        String prefix = properties.getProperty("prefix");
        String layoutDirectory = properties.getProperty("layouts.path");

        int gridSize = 0;
        int max = getSimultaneousVideos(mediaInfos);
        System.out.println("Max simultaneous videos: " + max);

        if (gridLayout) {
          // Get the minimum layout suitable for the maximum number of small videos
          // Look for min layout w x h based on prefix
          File[] layoutFiles = new File(layoutDirectory).listFiles();
          final int maxGridSize = Arrays.stream(layoutFiles)
          .filter(file -> file.getName().startsWith(prefix + "." + videores) && file.getName().contains(".grid"))
          .mapToInt(file -> Integer.parseInt(file.getName().split(".grid")[1])).max().orElse(0);
          System.out.println("Max grid layout size: " + maxGridSize);

          for (File file : layoutFiles) {
            if (file.getName().startsWith(prefix + "." + videores) && file.getName().contains(".grid")) {
              int num = Integer.parseInt(file.getName().split(".grid")[1]);
              if (num >= max && (num < gridSize || gridSize == 0)) {
                gridSize = num;
              }
            }
          }

          if (gridSize == 0) {    // Grid too big for the number of videos,
            gridSize = maxGridSize; // fallback to max available grid size
          }
        }

        Melter m = new Melter(width, height);
        m.setDefaultLayout(prefix + "." + videores);
        Melter.layout = (layoutDirectory != null ? (layoutDirectory + "/") : "") +
                          prefix + "." + m.getProfile().getWidth() + "x" + m.getProfile().getHeight() + (gridLayout ? (".grid" + gridSize) : "");
        System.out.println("Layout: " + Melter.layout);

        // Reset default layout
        m.setDefaultLayout("default");
        // Now start adding entries in melt pipeline
        float subsLen;

        // Create a background video track
        System.out.println("Number of video streams: " + mediaInfos.stream().filter(mediaInfo -> mediaInfo.getMedia().equalsIgnoreCase("video")).count());

        mediaInfos.removeAll(getExcessVideosOnGrid(!gridLayout, gridSize, mediaInfos));
        Track backgroundTrack = m.addTrack(background, 200, 0, duration + 1, 0, 0);

        // Set the source and lenght for audio, video, and subs tracks
        String filename = null;
        float start = 0, len = 0;

        Vector<Track> videoTracks = new Vector<Track>();
        Vector<Track> audioTracks = new Vector<Track>();
        Vector<Track> subsTracks = new Vector<Track>();

        int countScreen = 0;
        for (MediaInfo mediaInfo : mediaInfos) {
          filename = mediaInfo.getFilename();
          start = (new BigDecimal(mediaInfo.getStartTimeSecs())).subtract(new BigDecimal(globalStart)).floatValue();
          len = (new BigDecimal(mediaInfo.getStopTimeSecs())).subtract(new BigDecimal(mediaInfo.getStartTimeSecs())).floatValue();

          String mediaType = mediaInfo.getMedia();
          if (mediaType.equalsIgnoreCase("video")) {
            Track t = m.addTrack(filename, 500, start, len, 0, 0);

            if (t != null) {
              // Attach the low third only if name display is enabled and I know who this track belongs to
              if (!skip_names && mediaInfo.getUser() != null) {
                m.attachFilter((AudioVideoTrack) t, displayNames.get(mediaInfo.getUser()), "white", "0x33333399",
                    "0%/0%:100%x100%", "normal", 48, 1000, 5, "left", "bottom");
              } videoTracks.add(t);
            }
          } else if (mediaType.equalsIgnoreCase("screen")) {
            // each further screen track gets a lower priority
            Track t = m.addTrack(filename, 400 - countScreen, start, len, 0, 0);
            if (t != null)
              videoTracks.add(t);
            countScreen++;
          } else if (mediaType.equalsIgnoreCase("audio")) {
            Track t = m.addTrack(filename, 600, start, len, 0, 0);
            if (t != null)
              audioTracks.add(t);
          } else if (mediaType.equalsIgnoreCase("subs")) {
            subsLen = len >= 0 ? len : (duration - start);
            if (subsLen > 0)
              m.addSubsFilter((AudioVideoTrack) backgroundTrack, mediaInfo.getFilename(), "white", start, subsLen, 0);
          }
        }

        Comparator<Track> comparator = Comparator.comparingInt(Track::getType).thenComparingInt(Track::getStart);
        List<Track> sortedList = videoTracks.stream().sorted(comparator).collect(Collectors.toList());

        // First apply video transitions
        for (Track track : sortedList) {
          m.addTransition("composite", backgroundTrack, track);
        }
        // Second apply audio transitions
        for (Track track : audioTracks) {
          m.addTransition("mix", backgroundTrack, track);
        }
        // Lastly subs and filters
        for (Track track : subsTracks) {
          m.addTransition("composite", backgroundTrack, track);
        }

        // The mixed output is saved as <output.path>/<meeting id>/<subfolder name>.{mp4|webm|ogg},
        // falling back to the subfolder path when the output directory is not available
        boolean novideo = false;
        String[] subdirParts = subdir.split("/");
        String subrecId = subdirParts[subdirParts.length - 1];
        String outputDir = properties.getProperty("output.path");
        String out = null;
        if(outputDir != null) {
          File meetingDir = new File(outputDir + "/" + metadata.getMeeting_id());
          if(isWithin(outputDir, meetingDir) && (meetingDir.isDirectory() || meetingDir.mkdirs())) {
            out = outputDir + "/" + metadata.getMeeting_id() + "/" + subrecId;
          }
        }
        if(out == null) {
          System.out.println("Couldn't create output directory, falling back to " + subdir);
          out = subdir;
        }
        if (videoTracks != null && videoTracks.size() > 0) {
          out += "." + outVideoFormat;
          novideo = false;
        } else {
          out += ".ogg";
          novideo = true;
        }
        m.addConsumer("avformat", out, 48000, novideo);
        String meltPipe = m.getMeltCommand(true);

        System.out.println("MJR files converted: " + pprecSucceeded + "; MJR files failed: " + pprecFailed);
        String dockerImage = null;
        if (useDocker)
          dockerImage = properties.getProperty("melt.docker.image");
        final File rec = new File(out);
        CompletableFuture.runAsync(
          new MeltThread(meltPipe, subdir, dockerImage, properties.getProperty("curl.command")), executor)
          .handle((voidValue, ex) -> {
            // melting has been completed, delete the converted media files unless they have to be kept
            pprecSucceededResults.forEach(path -> {
              if (!keepProcessedFiles) {
                try {
                  Files.delete(Paths.get(path));
                } catch (Exception e) {
                  System.out.println("Could not delete " + path + ": " + e.getMessage());
                }
              }
            });
            return null;
          })
          .thenAccept(voidValue -> {
            try {
              ongoingProcessingFiles.remove(subdir);
              Files.move(Paths.get(subdir), Paths.get(donedir));
              System.out.println("Files located in " + subdir + " moved to " + donedir);
            } catch (Exception e) {
              System.out.println("Something went wrong moving files from " + subdir + " to " + donedir + ": " + e.getMessage());
            }

            AtomicBoolean uploadedOnFiles = new AtomicBoolean(false);
            System.out.println("Sending request for uploading the recording on files...");
            try {
              DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
              ZonedDateTime zonedDateTime = instantNow.atZone(ZoneId.systemDefault());
              String fileName = metadata.getRecording_name().orElse("Rec_"+dateTimeFormatter.format(zonedDateTime)+"_"+metadata.getMeeting_name());
              String format = videoTracks.isEmpty() ? "ogg" : outVideoFormat;
              Try<NodeId> uploadedFile = FilesClient.atURL(carbonioFilesAddress).internal()
                .uploadFile(metadata.getAccount_id(), metadata.getFolder_id().orElse("LOCAL_ROOT"), fileName+"."+format, (videoTracks.isEmpty() ? "audio/" : "video/")+format, new FileInputStream(rec), rec.length());

              uploadedFile
                .onSuccess(nodeId -> {
                  System.out.println("Recording has been uploaded on files successfully");
                  uploadedOnFiles.set(true);
                })
                .onFailure(throwable -> {
                  System.out.println("Could not upload on files:\n");
                  throwable.printStackTrace();
                });
            } catch (Exception e) {
              System.out.println("Something went wrong uploading the recording on files: " + e.getMessage());
            }

            if (uploadedOnFiles.get()) {
              Path recordingOutputPath = Paths.get(rec.getAbsolutePath());
              // The recording is on files now, remove the local copy
              try { Files.delete(recordingOutputPath); }
              catch (Exception e) { System.out.println("Could not delete " + recordingOutputPath + ": " + e.getMessage()); }
            }
          });
      }
    };
    thread.start();
    System.out.println("... " + subdir + " processing started.");
  }

  /**
   * Checks whether the given file resolves to a location inside the given base folder
   *
   * @param base    the base folder, as configured
   * @param target  the file to check
   * @return true if target lies inside base
   */
  private static boolean isWithin(String base, File target) {
    Path basePath = new File(base + "/").toPath().toAbsolutePath().normalize();
    return target.toPath().toAbsolutePath().normalize().startsWith(basePath);
  }

  /**
   * Sends a response to the parsed request
   * 
   * @param request   the servlet request
   * @param response  the servlet response
   * @param info      extra informations to be sent to the user
   *
   * @throws IOException
   */
  private void sendResponse(HttpServletRequest request, HttpServletResponse response, String info) throws IOException {
    response.setHeader("Access-Control-Allow-Origin", "*");
    if (request.getHeader("Access-Control-Request-Method") != null)
      response.setHeader("Access-Control-Allow-Methods", request.getHeader("Access-Control-Request-Method"));
    if (request.getHeader("Access-Control-Request-Headers") != null)
      response.setHeader("Access-Control-Allow-Headers", request.getHeader("Access-Control-Request-Headers"));
    response.setContentType("application/json");
    response.setCharacterEncoding("UTF-8");
    response.getWriter().write("{" + (info != null ? (",\"info\":\"" + info + "\"") : "") + "}");
  }

  /**
   * Extracts speaking/stopped speaking events from the list of audio levels extracted for each track
   * 
   * @param user - the user id
   * @param startTime - the track start time
   * @param displayNames - the list of user display names
   * @param audioLevels - a list of audio levels extracted from the audio track
   * @param packets - the count of audio levels packets to observe in order to set 'speaking'
   * @param threshold - the audio level threshold, 0 is loud, 127 is muet
   *
   * @return ArrayList<SpeakingEvent>
   */
  private ArrayList<SpeakingEvent> addTalkingEvents(String user, double startTime, HashMap<String, String> displayNames, TreeMap<Double, Integer> audioLevels, int packets, int threshold) {
    ArrayList<SpeakingEvent> speakingEvents = new ArrayList<SpeakingEvent>();
    if (audioLevels.isEmpty() || displayNames.get(user) == null)
      return speakingEvents;

    int sum = 0;
    int i = 0;

    double start = audioLevels.firstKey();
    for (Map.Entry<Double, Integer> level : audioLevels.entrySet()) {

      if (i < packets && !level.equals(audioLevels.lastEntry())) {
        sum += level.getValue();
        i++;
      } else if (i > 0) {
        start = level.getKey();
        SpeakingEvent speakingEvent = new SpeakingEvent();
        speakingEvent.setTime((int) (startTime + start));
        speakingEvent.setDisplay(displayNames.get(user));
        speakingEvent.setUser_id(user);

        // local audio levels range from 0 (loudest) to 127 (muted)
        double avg = (double) sum / i;

        if (avg <= threshold)
          speakingEvent.setType("STARTSPEAKING");
        else
          speakingEvent.setType("STOPSPEAKING");

        speakingEvents.add(speakingEvent);
        sum = 0;
        i = 0;
      }
    } return speakingEvents;
  }

  /**
   * Returns the number of maximum simultaneous videos
   *
   * @param mediaInfos the list of inputs
   * @return max
  */
  private int getSimultaneousVideos(List<MediaInfo> mediaInfos) {
    int max = 0, current = 0;
    // taking two array, one stores all starting times of the videos and second one stores all ending times.
    ArrayList<Double> startArray = new ArrayList<>();
    ArrayList<Double> stopArray = new ArrayList<>();

    // Only consider video tracks
    for (MediaInfo info : mediaInfos) {
      if (!info.getMedia().equals("video")) continue;
        startArray.add(info.getStartTimeSecs()); stopArray.add(info.getStopTimeSecs());
    }
    // Sort both the arrays so that we can compare them one by one.
    Collections.sort(startArray);
    Collections.sort(stopArray);
    // i iterates over the all starting time.
    // j iterates over the all ending time.
    int i = 0, j = 0;
    while (i < startArray.size()) {
      // comparing with ending time.
      if (startArray.get(i) <= stopArray.get(j)) {
        i++;current++;
        if (current > max) max = current;
      }
      else {
         j++;current--;
      }
    } return max;
  }

  /**
   * Returns the list of video tracks to discard from mixing
   *
   * @param screenShareGridLayout boolean to determine whether to use grid layout for screen sharing
   * @param gridSize  grid size configured in properties
   * @param mediaInfos the list of media tracks
   * @return List<MediaInfo>
   */
  private List<MediaInfo> getExcessVideosOnGrid(boolean screenShareGridLayout, int gridSize, List<MediaInfo> mediaInfos) {
    int maxSimultaneousVideoStreams = 0;
    int screenShareGridSize = 12;                       // grid size used alongside screen sharing
    long maxVideosWithScreenShare = screenShareGridSize - mediaInfos.stream().filter(mediaInfo -> mediaInfo.getMedia().equalsIgnoreCase("screen")).count();
    int maxVideoStreamsOnGrid = screenShareGridLayout ? (int) maxVideosWithScreenShare : gridSize;
    Set<MediaInfo> excessVideosOnGrid = new HashSet<MediaInfo>();

    // Filter out audio/screen tracks
    mediaInfos = mediaInfos.stream().filter(mediaInfo -> mediaInfo.getMedia().equalsIgnoreCase("video")).collect(Collectors.toList());

    ArrayList<MediaInfo> mediaInfoOrderedByStartTime = new ArrayList<MediaInfo>(mediaInfos);
    ArrayList<MediaInfo> mediaInfoOrderedByStopTime = new ArrayList<MediaInfo>(mediaInfos);
    Collections.sort(mediaInfoOrderedByStartTime, Comparator.comparing(MediaInfo::getStartTimeSecs));
    Collections.sort(mediaInfoOrderedByStopTime, Comparator.comparing(MediaInfo::getStopTimeSecs));

    int indexVideoStartTime = 0;
    int indexVideoStopTime = 0;
    int simultaneousVideoStreams = 0;

    while (indexVideoStartTime < mediaInfoOrderedByStartTime.size()) {
      MediaInfo mediaInfo = mediaInfoOrderedByStartTime.get(indexVideoStartTime);
      double startTimeSecs = mediaInfo.getStartTimeSecs();
      double stopTimeSecs = mediaInfoOrderedByStopTime.get(indexVideoStopTime).getStopTimeSecs();

      if (startTimeSecs <= stopTimeSecs) {
        indexVideoStartTime++;
        simultaneousVideoStreams++;
        if (simultaneousVideoStreams > maxSimultaneousVideoStreams) {
          maxSimultaneousVideoStreams = simultaneousVideoStreams;
        }
        if (simultaneousVideoStreams > maxVideoStreamsOnGrid) {
          excessVideosOnGrid.add(mediaInfo);
        }
      } else {
         indexVideoStopTime++;
         simultaneousVideoStreams--;
      }
    }
    System.out.println("Number of video to discard: " + excessVideosOnGrid.size());
    return new ArrayList<>(excessVideosOnGrid);
  }

  /**
   * Runs tomcat server which launches PostProcessor
   */
  public static void main(String[] args) throws LifecycleException, IOException {
    // Instantiate PropertiesManager and load the configuration
    PropertiesManager propMan = new PropertiesManager();
    propMan.init();

    // Create tomcat server
    final Tomcat tomcat = new Tomcat();

    // Port for post-processor
    tomcat.setPort(Integer.parseInt(propMan.getProperty("http.port")));
    tomcat.setBaseDir("/tmp");
    disableRemoteShutdown(tomcat);
    secureConnector(tomcat);

    // Root context, with the current directory as document base
    Context ctx = tomcat.addContext("/", new File(".").getAbsolutePath());

    disableUnsafeMethods(ctx);

    // addServlet(ctx, name, servlet)
    Tomcat.addServlet(ctx, "PostProcessor", new PostProcessor(propMan));

    // Map the /PostProcessor/* path to the servlet called PostProcessor
    ctx.addServletMappingDecoded("/PostProcessor/*", "PostProcessor");

    tomcat.start();
    System.out.println("Tomcat started");
    tomcat.getServer().await();
    System.out.println("Tomcat awaited");
  }

  private static void disableRemoteShutdown(Tomcat tomcat) {
    tomcat.getServer().setPort(-1);
    tomcat.getServer().setShutdown("SHUTDOWN");
  }

  private static void secureConnector(Tomcat tomcat) {
    ErrorReportValve errorValve = new ErrorReportValve();
    errorValve.setShowReport(false);
    errorValve.setShowServerInfo(false);

    tomcat.getHost().getPipeline().addValve(errorValve);
    Connector connector = tomcat.getConnector();
    connector.setProperty("server", "Apache");
    connector.setXpoweredBy(false);
    connector.setMaxPostSize(1_048_576); //1 MB
    connector.setProperty("maxParameterCount", "1000");
  }

  private static void disableUnsafeMethods(Context context) {
    SecurityConstraint constraint = new SecurityConstraint();

    SecurityCollection collection = new SecurityCollection();
    collection.addPattern("/PostProcessor/*");
    collection.addMethod("TRACE");
    collection.addMethod("OPTIONS");
    collection.addMethod("HEAD");
    collection.addMethod("DELETE");
    collection.setName("restricted methods");
    constraint.addCollection(collection);

    constraint.setAuthConstraint(true);
    constraint.setDisplayName("Disable unsafe HTTP methods");
    context.addConstraint(constraint);
  }
}
