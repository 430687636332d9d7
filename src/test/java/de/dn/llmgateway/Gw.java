/*
 * Starts a GatewayApp the way main does, with a fixed admin token, a free localhost port and a
 * gw.db inside a given directory, then offers short HTTP helpers against it. Every helper goes
 * through send(), which turns single quotes into JSON double quotes and adds a bearer token.
 * admin() layers a 200 check and JSON parsing on top of send(), and the create helpers build on
 * admin() to return new ids. One static HttpClient serves every instance. last() and details()
 * poll, because the gateway answers a chat before its log row is complete.
 */
package de.dn.llmgateway;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/** A gateway started as main starts it, on a free port with its own SQLite file, and HTTP calls to it. */
final class Gw {
  /**
   * Put into the environment as LLMGW_ADMIN_TOKEN and sent as the bearer token by admin(), so
   * admin calls from any test are accepted.
   */
  static final String ADMIN = "admin-token";
  static final HttpClient HTTP = HttpClient.newHttpClient();

  final Path dir;
  final String base;
  final GatewayApp app;

  /**
   * A new temporary directory gives each gateway its own database file unless a test passes a
   * directory itself.
   */
  Gw(String... env) throws Exception {
    this(Files.createTempDirectory("gw"), env);
  }

  /**
   * Passing an existing directory lets a second gateway open the same gw.db, which is how restarts
   * are tested.
   */
  Gw(Path dir, String... env) throws Exception {
    this.dir = dir;
    int port = freePort();
    Map<String, String> all = new HashMap<>(Map.of("LLMGW_ADMIN_TOKEN", ADMIN, "LLMGW_PORT", "" + port,
        "LLMGW_HOST", "localhost", "LLMGW_DB", dir.resolve("gw.db").toString()));
    // Extra settings come as name/value pairs that override the defaults above, e.g.
    // ("LLMGW_INSTANCE", "node-a"); an odd count fails on the last name with
    // ArrayIndexOutOfBoundsException.
    for (int i = 0; i < env.length; i += 2) all.put(env[i], env[i + 1]);
    base = "http://localhost:" + port;
    app = new GatewayApp(all);
  }

  static int freePort() throws IOException {
    // Port 0 lets the operating system choose a free port; the socket is closed again before the
    // number is returned.
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  /** JSON written with ' for " to keep the tests short. */
  static String j(String text) {
    // Every apostrophe becomes a double quote, e.g. {'a':'b'} becomes {"a":"b"}, so text written
    // this way cannot contain a real apostrophe.
    return text.replace('\'', '"');
  }

  static HttpServer stub(String... args) throws IOException {
    // Prepends "--port 0" so the stub binds a port the system picks; url() reads the actual port
    // back from the running server.
    String[] all = new String[args.length + 2];
    all[0] = "--port";
    all[1] = "0";
    System.arraycopy(args, 0, all, 2, args.length);
    return stubs.ProviderStub.start(all);
  }

  static String url(HttpServer stub) {
    return "http://localhost:" + stub.getAddress().getPort();
  }

  /**
   * The raw response is kept so tests can read headers such as Content-Type or Retry-After.
   */
  record Res(int status, String body, HttpResponse<String> raw) {
    JsonNode json() {
      return Json.read(body, JsonNode.class);
    }
  }

  Res send(String method, String path, String token, String body, String... headers) throws Exception {
    // A null body sends no body at all; any other body passes through j() first.
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path))
        .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(j(body)));
    // A null token leaves out the Authorization header, which tests use for the unauthenticated
    // case.
    if (token != null) request.header("Authorization", "Bearer " + token);
    // Extra headers are given as alternating names and values, in the form
    // HttpRequest.Builder.headers expects.
    if (headers.length > 0) request.headers(headers);
    HttpResponse<String> response = HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    return new Res(response.statusCode(), response.body(), response);
  }

  /** An admin call that must answer 200. */
  JsonNode admin(String method, String path, String body) throws Exception {
    Res res = send(method, path, ADMIN, body);
    // The response body is the assertion message, so a failed admin call shows the gateway's
    // error.
    assertEquals(200, res.status(), res.body());
    return res.json();
  }

  Res chat(String token, String body, String... headers) throws Exception {
    return send("POST", "/v1/chat/completions", token, body, headers);
  }

  /** A chat sent without waiting for its answer. */
  CompletableFuture<HttpResponse<String>> chatAsync(String token, String body) {
    // Unlike chat(), this always sends a token and takes no extra headers.
    return HTTP.sendAsync(HttpRequest.newBuilder(URI.create(base + "/v1/chat/completions"))
        .header("Authorization", "Bearer " + token).POST(HttpRequest.BodyPublishers.ofString(j(body))).build(),
        HttpResponse.BodyHandlers.ofString());
  }

  /** A chat with one user message to the model. */
  Res ask(String token, String model) throws Exception {
    return chat(token, "{'model':'" + model + "','messages':[{'role':'user','content':'hi there'}]}");
  }

  long provider(HttpServer stub, String fields) throws Exception {
    // The nanoTime suffix keeps provider names unique across calls; fields are appended after
    // baseUrl, so they must start with a comma.
    return admin("POST", "/admin/providers", "{'name':'p" + System.nanoTime() + "','baseUrl':'" + url(stub) + "'"
        + fields + "}").get("id").asLong();
  }

  long model(long provider, String fields) throws Exception {
    // Here the fields fill the braces on their own and take no leading comma.
    return admin("POST", "/admin/providers/" + provider + "/models", "{" + fields + "}").get("id").asLong();
  }

  long gateway(String fields) throws Exception {
    return admin("POST", "/admin/gateways", "{" + fields + "}").get("id").asLong();
  }

  /** Creates a client key: {token, key}. */
  JsonNode newKey(String fields) throws Exception {
    // Fields follow the generated name, so like provider() they must start with a comma.
    return admin("POST", "/admin/keys", "{'name':'k" + System.nanoTime() + "'" + fields + "}");
  }

  String key(String fields) throws Exception {
    return newKey(fields).get("token").asText();
  }

  JsonNode row(long id) throws Exception {
    return admin("GET", "/admin/requests/" + id, null).get("request");
  }

  /** The newest log row, once it is finished: the gateway answers first and logs after. */
  JsonNode last() throws Exception {
    for (int i = 0; ; i++) {
      JsonNode row = admin("GET", "/admin/requests?limit=1", null).get(0);
      // Polls at most 51 times, 100 ms apart (about 5 s). It stops when the log is empty, when the
      // status is no longer in LogStore.OPEN, or on the last try even if the row is still open.
      if (row == null || !LogStore.OPEN.contains(row.get("status").asText()) || i == 50) return row;
      Thread.sleep(100);
    }
  }

  /** A request's stored bodies, once they are written. */
  JsonNode details(long id) throws Exception {
    for (int i = 0; ; i++) {
      JsonNode details = admin("GET", "/admin/requests/" + id, null).get("details");
      // Returns null if nothing has been written after 50 retries.
      if (details != null || i == 50) return details;
      Thread.sleep(100);
    }
  }
}
