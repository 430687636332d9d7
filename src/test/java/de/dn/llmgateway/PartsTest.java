package de.dn.llmgateway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Relay's failover decision, the stream reader, content detection and AdminConfig's checks. */
class PartsTest {

  @Test
  void onlyServerErrorsRateLimitsAndAuthFailOver() {
    for (int code : List.of(500, 502, 503, 429, 401, 403)) assertTrue(Relay.failover(code), "" + code);
    for (int code : List.of(400, 404, 413, 422)) assertFalse(Relay.failover(code), "" + code);
  }

  @Test
  void streamCollectorJoinsEventsSplitAcrossPieces() {
    String sse = "data: {\"model\":\"m\",\"choices\":[{\"index\":0,\"delta\":{\"content\":\"Grüße\"}}]}\r\n\r\n"
        + ": keep-alive\n\n"
        + "data: {\"choices\":[{\"index\":0,\"delta\":{\"content\":\" aus Köln\"},\"finish_reason\":\"stop\"}]}\n\n"
        + "data: {\"choices\":[],\"usage\":{\"prompt_tokens\":4,\"completion_tokens\":3}}\n\ndata: [DONE]\n\n";
    byte[] bytes = sse.getBytes(StandardCharsets.UTF_8);
    StreamCollector collector = new StreamCollector();
    assertEquals(0, collector.estimatedTokens());
    // Pieces of 7 bytes split the events and the two-byte umlauts.
    for (int i = 0; i < bytes.length; i += 7) collector.feed(bytes, i, Math.min(7, bytes.length - i));
    JsonNode answer = Json.tree(collector.assembled());
    assertEquals("Grüße aus Köln", answer.at("/choices/0/content").asText());
    assertEquals("stop", answer.at("/choices/0/finish_reason").asText());
    assertEquals(3, collector.usage().get("completion_tokens").asInt());
    assertEquals(4, collector.estimatedTokens()); // 14 characters
  }

  @Test
  void contentKindsAndPreview() {
    var body = Json.object(Gw.j("{'messages':[{'role':'user','content':'first'},{'role':'assistant','content':'no'},"
        + "{'role':'user','content':[{'type':'input_audio'},{'type':'text','text':'last words'},{'type':'image_url'}]}]}"));
    assertEquals(List.of("audio", "image", "text"), List.copyOf(Content.detect(body)));
    assertEquals("last", Content.lastUserText(body, 4));
    assertEquals(Set.of(), Content.detect(Json.object("{}")));
    assertNull(Content.lastUserText(Json.object("{}"), 40));
  }

  @Test
  void adminConfigValidatesAndKeepsSecrets() throws Exception {
    Gw gw = new Gw();
    HttpServer stub = Gw.stub("--key", "sk-kept");
    JsonNode provider = gw.admin("POST", "/admin/providers", "{'name':'p','baseUrl':'" + Gw.url(stub)
        + "','apiKey':'sk-kept','timeoutSeconds':0,'maxConcurrency':-3,'apiKeyEncrypted':'forged'}");
    assertEquals(5, provider.get("timeoutSeconds").asInt());
    assertEquals(0, provider.get("maxConcurrency").asInt());
    long p = provider.get("id").asLong();
    assertFalse(gw.app.config.snapshot().provider(p).get().apiKeyEncrypted.equals("forged"));
    assertEquals(400, gw.send("POST", "/admin/providers", Gw.ADMIN, "{'baseUrl':'http://x'}").status());
    assertEquals(400, gw.send("POST", "/admin/providers/99/models", Gw.ADMIN, "{'modelId':'m'}").status());
    assertEquals(400, gw.send("POST", "/admin/providers/" + p + "/models", Gw.ADMIN, "{'modelId':' '}").status());
    assertEquals(404, gw.send("PUT", "/admin/providers/99", Gw.ADMIN, "{}").status());
    assertEquals(400, gw.send("POST", "/admin/gateways", Gw.ADMIN, "{'name':'g','targets':[{'providerId':99}]}").status());
    assertEquals(400, gw.send("POST", "/admin/gateways", Gw.ADMIN, "{'name':'g','modelMode':'mixed'}").status());
    JsonNode g = gw.admin("POST", "/admin/gateways", "{'name':'g','maxAttempts':50}");
    assertEquals(10, g.get("maxAttempts").asInt());
    assertEquals(400, gw.send("POST", "/admin/gateways", Gw.ADMIN, "{'name':'g'}").status());
    assertEquals(400, gw.send("PUT", "/admin/gateways/" + g.get("id"), Gw.ADMIN, "{'fallbackGatewayId':" + g.get("id") + "}").status());
    assertEquals(400, gw.send("POST", "/admin/keys", Gw.ADMIN, "{'name':''}").status());
    assertEquals(400, gw.send("PUT", "/admin/settings", Gw.ADMIN, "[1]").status());
    assertEquals(400, gw.send("POST", "/admin/rules", Gw.ADMIN, "not json").status());
    // A restarted gateway on the same file still decrypts the stored provider key.
    gw.model(p, "'modelId':'m'");
    String token = gw.key("");
    Gw again = new Gw(gw.dir);
    assertEquals(200, again.ask(token, "m").status());
    stub.stop(0);
  }
}
