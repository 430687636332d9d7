/*
 * Runs the gateway's user jobs end to end against one shared Gw and three provider stubs, all
 * started once in @BeforeAll. Methods run in name order, job01 to job23. Because every test uses
 * the same gateway and database, later tests see the keys, providers and log rows of earlier ones.
 * Tests therefore use their own model and gateway names, restore any setting they change in a
 * finally block, and call gw.last() or waitFor() wherever the log is written after the answer.
 */
package de.dn.llmgateway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** One test for each job in JOBS.md, against a started gateway and the provider stand-in. */
@TestMethodOrder(MethodOrderer.MethodName.class)
class JobsTest {
  /**
   * Given to the ok stub as its required key and to providers as apiKey; job22 checks that it
   * never appears in the export.
   */
  static final String SECRET = "provider-secret-123";
  static Gw gw;
  /**
   * Offers models m1 and m2, which is why job11 expects the provider test and fetch-models to
   * report 2.
   */
  static HttpServer ok;
  /**
   * Answers after 1000 ms, which job13 relies on for a latency of at least 1000 ms.
   */
  static HttpServer slow;
  /**
   * Answers with status 500; job08 expects its error code stub_status_500 to reach the client.
   */
  static HttpServer failing;

  @BeforeAll
  static void start() throws Exception {
    // One gateway for the whole class; a test that needs a fresh database builds its own Gw.
    gw = new Gw();
    ok = Gw.stub("--key", SECRET, "--models", "m1,m2");
    slow = Gw.stub("--delay-ms", "1000");
    failing = Gw.stub("--status", "500");
  }

  /** A provider at the stand-in with one priced model; returns the provider id. */
  static long priced(String model) throws Exception {
    // The leading comma is needed because provider() appends the fields after baseUrl.
    long p = gw.provider(ok, ",'apiKey':'" + SECRET + "'");
    // The prices are per million tokens, so 2,000,000 and 10,000,000 micros mean 2 and 10 micros
    // per token; job03 and job16 expect 34 from this.
    gw.model(p, "'modelId':'" + model + "','inputMicrosPerMtok':2000000,'outputMicrosPerMtok':10000000");
    return p;
  }

  static String dead() throws Exception {
    // The port was free a moment ago and its probe socket is closed, so a provider at this URL
    // fails to connect.
    return "http://localhost:" + Gw.freePort();
  }

  /**
   * Lets waitFor conditions call admin helpers, which throw checked exceptions.
   */
  interface Check {
    boolean ok() throws Exception;
  }

  static void waitFor(Check done) throws Exception {
    // Checks up to 100 times, 100 ms apart (about 10 s), then asserts once more so the failure
    // message is reported.
    for (int i = 0; i < 100 && !done.ok(); i++) Thread.sleep(100);
    assertTrue(done.ok(), "nicht eingetreten");
  }

  /** The entry with this id in a listed array. */
  static JsonNode find(JsonNode list, long id) {
    // Throws with the whole list in the message if the id is missing.
    for (JsonNode item : list) if (item.get("id").asLong() == id) return item;
    throw new AssertionError("Id " + id + " fehlt in " + list);
  }

  /**
   * Builds the database directly, without a running gateway, so that two open rows exist under
   * different instance names before the node starts.
   */
  @Test
  void job01StartRecoversOnlyItsOwnOpenRequests() throws Exception {
    Path dir = Files.createTempDirectory("gw");
    Db db = new Db(dir.resolve("gw.db"));
    long mine = new LogStore(db, "node-a").insert(Map.of("status", "sent"));
    long other = new LogStore(db, "node-b").insert(Map.of("status", "sent"));
    // The Db is closed before the gateway opens the same file.
    db.close();
    // Started as node-a, the gateway cancels only rows logged under node-a and leaves node-b's row
    // untouched.
    Gw node = new Gw(dir, "LLMGW_INSTANCE", "node-a");
    assertEquals("canceled", node.row(mine).get("status").asText());
    assertEquals("sent", node.row(other).get("status").asText());
    JsonNode status = node.admin("GET", "/admin/status", null);
    assertEquals("node-a", status.get("instance").asText());
    assertTrue(status.get("version").asText().matches("\\d+\\.\\d+.*"));
    assertEquals(401, node.send("GET", "/admin/status", "wrong", null).status());
    // A map holding only LLMGW_DB, with no admin token, must make the constructor refuse to start.
    assertThrows(IllegalStateException.class, () -> new GatewayApp(Map.of("LLMGW_DB", dir.resolve("x.db").toString())));
    // Without a given name the instance is created once and kept across restarts.
    Path fresh = Files.createTempDirectory("gw");
    // Both gateways use the same gw.db, so the second must read back the instance name the first
    // one created.
    String first = new Gw(fresh).app.instance;
    assertEquals(first, new Gw(fresh).app.instance);
  }

  @Test
  void job02HealthCheckMarksUnreachableProviders() throws Exception {
    long p = gw.admin("POST", "/admin/providers", "{'name':'down','baseUrl':'" + dead() + "'}").get("id").asLong();
    // A 1 s interval makes the health check run soon; the finally block sets 30 back because the
    // gateway is shared.
    gw.admin("PUT", "/admin/settings", "{'health_interval_seconds':1}");
    try {
      // Reads the configuration snapshot in memory rather than through the admin API, to see the
      // health check's result directly.
      waitFor(() -> !gw.app.config.snapshot().provider(p).get().available);
    } finally {
      gw.admin("PUT", "/admin/settings", "{'health_interval_seconds':30}");
    }
    assertTrue(gw.app.config.snapshot().provider(p).get().lastCheckError != null);
  }

  @Test
  void job03WholeAnswerIsRelayedAndLogged() throws Exception {
    String token = gw.key("");
    priced("whole-m");
    Gw.Res res = gw.ask(token, "whole-m");
    assertEquals(200, res.status(), res.body());
    assertEquals("Echo: hi there", res.json().at("/choices/0/message/content").asText());
    JsonNode row = gw.last();
    assertEquals("done", row.get("status").asText());
    assertEquals("whole-m", row.get("effective_model").asText());
    assertEquals(2, row.get("prompt_tokens").asInt());
    assertEquals(3, row.get("completion_tokens").asInt());
    assertEquals(34.0, row.get("cost_micros").asDouble()); // 2 × 2 + 3 × 10
    assertTrue(row.get("llm_ms").isNumber() && row.get("total_ms").isNumber());
    JsonNode details = gw.details(row.get("id").asLong());
    String auth = details.at("/client_request/headers/Authorization").asText();
    // The logged Authorization header is masked: it ends in "…***" and holds no part of the full
    // token.
    assertTrue(auth.endsWith("…***") && !auth.contains(token), auth);
    assertTrue(details.at("/upstream_response/body").asText().contains("Echo: hi there"));
  }

  @Test
  void job04StreamIsRelayedWithUsageOrEstimate() throws Exception {
    String token = gw.key("");
    priced("stream-m");
    Gw.Res res = gw.chat(token, "{'model':'stream-m','stream':true,'messages':[{'role':'user','content':'a b c'}]}");
    assertEquals(200, res.status());
    assertTrue(res.raw().headers().firstValue("Content-Type").get().startsWith("text/event-stream"));
    // Splitting on "data: " gives one more part than there are events, so this expects 8 events in
    // the relayed stream.
    assertEquals(8, res.body().split("data: ").length - 1, res.body());
    JsonNode row = gw.last();
    assertEquals(3, row.get("prompt_tokens").asInt());
    assertEquals(4, row.get("completion_tokens").asInt());
    assertTrue(row.get("first_byte_ms").isNumber());
    JsonNode details = gw.details(row.get("id").asLong());
    // The gateway asks the provider for usage by adding include_usage to the upstream request,
    // even though the client did not set it.
    assertTrue(details.at("/upstream_request/body").asText().contains("\"include_usage\":true"));
    // The stored upstream stream is kept as one merged JSON object whose first choice holds the
    // whole text.
    assertEquals("Echo: a b c", Json.object(details.at("/upstream_response/body").asText()).at("/choices/0/content").asText());
    // Without usage from the provider the completion tokens are estimated from the text.
    gw.chat(token, "{'model':'stream-m','stream':true,'stream_options':{'include_usage':false},"
        + "'messages':[{'role':'user','content':'a b c'}]}");
    row = gw.last();
    // With usage switched off, no prompt count arrives, so 0 is logged rather than an estimate.
    assertEquals(0, row.get("prompt_tokens").asInt());
    assertEquals(3, row.get("completion_tokens").asInt()); // 11 characters
  }

  @Test
  void job05RefusalsBeforeRouting() throws Exception {
    JsonNode key = gw.newKey("");
    String token = key.get("token").asText();
    // No token at all, then a token the gateway never issued.
    assertEquals(401, gw.ask(null, "m").status());
    assertEquals(401, gw.ask("sk-unknown", "m").status());
    // expiresAt 1 lies at the start of the epoch, so the key is already expired when it is
    // created.
    assertEquals(401, gw.ask(gw.key(",'expiresAt':1"), "m").status());
    // The numeric id node prints as plain digits in the path.
    gw.admin("PUT", "/admin/keys/" + key.at("/key/id"), "{'enabled':false}");
    assertEquals(401, gw.ask(token, "m").status());
    token = gw.key("");
    Gw.Res res = gw.chat(token, "{'messages':[]}");
    assertEquals(400, res.status());
    assertEquals("missing_model", res.json().at("/error/code").asText());
    // One byte over MAX_BODY, and not even JSON, still yields 413 rather than a parse error, and
    // the message names the limit.
    String big = "x".repeat(ChatHandler.MAX_BODY + 1);
    res = gw.chat(token, big);
    assertEquals(413, res.status());
    assertTrue(res.json().at("/error/message").asText().contains("" + ChatHandler.MAX_BODY), res.body());
    // A body of a few MiB, over the server's default limit, is routed and answered.
    priced("big-m");
    // 3 << 20 is 3 MiB of text, which must stay under MAX_BODY for the 200 below.
    res = gw.chat(token, "{'model':'big-m','messages':[{'role':'user','content':'" + "x".repeat(3 << 20) + "'}]}");
    assertEquals(200, res.status());
    // Drain with no body switches draining on; the finally block switches it off so later tests
    // are served.
    gw.admin("POST", "/admin/drain", null);
    try {
      res = gw.ask(token, "m");
    } finally {
      gw.admin("POST", "/admin/drain", "{'on':false}");
    }
    assertEquals(503, res.status());
    // A draining gateway refuses with 503 and asks the client to retry after 5 seconds.
    assertEquals("5", res.raw().headers().firstValue("Retry-After").get());
  }

  @Test
  void job06KeyLimits() throws Exception {
    long p = priced("limit-m");
    // With 2 per minute, the third request within the minute gets 429, and it is logged as
    // rate_limited.
    String token = gw.key(",'ratePerMin':2");
    assertEquals(200, gw.ask(token, "limit-m").status());
    assertEquals(200, gw.ask(token, "limit-m").status());
    assertEquals(429, gw.ask(token, "limit-m").status());
    assertEquals("rate_limited", gw.last().get("status").asText());
    // One ask uses 2 prompt and 3 completion tokens (see job03), so 5 tokens already exceed the
    // limit of 3 and the second ask is refused.
    token = gw.key(",'tokensPerMin':3");
    assertEquals(200, gw.ask(token, "limit-m").status());
    gw.last(); // the tokens count once the answer is logged
    assertEquals("tokens_per_minute", gw.ask(token, "limit-m").json().at("/error/code").asText());
    // One ask costs 34 micros at priced() rates, above the budget of 10, so the second ask gets
    // 402.
    token = gw.key(",'monthlyBudgetMicros':10");
    assertEquals(200, gw.ask(token, "limit-m").status());
    gw.last();
    assertEquals(402, gw.ask(token, "limit-m").status());
    token = gw.key(",'maxTokensPerRequest':2");
    // The key caps max_tokens from 50 down to 2, and the answer's usage shows only 2 completion
    // tokens.
    Gw.Res res = gw.chat(token, "{'model':'limit-m','max_tokens':50,'messages':[{'role':'user','content':'a b c'}]}");
    assertEquals(2, res.json().at("/usage/completion_tokens").asInt());
    assertEquals("model_not_allowed", gw.ask(gw.key(",'allow':{'models':['other']}"), "limit-m").json().at("/error/code").asText());
    gw.gateway("'name':'limit-g','targets':[{'providerId':" + p + ",'modelId':'limit-m'}]");
    // The allow list names only gateway 999, so limit-g is refused by name.
    res = gw.ask(gw.key(",'allow':{'gateways':[999]}"), "limit-g");
    assertEquals("gateway_not_allowed", res.json().at("/error/code").asText());
    // With only provider 999 allowed, the provider serving limit-m is hidden and the model is not
    // found.
    assertEquals(404, gw.ask(gw.key(",'allow':{'providers':[999]}"), "limit-m").status());
  }

  @Test
  void job07RoutingByNameDefaultAndContent() throws Exception {
    long p = gw.provider(ok, ",'apiKey':'" + SECRET + "'");
    // The targets are listed in reverse order on purpose: priority picks the lowest sort, so
    // 'first' with sort 1 wins over 'second' with sort 2.
    long g = gw.gateway("'name':'route-g','strategy':'priority','targets':[{'providerId':" + p
        + ",'modelId':'second','sort':2},{'providerId':" + p + ",'modelId':'first','sort':1}]");
    // The key's default target is this gateway, so the model name "default" routes there too.
    String token = gw.key(",'defaultTarget':{'type':'gateway','gatewayId':" + g + "}");
    assertEquals("first", gw.ask(token, "route-g").json().get("model").asText());
    assertEquals("first", gw.ask(token, "default").json().get("model").asText());
    gw.admin("PUT", "/admin/gateways/" + g, "{'modelMode':'request'}");
    // An unknown model goes to the key's default target, which sends it on in request mode.
    assertEquals("unknown-model", gw.ask(token, "unknown-model").json().get("model").asText());
    // A key without a default target gets 404 for the same unknown model.
    assertEquals(404, gw.ask(gw.key(""), "unknown-model").status());
    // A gateway that accepts only text refuses a message with an image part with 400
    // content_not_accepted.
    gw.gateway("'name':'text-only','accepts':['text'],'targets':[{'providerId':" + p + "}]");
    Gw.Res res = gw.chat(token, "{'model':'text-only','messages':[{'role':'user','content':"
        + "[{'type':'image_url','image_url':{'url':'data:,'}}]}]}");
    assertEquals(400, res.status());
    assertEquals("content_not_accepted", res.json().at("/error/code").asText());
  }

  @Test
  void job08FailoverToTheNextTargetAndFallbackGateway() throws Exception {
    String token = gw.key("");
    long down = gw.admin("POST", "/admin/providers", "{'name':'fo-down','baseUrl':'" + dead() + "'}").get("id").asLong();
    long fail = gw.provider(failing, "");
    long good = gw.provider(ok, ",'apiKey':'" + SECRET + "'");
    // The order by sort is: unreachable, then status 500, then working, so success needs 3
    // attempts and marks the unreachable provider unavailable.
    gw.gateway("'name':'fo-g','strategy':'priority','targets':[{'providerId':" + down + ",'sort':0},"
        + "{'providerId':" + fail + ",'sort':1},{'providerId':" + good + ",'sort':2}]");
    assertEquals(200, gw.ask(token, "fo-g").status());
    assertEquals(3, gw.last().get("attempts").asInt());
    assertFalse(gw.app.config.snapshot().provider(down).get().available);
    // The last error goes back as the provider sent it.
    long down2 = gw.admin("POST", "/admin/providers", "{'name':'fo-down2','baseUrl':'" + dead() + "'}").get("id").asLong();
    long last = gw.gateway("'name':'fo-last','strategy':'priority','targets':[{'providerId':" + down2 + ",'sort':0},"
        + "{'providerId':" + fail + ",'sort':1}]");
    // When every target fails, the client gets the last target's status and error code unchanged.
    Gw.Res res = gw.ask(token, "fo-last");
    assertEquals(500, res.status());
    assertEquals("stub_status_500", res.json().at("/error/code").asText());
    // A gateway whose targets all fail hands on to its fallback.
    long rescue = gw.gateway("'name':'fo-rescue','targets':[{'providerId':" + good + ",'modelId':'rescued'}]");
    // Once a fallback gateway is set, the same failing gateway ends with the answer from the
    // fallback's target.
    gw.admin("PUT", "/admin/gateways/" + last, "{'fallbackGatewayId':" + rescue + "}");
    assertEquals("rescued", gw.ask(token, "fo-last").json().get("model").asText());
  }

  @Test
  void job09PreAndPostRulesCountTheirHits() throws Exception {
    priced("rule-real");
    String token = gw.key("");
    // stop false lets later rules still run after the rewrite, so the post rule below can match
    // too.
    long rewrite = gw.admin("POST", "/admin/rules", "{'name':'alias','action':'rewrite','rewriteModel':'rule-real',"
        + "'stop':false,'match':[{'field':'model','op':'eq','value':'rule-alias'}]}").get("id").asLong();
    // Matches only when the rewritten model is rule-real and the app dimension, sent as the
    // x-bf-dim-app header, is bot.
    long block = gw.admin("POST", "/admin/rules", "{'name':'no-bots','phase':'post','action':'block','match':"
        + "[{'field':'effective_model','op':'eq','value':'rule-real'},{'field':'app','op':'eq','value':'bot'}]}")
        .get("id").asLong();
    assertEquals("rule-real", gw.ask(token, "rule-alias").json().get("model").asText());
    // Even with no messages the request is rewritten first and then blocked, which is why the
    // rewrite rule counts 2 hits and the block rule 1.
    Gw.Res res = gw.chat(token, "{'model':'rule-alias','messages':[]}", "x-bf-dim-app", "bot");
    assertEquals(403, res.status());
    assertEquals("blocked_by_rule", res.json().at("/error/code").asText());
    JsonNode rules = gw.admin("GET", "/admin/rules", null);
    assertEquals(2, find(rules, rewrite).get("hitCount").asInt());
    assertEquals(1, find(rules, block).get("hitCount").asInt());
  }

  @Test
  void job10ProviderConcurrencyQueueTimesOut() throws Exception {
    long p = gw.provider(slow, ",'maxConcurrency':1");
    gw.model(p, "'modelId':'busy-m'");
    String token = gw.key("");
    // A queue timeout of 0 makes a request that finds the single slot taken give up at once; 900
    // is restored in finally.
    gw.admin("PUT", "/admin/settings", "{'queue_timeout_seconds':0}");
    try {
      CompletableFuture<HttpResponse<String>> first = gw.chatAsync(token, "{'model':'busy-m','messages':[]}");
      // Waits until the first request holds the provider's only slot before the second is sent.
      waitFor(() -> gw.app.state.inflightOfProvider(p) == 1);
      Gw.Res second = gw.ask(token, "busy-m");
      assertEquals(503, second.status());
      assertEquals("server_busy", second.json().at("/error/code").asText());
      assertEquals(200, first.get().statusCode());
    } finally {
      gw.admin("PUT", "/admin/settings", "{'queue_timeout_seconds':900}");
    }
  }

  @Test
  void job11Providers() throws Exception {
    long p = priced("prov-m");
    long g = gw.gateway("'name':'prov-g','targets':[{'providerId':" + p + "}]");
    JsonNode listed = find(gw.admin("GET", "/admin/providers", null), p);
    assertTrue(listed.get("hasApiKey").asBoolean());
    // The listing never returns the stored key, only a hasApiKey flag, together with the live
    // running and waiting counts.
    assertTrue(listed.get("apiKeyEncrypted").isNull() && listed.has("running") && listed.has("waiting"));
    // An update without apiKey keeps the key: the stand-in still accepts the chat.
    gw.admin("PUT", "/admin/providers/" + p, "{'notes':'kept'}");
    assertEquals(200, gw.ask(gw.key(""), "prov-m").status());
    assertEquals(2, gw.admin("POST", "/admin/providers/" + p + "/test", null).get("models").asInt());
    // Both stub models m1 and m2 are new to this provider, so both are added.
    assertEquals(2, gw.admin("POST", "/admin/providers/" + p + "/fetch-models", null).get("added").asInt());
    // An empty apiKey clears the key; the stub then refuses the chat and the gateway answers 502.
    assertFalse(gw.admin("PUT", "/admin/providers/" + p, "{'apiKey':''}").get("hasApiKey").asBoolean());
    assertEquals(502, gw.ask(gw.key(""), "prov-m").status());
    // Deleting the provider also removes its models and empties the targets of the gateway that
    // used it.
    gw.admin("DELETE", "/admin/providers/" + p, null);
    assertTrue(gw.admin("GET", "/admin/providers/" + p + "/models", null).isEmpty());
    assertTrue(gw.app.config.snapshot().gateway(g).get().targets.isEmpty());
    // A baseUrl with the ftp scheme is refused with 400.
    assertEquals(400, gw.send("POST", "/admin/providers", Gw.ADMIN, "{'name':'x','baseUrl':'ftp://x'}").status());
  }

  @Test
  void job12Models() throws Exception {
    long p = gw.provider(ok, "");
    long m = gw.model(p, "'modelId':'mod-a'");
    // Adding the same modelId twice to one provider is refused.
    assertEquals(400, gw.send("POST", "/admin/providers/" + p + "/models", Gw.ADMIN, "{'modelId':'mod-a'}").status());
    assertEquals("Label", gw.admin("PUT", "/admin/models/" + m, "{'label':'Label'}").get("label").asText());
    assertEquals(1, gw.admin("GET", "/admin/providers/" + p + "/models", null).size());
    assertTrue(gw.admin("GET", "/admin/models", null).toString().contains("\"mod-a\""));
    gw.admin("DELETE", "/admin/models/" + m, null);
    // A second delete finds nothing and answers 404.
    assertEquals(404, gw.send("DELETE", "/admin/models/" + m, Gw.ADMIN, null).status());
  }

  @Test
  void job13GatewaysShowLiveTargets() throws Exception {
    long p = gw.provider(slow, "");
    long g = gw.gateway("'name':'live-g','targets':[{'providerId':" + p + ",'modelId':'live-m'}]");
    gw.ask(gw.key(""), "live-g");
    // The figures are kept once the answer has gone out.
    waitFor(() -> {
      JsonNode target = find(gw.admin("GET", "/admin/gateways", null), g).at("/targets/0");
      // Waits until the slow answer is done and the target shows no running request and a latency
      // of at least the stub's 1000 ms delay.
      return target.get("running").asInt() == 0 && target.get("latencyMs").asLong() >= 1000;
    });
    assertEquals("live-h", gw.admin("PUT", "/admin/gateways/" + g, "{'name':'live-h'}").get("name").asText());
    // random is not an accepted strategy.
    assertEquals(400, gw.send("PUT", "/admin/gateways/" + g, Gw.ADMIN, "{'strategy':'random'}").status());
    gw.admin("DELETE", "/admin/gateways/" + g, null);
    assertTrue(gw.app.config.snapshot().gateway(g).isEmpty());
  }

  @Test
  void job14KeysRotateAndDelete() throws Exception {
    priced("key-m");
    JsonNode created = gw.newKey("");
    String token = created.get("token").asText();
    long id = created.at("/key/id").asLong();
    // The token is shown once on creation; it starts with the stored prefix, while the hash stays
    // out of both the reply and the key list.
    assertTrue(token.startsWith(created.at("/key/keyPrefix").asText()));
    assertTrue(created.at("/key/keyHash").isNull());
    assertFalse(gw.admin("GET", "/admin/keys", null).toString().contains(Secrets.hash(token)));
    // Only creation and rotation return a token, an update does not.
    assertFalse(gw.admin("PUT", "/admin/keys/" + id, "{'name':'renamed'}").has("token"));
    String rotated = gw.admin("POST", "/admin/keys/" + id + "/rotate", null).get("token").asText();
    // Rotation invalidates the old token at once and the new one works.
    assertEquals(401, gw.ask(token, "key-m").status());
    assertEquals(200, gw.ask(rotated, "key-m").status());
    gw.admin("DELETE", "/admin/keys/" + id, null);
    assertEquals(401, gw.ask(rotated, "key-m").status());
  }

  @Test
  void job15RulesAreValidated() throws Exception {
    long id = gw.admin("POST", "/admin/rules", "{'name':'r','action':'block','match':[{'field':'app','op':'eq','value':'none'}]}")
        .get("id").asLong();
    // A post-phase rule with the gateway action is refused, as is a match on an unknown field.
    assertEquals(400, gw.send("POST", "/admin/rules", Gw.ADMIN, "{'phase':'post','action':'gateway'}").status());
    assertEquals(400, gw.send("PUT", "/admin/rules/" + id, Gw.ADMIN, "{'match':[{'field':'colour'}]}").status());
    assertFalse(gw.admin("PUT", "/admin/rules/" + id, "{'enabled':false}").get("enabled").asBoolean());
    // A regex match with a null value is accepted.
    gw.admin("PUT", "/admin/rules/" + id, "{'match':[{'field':'app','op':'regex','value':null}]}");
    gw.admin("DELETE", "/admin/rules/" + id, null);
    assertEquals(404, gw.send("DELETE", "/admin/rules/" + id, Gw.ADMIN, null).status());
  }

  @Test
  void job16RequestLogFiltersDetailsAndStats() throws Exception {
    priced("log-m");
    String token = gw.key("");
    gw.ask(token, "log-m");
    // A request for an unknown model is still logged under the requested name.
    gw.ask(token, "log-missing");
    gw.last();
    // gw.last() waits only for the newest row, so the earlier log-m row is awaited here.
    waitFor(() -> gw.admin("GET", "/admin/requests?model=log-m&status=done", null).size() == 1);
    JsonNode done = gw.admin("GET", "/admin/requests?model=log-m&status=done", null);
    assertEquals(1, done.size());
    assertEquals(1, gw.admin("GET", "/admin/requests?model=log-missing", null).size());
    assertTrue(gw.details(done.get(0).get("id").asLong()) != null);
    // A non-numeric limit is refused with 400.
    assertEquals(400, gw.send("GET", "/admin/requests?limit=x", Gw.ADMIN, null).status());
    JsonNode stats = gw.admin("GET", "/admin/stats?model=log-m", null);
    assertEquals(1, stats.get("requests").asInt());
    assertEquals(34.0, stats.at("/cost/0/cost_micros").asDouble());
    // Every logged row, up to 500, must come back in ascending total_tokens order.
    JsonNode sorted = gw.admin("GET", "/admin/requests?sort=total_tokens&dir=asc&limit=500", null);
    for (int i = 1; i < sorted.size(); i++) {
      assertTrue(sorted.get(i - 1).get("total_tokens").asLong() <= sorted.get(i).get("total_tokens").asLong());
    }
  }

  @Test
  void job17CancelEndsStreamsWholeChatsAndQueuedOnes() throws Exception {
    long p = gw.provider(slow, "");
    gw.model(p, "'modelId':'cancel-m'");
    String token = gw.key("");
    // Waits until requests left over from earlier tests are finished, so the counts below cover
    // only this test.
    waitFor(() -> gw.app.state.active() == 0);
    CompletableFuture<HttpResponse<String>> stream = gw.chatAsync(token, "{'model':'cancel-m','stream':true,"
        + "'messages':[{'role':'user','content':'one two three four five six'}]}");
    waitFor(() -> gw.app.state.active() == 1);
    // The stream is the only running request, so the first running row is its own.
    long id = gw.admin("GET", "/admin/requests?status=running", null).get(0).get("id").asLong();
    assertTrue(gw.admin("POST", "/admin/requests/" + id + "/cancel", null).get("canceled").asBoolean());
    // A canceled stream ends with a request_canceled error event and is logged with status 499.
    assertTrue(stream.get().body().contains("request_canceled"));
    waitFor(() -> gw.row(id).get("status").asText().equals("canceled"));
    assertEquals(499, gw.row(id).get("http_status").asInt());
    // Canceling again, or canceling all running requests, finds nothing left to stop.
    assertFalse(gw.admin("POST", "/admin/requests/" + id + "/cancel", null).get("canceled").asBoolean());
    assertEquals(0, gw.admin("POST", "/admin/requests/cancel-running", null).get("canceled").asInt());

    // A whole chat waiting for its answer, and one waiting for the provider's only slot, end at once.
    long q = gw.provider(Gw.stub("--delay-ms", "5000"), ",'maxConcurrency':1");
    gw.model(q, "'modelId':'queue-m'");
    CompletableFuture<HttpResponse<String>> sent = gw.chatAsync(token, "{'model':'queue-m','messages':[]}");
    waitFor(() -> gw.app.state.inflightOfProvider(q) == 1);
    long sentId = gw.admin("GET", "/admin/requests?status=running", null).get(0).get("id").asLong();
    CompletableFuture<HttpResponse<String>> queued = gw.chatAsync(token, "{'model':'queue-m','messages':[]}");
    waitFor(() -> gw.app.state.waiting(q) == 1);
    long queuedId = gw.admin("GET", "/admin/requests?status=waiting", null).get(0).get("id").asLong();
    assertTrue(gw.admin("POST", "/admin/requests/" + queuedId + "/cancel", null).get("canceled").asBoolean());
    // The queued chat must end within 2 s, well before the 5 s delay would free the slot.
    assertEquals(499, queued.get(2, TimeUnit.SECONDS).statusCode());
    // Only the sending chat is still running, so cancel-running counts 1.
    assertEquals(1, gw.admin("POST", "/admin/requests/cancel-running", null).get("canceled").asInt());
    assertTrue(sent.get(2, TimeUnit.SECONDS).body().contains("request_canceled"));
    for (long canceled : new long[] {queuedId, sentId}) {
      waitFor(() -> gw.row(canceled).get("status").asText().equals("canceled"));
      assertEquals(499, gw.row(canceled).get("http_status").asInt());
    }
    assertEquals(0, gw.app.state.waiting(q));
  }

  @Test
  void job18CostsRecalculatedSetAndReset() throws Exception {
    // Starts from the 34 micros cost of one ask at priced() rates.
    long p = priced("cost-m");
    gw.ask(gw.key(""), "cost-m");
    long id = gw.last().get("id").asLong();
    JsonNode row = gw.admin("PUT", "/admin/requests/" + id + "/cost", "{'cost_micros':5}");
    // A manual cost is flagged, and recalculation leaves it at 5.
    assertEquals(1, row.get("cost_manual").asInt());
    assertEquals(5.0, gw.admin("POST", "/admin/requests/" + id + "/recalc", null).get("cost_micros").asDouble());
    long m = gw.admin("GET", "/admin/providers/" + p + "/models", null).get(0).get("id").asLong();
    gw.admin("PUT", "/admin/models/" + m, "{'outputMicrosPerMtok':20000000}");
    // Clearing the manual cost recalculates it at the new output price: 2 × 2 + 3 × 20 = 64.
    assertEquals(64.0, gw.admin("PUT", "/admin/requests/" + id + "/cost", "{'cost_micros':null}").get("cost_micros").asDouble());
    gw.admin("PUT", "/admin/models/" + m, "{'inputMicrosPerMtok':0}");
    assertTrue(gw.admin("POST", "/admin/requests/recalc-all", null).get("recalculated").asInt() >= 1);
    // With the input price at 0, recalc-all gives 0 + 3 × 20 = 60.
    assertEquals(60.0, gw.row(id).get("cost_micros").asDouble());
  }

  @Test
  void job19PruneDeletesOldRows() throws Exception {
    gw.ask(gw.key(""), "prune-unknown");
    // A retention of 0 days makes every row old enough to prune; 365 is restored in finally.
    gw.admin("PUT", "/admin/settings", "{'retention_days':0}");
    try {
      assertTrue(gw.admin("POST", "/admin/prune", null).get("deleted").asInt() >= 1);
    } finally {
      gw.admin("PUT", "/admin/settings", "{'retention_days':365}");
    }
    assertEquals(0, gw.admin("GET", "/admin/requests?model=prune-unknown", null).size());
    // With 365 days restored, the newer rows stay and nothing is deleted.
    assertEquals(0, gw.admin("POST", "/admin/prune", null).get("deleted").asInt());
  }

  @Test
  void job20Settings() throws Exception {
    // The settings endpoint returns exactly the keys of Settings.DEFAULTS, and a non-boolean
    // log_enabled is refused.
    assertEquals(Settings.DEFAULTS.keySet(), Json.MAPPER.convertValue(gw.admin("GET", "/admin/settings", null), Map.class).keySet());
    assertEquals(400, gw.send("PUT", "/admin/settings", Gw.ADMIN, "{'log_enabled':'maybe'}").status());
    priced("quiet-m");
    String token = gw.key("");
    gw.ask(token, "quiet-m");
    long before = gw.last().get("id").asLong();
    JsonNode all = gw.admin("PUT", "/admin/settings", "{'log_preview_chars':2,'log_enabled':false}");
    try {
      // Settings come back as strings, so the 2 is read as "2".
      assertEquals("2", all.get("log_preview_chars").asText());
      assertEquals(200, gw.ask(token, "quiet-m").status());
      // With logging off the chat is still served, but no new row appears, so the newest id is
      // unchanged.
      assertEquals(before, gw.last().get("id").asLong());
    } finally {
      gw.admin("PUT", "/admin/settings", "{'log_preview_chars':40,'log_enabled':true}");
    }
  }

  @Test
  void job21StatusAndDrain() throws Exception {
    // Drain can be switched on and off by the on flag, and the reply is the gateway status, which
    // includes the active count.
    JsonNode status = gw.admin("POST", "/admin/drain", "{'on':true}");
    assertTrue(status.get("draining").asBoolean());
    status = gw.admin("POST", "/admin/drain", "{'on':false}");
    assertFalse(status.get("draining").asBoolean());
    assertEquals(0, status.get("active").asInt());
    assertEquals(gw.app.instance, gw.admin("GET", "/admin/status", null).get("instance").asText());
  }

  @Test
  void job22ExportLeavesOutSecrets() throws Exception {
    priced("export-m");
    String token = gw.key("");
    Gw.Res res = gw.send("GET", "/admin/export", Gw.ADMIN, null);
    assertEquals(200, res.status());
    JsonNode all = res.json();
    // The export holds settings, providers and keys, but neither the provider secret nor the key
    // hash.
    assertTrue(all.has("settings") && all.get("providers").size() > 0 && all.get("keys").size() > 0);
    assertFalse(res.body().contains(SECRET));
    assertFalse(res.body().contains(Secrets.hash(token)));
    for (JsonNode p : all.get("providers")) assertTrue(p.get("apiKeyEncrypted").isNull());
  }

  @Test
  void job23LiveStreamSendsLogChanges() throws Exception {
    // The live stream is read line by line as server-sent events.
    CompletableFuture<HttpResponse<Stream<String>>> events = Gw.HTTP.sendAsync(HttpRequest.newBuilder(
        URI.create(gw.base + "/admin/stream")).header("Authorization", "Bearer " + Gw.ADMIN).build(),
        HttpResponse.BodyHandlers.ofLines());
    Stream<String> lines = events.get().body();
    // Waits until the gateway has registered this listener, so the log change below is not missed.
    waitFor(() -> gw.app.events.listeners() == 1);
    gw.ask(gw.key(""), "live-unknown");
    // Reading lines blocks, so it runs on another thread with a 10 s limit until the llm_log event
    // arrives.
    assertTrue(CompletableFuture.supplyAsync(() -> lines.anyMatch(line -> line.equals("event:llm_log")))
        .get(10, TimeUnit.SECONDS));
    // Closing the line stream ends the connection; a wrong token is refused with 401.
    lines.close();
    assertEquals(401, gw.send("GET", "/admin/stream", "wrong", null).status());
  }
}
