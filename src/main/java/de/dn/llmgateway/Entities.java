/*
 * Plain data classes with public fields that make up the configuration. ConfigStore stores them as
 * JSON in the documents table and reads and assigns each top-level entity's id through its public
 * id field. Field initializers are the values a freshly created object starts with.
 */
package de.dn.llmgateway;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Die Bausteine der Konfiguration. */
public final class Entities {
  private Entities() {}

  /** Einer der austauschbaren Anbieter. */
  public static final class Provider {
    /**
     * 0 means not yet stored; ConfigStore.save then assigns the next id for this kind.
     */
    public long id;
    public String name = "";
    public boolean enabled = true;
    public String type = "openai_compatible";
    public String baseUrl = "";
    public String apiKey;
    public String apiKeyEncrypted;
    public Boolean hasApiKey;
    /**
     * Default 1800 seconds, thirty minutes.
     */
    public int timeoutSeconds = 1800;
    public Map<String, String> extraHeaders = new LinkedHashMap<>();
    public String currency = "EUR";
    public String notes = "";
    public int maxConcurrency;
    public boolean available = true;
    public Long lastCheckAt;
    public String lastCheckError;
  }

  /** Ein Preisschild für einen Namen bei einem Anbieter. */
  public static final class Model {
    public long id;
    public long providerId;
    public String modelId = "";
    public String label = "";
    /** Mikros je Million Eingabe-Token. */
    public long inputMicrosPerMtok;
    /**
     * Costs.of combines both prices: 1000 prompt tokens at 2500000 and 200 completion tokens at
     * 10000000 give (2500000000 + 2000000000) / 1000000 = 4500 micros; with both prices at 0 no
     * cost is computed.
     */
    public long outputMicrosPerMtok;
    public Integer contextWindow;
    public boolean enabled = true;
    public String source = "manual";
    public Long lastSeenAt;
  }

  /** Ein Eintrag in einer Gewichtungsreihe. */
  public static final class Target {
    public long providerId;
    /** Name bei diesem Anbieter. */
    public String modelId = "";
    /**
     * Relative weight, 1 by default.
     */
    public int weight = 1;
    public boolean enabled = true;
    public int sort;
  }

  public static final class Gateway {
    public long id;
    public String name = "";
    public boolean enabled = true;
    public String strategy = "weighted";
    public String modelMode = "override";
    public boolean failover = true;
    public int maxAttempts = 3;
    public Long fallbackGatewayId;
    public List<String> accepts;
    public String notes = "";
    public List<Target> targets = new ArrayList<>();
  }

  /** Was ein Schlüssel ansprechen darf. */
  public static final class Allow {
    public List<Long> gateways = new ArrayList<>();
    public List<Long> providers = new ArrayList<>();
    public List<String> models = new ArrayList<>();
  }

  public static final class DefaultTarget {
    public String type = "gateway";
    public Long gatewayId;
    public Long providerId;
    public String modelId;
    public boolean passModel;
  }

  public static final class ApiKey {
    public long id;
    public String name = "";
    /**
     * Compared with Secrets.hash of the bearer token in ChatHandler.authenticate.
     */
    public String keyHash;
    public String keyPrefix;
    public boolean enabled = true;
    /**
     * Epoch milliseconds; null never expires.
     */
    public Long expiresAt;
    public Allow allow = new Allow();
    public DefaultTarget defaultTarget;
    /**
     * ratePerMin, tokensPerMin and maxTokensPerRequest only apply when set and above 0.
     */
    public Integer ratePerMin;
    public Integer tokensPerMin;
    public Integer maxTokensPerRequest;
    /** Mikros. Ist es aufgebraucht, werden Anfragen abgelehnt. */
    public Long monthlyBudgetMicros;
    /**
     * Set by ChatHandler at most about once a minute.
     */
    public Long lastUsedAt;
    public Long createdAt;
  }

  public static final class Condition {
    /** model | app | key | ip | content */
    public String field = "model";
    public String op = "eq";
    public String value = "";
  }

  public static final class Rule {
    public long id;
    public String name = "";
    public boolean enabled = true;
    /**
     * ConfigStore keeps rules ordered by this value, ties broken by id.
     */
    public int sort;
    public String phase = "pre";
    public List<Condition> match = new ArrayList<>();
    public String action = "gateway";
    public Long targetGatewayId;
    public Long targetProviderId;
    public String targetModelId;
    public String rewriteModel;
    public boolean stop = true;
    public long hitCount;
    public Long lastUsedAt;
  }
}
