package de.dn.llmgateway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dn.llmgateway.Entities.Gateway;
import de.dn.llmgateway.Entities.Target;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Router, Strategies and Rules on a configuration built in memory. */
class RoutingTest {
  final List<Entities.Provider> providers = new ArrayList<>();
  final List<Entities.Model> models = new ArrayList<>();
  final List<Gateway> gateways = new ArrayList<>();
  final List<Entities.Rule> rules = new ArrayList<>();
  final List<Entities.Rule> hits = new ArrayList<>();
  final GatewayState state = new GatewayState();
  final Entities.ApiKey key = new Entities.ApiKey();

  Entities.Provider provider(long id) {
    Entities.Provider p = new Entities.Provider();
    p.id = id;
    p.name = "p" + id;
    providers.add(p);
    return p;
  }

  void model(long provider, String id, long price) {
    Entities.Model m = new Entities.Model();
    m.providerId = provider;
    m.modelId = id;
    m.inputMicrosPerMtok = price;
    models.add(m);
  }

  static Target target(long provider, String model, int sort, int weight) {
    Target t = new Target();
    t.providerId = provider;
    t.modelId = model;
    t.sort = sort;
    t.weight = weight;
    return t;
  }

  Gateway gateway(long id, String strategy, Target... targets) {
    Gateway g = new Gateway();
    g.id = id;
    g.name = "g" + id;
    g.strategy = strategy;
    g.targets = new ArrayList<>(List.of(targets));
    gateways.add(g);
    return g;
  }

  Entities.Rule rule(String phase, String action, String field, String op, String value) {
    Entities.Rule r = new Entities.Rule();
    r.id = rules.size() + 1;
    r.phase = phase;
    r.action = action;
    r.match = List.of(condition(field, op, value));
    rules.add(r);
    return r;
  }

  static Entities.Condition condition(String field, String op, String value) {
    Entities.Condition c = new Entities.Condition();
    c.field = field;
    c.op = op;
    c.value = value;
    return c;
  }

  ConfigStore.Snapshot snapshot() {
    return new ConfigStore.Snapshot(providers, models, gateways, List.of(key), rules);
  }

  Router.Plan plan(String model, String... content) {
    Map<String, Object> facts = new HashMap<>(Map.of("model", model, "app", "app"));
    return Router.plan(snapshot(), key, model, facts, Set.of(content), state, "session", hits::add);
  }

  static List<String> sent(Router.Plan plan) {
    return plan.attempts().stream().map(a -> a.provider().id + ":" + a.sendModel()).toList();
  }

  @Test
  void allowListsRefuseOrFilter() {
    provider(1);
    provider(2);
    model(1, "m", 0);
    model(2, "m", 0);
    gateway(5, "priority", target(1, "m", 0, 1));
    key.allow.providers = List.of(2L);
    assertEquals(List.of("2:m"), sent(plan("m")));
    key.allow.models = List.of("x");
    assertEquals("model_not_allowed", plan("m").failure().code());
    key.allow.models = List.of();
    key.allow.gateways = List.of(6L);
    assertEquals("gateway_not_allowed", plan("g5").failure().code());
  }

  @Test
  void preRulesOverrideRouting() {
    provider(1);
    provider(2);
    gateway(5, "priority", target(1, "pinned", 0, 1));
    Entities.Rule toProvider = rule("pre", "provider", "app", "eq", "APP");
    toProvider.targetProviderId = 2L;
    toProvider.stop = false;
    assertEquals(List.of("2:asked"), sent(plan("asked")));
    Entities.Rule toGateway = rule("pre", "gateway", "model", "starts_with", "ask");
    toGateway.targetGatewayId = 5L;
    assertEquals(List.of("1:pinned"), sent(plan("asked")));
    assertEquals(List.of(toProvider, toGateway), hits.subList(1, 3));
    toGateway.targetGatewayId = 99L;
    assertEquals("model_not_found", plan("asked").failure().code());
    rule("pre", "block", "model", "eq", "other");
    assertEquals("blocked_by_rule", plan("other").failure().code());
    Entities.Rule rewrite = rule("pre", "rewrite", "model", "eq", "old");
    rewrite.rewriteModel = "new";
    rules.remove(toProvider);
    rules.remove(toGateway);
    model(1, "new", 0);
    assertEquals(List.of("1:new"), sent(plan("old")));
  }

  @Test
  void defaultTargetOfTheKey() {
    provider(3);
    assertEquals("model_not_found", plan("default").failure().code());
    key.defaultTarget = new Entities.DefaultTarget();
    key.defaultTarget.type = "provider";
    key.defaultTarget.providerId = 3L;
    key.defaultTarget.modelId = "fixed";
    assertEquals(List.of("3:fixed"), sent(plan("default")));
    key.defaultTarget.passModel = true;
    assertEquals(List.of("3:unknown"), sent(plan("unknown")));
    key.defaultTarget.type = "gateway";
    assertEquals("Das Standardziel ist unvollständig.", plan("unknown").failure().message());
  }

  @Test
  void fallbackChainsStopAtACycleAndSkipRefusingGateways() {
    provider(1);
    provider(2);
    Gateway a = gateway(1, "priority", target(1, "a", 0, 1));
    Gateway b = gateway(2, "priority", target(2, "b", 0, 1));
    a.fallbackGatewayId = 2L;
    b.fallbackGatewayId = 1L;
    assertEquals(List.of("1:a", "2:b"), sent(plan("g1")));
    assertEquals("g1", plan("g1").gateway());
    a.accepts = List.of("text");
    assertEquals(List.of("2:b"), sent(plan("g1", "text", "image")));
    b.accepts = List.of();
    Router.Plan refused = plan("g1", "image");
    assertEquals(400, refused.failure().status());
    assertEquals("content_not_accepted", refused.failure().code());
    b.accepts = null;
    b.targets.clear();
    a.enabled = false;
    assertEquals("no_available_target", Router.viaGateway(snapshot(), key, a, "g1", Set.of(), state, "s").failure().code());
  }

  @Test
  void unavailableProvidersComeLastAndAttemptsAreCapped() {
    provider(1).available = false;
    provider(2);
    provider(3);
    model(1, "m", 0);
    model(2, "m", 0);
    assertEquals(List.of("2:m", "1:m"), sent(plan("m")));
    Gateway g = gateway(7, "priority", target(1, "x", 0, 1), target(2, "y", 1, 1), target(3, "z", 2, 1));
    g.modelMode = "request";
    g.maxAttempts = 2;
    // In request mode the asked model is sent, except when the gateway is asked by name.
    assertEquals(List.of("2:y", "3:z"), sent(plan("g7")));
    g.failover = false;
    assertEquals(1, Router.viaGateway(snapshot(), key, g, "asked", Set.of(), state, "s").attempts().size());
    assertEquals("asked", Router.viaGateway(snapshot(), key, g, "asked", Set.of(), state, "s").attempts().get(0).sendModel());
  }

  @Test
  void postRulesRewriteOrBlock() {
    Router.Attempt attempt = new Router.Attempt(provider(1), "m", "m", null);
    Map<String, Object> facts = new HashMap<>();
    Entities.Rule rewrite = rule("post", "rewrite", "provider", "eq", "p1");
    rewrite.rewriteModel = "m2";
    rewrite.stop = false;
    rule("post", "block", "effective_model", "eq", "m3");
    assertEquals("m2", Router.post(snapshot(), attempt, facts, hits::add).sendModel());
    assertEquals("m2", facts.get("effective_model"));
    rule("post", "block", "effective_model", "eq", "m2");
    assertNull(Router.post(snapshot(), attempt, facts, hits::add));
  }

  List<Long> order(Gateway g) {
    return Strategies.order(g, g.targets, state, snapshot(), "session").stream().map(t -> t.providerId).toList();
  }

  @Test
  void strategiesOrderTargets() {
    provider(1).maxConcurrency = 4;
    provider(2);
    model(1, "m", 5);
    model(2, "m", 3);
    Gateway g = gateway(1, "priority", target(1, "m", 2, 1), target(2, "m", 1, 3));
    assertEquals(List.of(2L, 1L), order(g));
    g.strategy = "cheapest";
    assertEquals(List.of(2L, 1L), order(g));
    g.strategy = "least_busy";
    state.begin(2, "m");
    assertEquals(List.of(1L, 2L), order(g));
    g.strategy = "least_loaded"; // 0 of 4 slots beats 1 in flight at weight 3; 2 of 4 does not
    assertEquals(List.of(1L, 2L), order(g));
    state.begin(1, "m");
    state.begin(1, "m");
    assertEquals(List.of(2L, 1L), order(g));
    g.strategy = "lowest_latency";
    state.latency("1/m", 50);
    state.latency("2/m", 80);
    assertEquals(List.of(1L, 2L), order(g));
    g.strategy = "sticky";
    List<Long> first = order(g);
    for (int i = 0; i < 5; i++) assertEquals(first, order(g));
    g.strategy = "weighted";
    g.targets.get(1).weight = 0;
    for (int i = 0; i < 20; i++) assertEquals(List.of(1L, 2L), order(g));
  }

  @Test
  void roundRobinFollowsTheWeights() {
    Gateway g = gateway(1, "round_robin", target(1, "a", 0, 2), target(2, "b", 1, 1));
    List<Long> firsts = new ArrayList<>();
    for (int i = 0; i < 6; i++) firsts.add(order(g).get(0));
    assertEquals(List.of(1L, 2L, 1L, 1L, 2L, 1L), firsts);
  }

  @Test
  void rulesOnSingleFacts() {
    assertTrue(Rules.holds(condition("model", "eq", "GPT-4"), "gpt-4"));
    assertTrue(Rules.holds(condition("model", "neq", "x"), null));
    assertTrue(Rules.holds(condition("model", "in", "a, GPT-4 ,"), "gpt-4"));
    assertFalse(Rules.holds(condition("model", "not_in", "a,gpt-4"), "GPT-4"));
    assertTrue(Rules.holds(condition("model", "ends_with", "-MINI"), "o4-mini"));
    assertTrue(Rules.holds(condition("ip", "regex", "^10\\.0\\."), "10.0.0.7"));
    assertFalse(Rules.holds(condition("ip", "regex", "(["), "(["));
    assertTrue(Rules.holds(condition("app", "not_exists", ""), ""));
    assertFalse(Rules.holds(condition("app", "exists", ""), null));
    assertFalse(Rules.holds(condition("app", "like", "a"), "a"));
  }

  @Test
  void rulesOnManyValuedFacts() {
    Set<String> content = Set.of("text", "image");
    assertTrue(Rules.holds(condition("content", "contains", "image"), content));
    assertFalse(Rules.holds(condition("content", "contains", "ima"), content));
    assertFalse(Rules.holds(condition("content", "neq", "image"), content));
    assertTrue(Rules.holds(condition("content", "in", "audio,image"), content));
    assertTrue(Rules.holds(condition("content", "not_in", "audio,file"), content));
    assertTrue(Rules.holds(condition("content", "starts_with", "IM"), content));
    assertTrue(Rules.holds(condition("content", "not_exists", ""), Set.of()));
    Entities.Rule both = rule("pre", "block", "content", "contains", "image");
    both.match = List.of(both.match.get(0), condition("model", "eq", "m"));
    assertFalse(Rules.matches(both, Map.of("content", content, "model", "n")));
    assertTrue(Rules.matches(new Entities.Rule(), Map.of()));
  }

  @Test
  void ruleProblems() {
    Entities.Rule r = rule("pre", "gateway", "model", "eq", "x");
    assertEquals("Gateway fehlt", Rules.problem(r));
    r.targetGatewayId = 1L;
    assertNull(Rules.problem(r));
    r.phase = "post";
    assertEquals("Nach der Auswahl geht nur rewrite oder block", Rules.problem(r));
    r.action = "rewrite";
    assertEquals("Modell fehlt", Rules.problem(r));
    r.phase = "during";
    assertEquals("Phase muss pre oder post sein", Rules.problem(r));
    r.phase = "pre";
    r.action = "jump";
    assertEquals("Unbekannte Aktion: jump", Rules.problem(r));
    r.action = "block";
    r.match = List.of(condition("colour", "eq", "x"));
    assertEquals("Unbekanntes Feld: colour", Rules.problem(r));
    r.match = List.of(condition("model", "like", "x"));
    assertEquals("Unbekannter Vergleich: like", Rules.problem(r));
    r.match = List.of(condition("model", "regex", "(["));
    assertTrue(Rules.problem(r).startsWith("Ungültiger regulärer Ausdruck"));
  }
}
