package de.dn.llmgateway;

import io.undertow.server.HttpServerExchange;
import io.undertow.util.Headers;
import io.undertow.util.HttpString;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** Kleine Helfer für Undertow: Anfragen lesen, Antworten schreiben. */
public final class Http {
  private Http() {}

  /** The token of "Authorization: Bearer …", or null. */
  public static String bearer(HttpServerExchange exchange) {
    String header = exchange.getRequestHeaders().getFirst(Headers.AUTHORIZATION);
    if (header == null || !header.regionMatches(true, 0, "Bearer ", 0, 7)) return null;
    String token = header.substring(7).trim();
    return token.isEmpty() ? null : token;
  }

  /**
   * Reads the whole body as UTF-8 in blocking mode, which is started here when it is not yet. More
   * than max bytes give an IOException that names the limit.
   */
  public static String body(HttpServerExchange exchange, int max) throws IOException {
    if (!exchange.isBlocking()) exchange.startBlocking();
    InputStream in = exchange.getInputStream();
    byte[] data = in.readNBytes(max + 1);
    if (data.length > max) {
      throw new IOException("Die Anfrage ist größer als " + max + " Bytes.");
    }
    return new String(data, StandardCharsets.UTF_8);
  }

  public static void json(HttpServerExchange exchange, int status, Object value) {
    send(exchange, status, "application/json", Json.write(value));
  }

  /** Antwortet in der Fehlerform der OpenAI-API, mit zusätzlichen Köpfen (oder null). */
  public static void error(HttpServerExchange exchange, int status, String type, String code,
      String message, Map<String, String> headers) {
    if (headers != null) {
      headers.forEach((name, value) -> exchange.getResponseHeaders().put(HttpString.tryFromString(name), value));
    }
    send(exchange, status, "application/json", errorBody(message, type, code));
  }

  public static String errorBody(String message, String type, String code) {
    Map<String, Object> error = new LinkedHashMap<>();
    error.put("message", message);
    error.put("type", type);
    error.put("code", code);
    return Json.write(Map.of("error", error));
  }

  public static void send(HttpServerExchange exchange, int status, String contentType, String body) {
    exchange.setStatusCode(status);
    exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, contentType + "; charset=utf-8");
    exchange.getResponseSender().send(body, StandardCharsets.UTF_8);
  }

  /** Die Adresse des Absenders, wie Protokoll und Regeln sie sehen. */
  public static String clientIp(HttpServerExchange exchange) {
    return exchange.getSourceAddress().getAddress().getHostAddress();
  }
}
