package de.dn.llmgateway;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Die Seite zu den Providern: sie sprechen die Chat-API von OpenAI. */
public final class Upstream {
  /** Health checks and model lists wait at most this long, whatever the provider's timeout. */
  private static final int CHECK_SECONDS = 30;

  private final Secrets secrets;
  private final HttpClient client = HttpClient.newBuilder()
      .version(HttpClient.Version.HTTP_1_1)
      .connectTimeout(Duration.ofSeconds(10))
      .build();

  public Upstream(Secrets secrets) {
    this.secrets = secrets;
  }

  /** Die API-Wurzel des Providers, auf /v1 endend, ohne Schrägstrich am Ende. */
  public static String v1(String baseUrl) {
    String root = baseUrl.trim().replaceAll("/+$", "");
    return root.endsWith("/v1") ? root : root + "/v1";
  }

  /**
   * POST v1/chat/completions; the response whatever its status. A failed connect comes out as
   * ConnectException or HttpConnectTimeoutException.
   */
  public HttpResponse<InputStream> chat(Entities.Provider provider, String body,
      Map<String, String> headers, boolean stream) throws IOException, InterruptedException {
    HttpRequest.Builder request = request(provider, "/chat/completions", provider.timeoutSeconds)
        .header("Content-Type", "application/json")
        .header("Accept", stream ? "text/event-stream" : "application/json")
        .POST(HttpRequest.BodyPublishers.ofString(body));
    headers.forEach(request::header);
    return client.send(request.build(), HttpResponse.BodyHandlers.ofInputStream());
  }

  /** GET v1/models: the ids under "data". A status of 400 or more is an IOException. */
  public List<String> models(Entities.Provider provider) throws IOException, InterruptedException {
    HttpResponse<String> response = get(provider);
    if (response.statusCode() >= 400) {
      throw new IOException("HTTP " + response.statusCode() + " " + shorten(response.body()));
    }
    JsonNode answer = Json.object(response.body());
    if (answer == null) throw new IOException("Keine Modell-Liste: " + shorten(response.body()));
    List<String> ids = new ArrayList<>();
    for (JsonNode model : answer.path("data")) {
      if (model.hasNonNull("id")) ids.add(model.get("id").asText());
    }
    return ids;
  }

  /** null when GET v1/models answers below 400, else a short error text. */
  public String check(Entities.Provider provider) {
    try {
      HttpResponse<String> response = get(provider);
      return response.statusCode() < 400 ? null
          : "HTTP " + response.statusCode() + " " + shorten(response.body());
    } catch (IOException e) {
      return e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return "Abgebrochen.";
    }
  }

  private HttpResponse<String> get(Entities.Provider provider) throws IOException, InterruptedException {
    return client.send(request(provider, "/models", Math.min(CHECK_SECONDS, provider.timeoutSeconds))
        .GET().build(), HttpResponse.BodyHandlers.ofString());
  }

  /** Address, timeout, the provider's key (decrypted) and its extra headers. */
  private HttpRequest.Builder request(Entities.Provider provider, String path, int seconds)
      throws IOException {
    HttpRequest.Builder request;
    try {
      request = HttpRequest.newBuilder(URI.create(v1(provider.baseUrl) + path))
          .timeout(Duration.ofSeconds(Math.max(1, seconds)));
    } catch (IllegalArgumentException e) {
      throw new IOException("Ungültige Adresse: " + provider.baseUrl, e);
    }
    if (provider.apiKeyEncrypted != null && !provider.apiKeyEncrypted.isEmpty()) {
      try {
        request.header("Authorization", "Bearer " + secrets.decrypt(provider.apiKeyEncrypted));
      } catch (IllegalStateException e) {
        throw new IOException(e.getMessage(), e);
      }
    }
    if (provider.extraHeaders != null) provider.extraHeaders.forEach(request::header);
    return request;
  }

  /** Ein Fehlertext des Providers, passend gemacht für eine einzeilige Meldung. */
  public static String shorten(String text) {
    if (text == null) return "";
    String line = text.replaceAll("\\s+", " ").trim();
    return line.length() > 300 ? line.substring(0, 300) + "…" : line;
  }
}
