package com.torvoria.postprocessor.metadata;

import java.util.List;
import java.util.Optional;

/**
 * The JSON payload of a PostProcessor request, also saved as request.json in the session folder.
 * Field names are the JSON names.
 */
public class Metadata {
  private String meeting_id;
  private String meeting_name;
  private String account_id;
  private String folder_id;
  private String recording_name;
  private int audio_active_packets;     // 0 when absent: the configured default applies
  private int audio_level_average;      // 0 when absent: the configured default applies
  private List<Participant> participants;

  public String getMeeting_id() {
    return meeting_id;
  }

  public String getMeeting_name() {
    return meeting_name;
  }

  public String getAccount_id() {
    return account_id;
  }

  public Optional<String> getFolder_id() {
    return Optional.ofNullable(folder_id);
  }

  public Optional<String> getRecording_name() {
    return Optional.ofNullable(recording_name);
  }

  public int getAudio_active_packets() {
    return audio_active_packets;
  }

  public int getAudio_level_average() {
    return audio_level_average;
  }

  public List<Participant> getParticipants() {
    return participants;
  }
}
