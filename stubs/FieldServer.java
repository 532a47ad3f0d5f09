// Stand-in for the field server (https://fieldapp.example), which can't be had here: a small
// server on localhost with the two endpoints the app calls. It answers 401 without a bearer token,
// keeps every request it took (path, token, JSON body) for whoever started it, and prints each one.
// Alone: java stubs/FieldServer.java [port]; the tests and the start command run it in-process.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FieldServer {

  /** One request the server took. */
  public static final class Received {
    public final String path;
    public final String token;
    public final String json;

    Received(String path, String token, String json) {
      this.path = path;
      this.token = token;
      this.json = json;
    }
  }

  private final HttpServer server;
  private final List<Received> received = new CopyOnWriteArrayList<>();

  public FieldServer(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/api/field/push/register", this::handle);
    server.createContext("/api/field/location", this::handle);
    server.start();
  }

  /** Base URL to hand to the app's setApiBase. */
  public String base() {
    return "http://localhost:" + server.getAddress().getPort();
  }

  public List<Received> received() {
    return received;
  }

  public void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange ex) throws IOException {
    String auth = ex.getRequestHeaders().getFirst("Authorization");
    String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    String path = ex.getRequestURI().getPath();
    boolean bearer = auth != null && auth.startsWith("Bearer ") && auth.length() > 7;
    int code = !bearer ? 401 : "POST".equals(ex.getRequestMethod()) ? 200 : 405;
    System.out.println("field server: " + ex.getRequestMethod() + " " + path + " -> " + code + " " + body);
    if (code == 200) received.add(new Received(path, auth.substring(7), body));
    byte[] answer = (code == 200 ? "{\"ok\":true}" : "{\"ok\":false}").getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json");
    ex.sendResponseHeaders(code, answer.length);
    ex.getResponseBody().write(answer);
    ex.close();
  }

  public static void main(String[] args) throws IOException {
    FieldServer s = new FieldServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
    System.out.println("field server on " + s.base());
  }
}
