// Stand-in: a small replacement of the Files service client library, which no registry serves.
// It holds only what PostProcessor calls and uploads over HTTP to the address it is given:
// POST <address>/upload?account=..&folder=..&name=.. with the file as body; the answer is the new node id.
package com.zextras.carbonio.files;

import com.zextras.carbonio.files.entities.NodeId;

import io.vavr.control.Try;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

public class FilesClient {
  private final String url;

  private FilesClient(String url) {
    this.url = url;
  }

  public static FilesClient atURL(String url) {
    return new FilesClient(url);
  }

  public FilesClient internal() {
    return this;
  }

  public Try<NodeId> uploadFile(String accountId, String folderId, String fileName, String mimeType, InputStream body, long length) {
    return Try.of(() -> {
      HttpRequest request = HttpRequest.newBuilder(URI.create(url + "/upload?account=" + encode(accountId)
              + "&folder=" + encode(folderId) + "&name=" + encode(fileName)))
          .header("Content-Type", mimeType)
          .POST(HttpRequest.BodyPublishers.fromPublisher(HttpRequest.BodyPublishers.ofInputStream(() -> body), length))
          .build();
      HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
      if (response.statusCode() / 100 != 2) throw new IOException("Upload answered " + response.statusCode() + ": " + response.body());
      return new NodeId(response.body().trim());
    });
  }

  private static String encode(String value) {
    return URLEncoder.encode(value, StandardCharsets.UTF_8);
  }
}
