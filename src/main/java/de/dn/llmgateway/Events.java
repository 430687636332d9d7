package de.dn.llmgateway;

import io.undertow.Handlers;
import io.undertow.server.HttpHandler;
import io.undertow.server.handlers.sse.ServerSentEventConnection;
import io.undertow.server.handlers.sse.ServerSentEventHandler;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sendet jede Änderung eines Anfragewertes an alle, die gerade mit dem Live-Fenster verbunden sind.
 * Ohne Empfänger passiert gar nichts.
 */
public final class Events {

  private final ServerSentEventHandler handler =
      Handlers.serverSentEvents(
          (connection, lastEventId) -> {
            // Sends a keep-alive every 15 seconds on each connection.
            connection.setKeepAliveTime(15_000);
          });

  public HttpHandler handler() {
    return handler;
  }

  /** Meldet, welche Werte zu einer Anfrage dazugekommen sind. */
  public void log(long requestId, Map<String, Object> changes) {
    // Skips JSON serialization entirely when nobody listens.
    if (handler.getConnections().isEmpty()) return;
    Map<String, Object> data = new LinkedHashMap<>();
    data.put("id", requestId);
    // An "id" key in changes would overwrite the request id.
    data.putAll(changes);
    String json = Json.write(data);
    for (ServerSentEventConnection connection : handler.getConnections()) {
      // Every message goes out as event type "llm_log".
      connection.send(json, "llm_log", null, null);
    }
  }

  public int listeners() {
    return handler.getConnections().size();
  }
}
