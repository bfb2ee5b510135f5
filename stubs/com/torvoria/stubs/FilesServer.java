// Stand-in: a small server in place of the Files service, which cannot be had here.
// It takes the uploads of the FilesClient replacement, stores each one as <folder>/<account>/<folder id>/<name>
// and answers a new node id.
// Start: java -cp target/postprocessor.jar com.torvoria.stubs.FilesServer <port> <folder>
package com.torvoria.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Serves POST /upload on localhost: the account, folder and name query parameters give the path
 * under root where the body is stored, replacing any file there; it answers 201 and a random UUID,
 * or 400 for other methods or paths outside root.
 */
public class FilesServer {

  public static void main(String[] args) throws IOException {
    start(Integer.parseInt(args[0]), Paths.get(args[1]));
    System.out.println("Files stand-in listening on port " + args[0] + ", storing in " + args[1]);
  }

  public static HttpServer start(int port, Path root) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext("/upload", exchange -> {
      try (exchange) {
        Map<String, String> query = new HashMap<>();
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
          String[] kv = pair.split("=", 2);
          query.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
        }
        Path target = root.resolve(query.get("account")).resolve(query.get("folder")).resolve(query.get("name")).normalize();
        if (!"POST".equals(exchange.getRequestMethod()) || !target.startsWith(root.normalize())) {
          answer(exchange, 400, "Bad request");
          return;
        }
        Files.createDirectories(target.getParent());
        try (InputStream body = exchange.getRequestBody()) {
          Files.copy(body, target, StandardCopyOption.REPLACE_EXISTING);
        }
        System.out.println("Stored " + target);
        answer(exchange, 201, UUID.randomUUID().toString());
      }
    });
    server.start();
    return server;
  }

  private static void answer(HttpExchange exchange, int status, String text) throws IOException {
    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
