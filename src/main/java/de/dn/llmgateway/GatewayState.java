package de.dn.llmgateway;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Der Laufzeitzustand des Gateways, nur im Speicher: laufende Anfragen, Minutenzähler der
 * Schlüssel, Provider-Plätze, Anfragen im Flug, Latenzen und die Stände von round_robin.
 */
public final class GatewayState {

  private static final long MINUTE = 60_000;

  private final Map<Long, Running> running = new ConcurrentHashMap<>();
  private volatile boolean draining;
  /** Per key: [time, amount] of the last minute; a request counts as 1. */
  private final Map<Long, Deque<long[]>> requests = new ConcurrentHashMap<>();
  private final Map<Long, Deque<long[]>> tokens = new ConcurrentHashMap<>();
  private final Map<Long, Slots> slots = new ConcurrentHashMap<>();
  private final Map<String, AtomicInteger> inflight = new ConcurrentHashMap<>();
  private final Map<Long, AtomicInteger> inflightByProvider = new ConcurrentHashMap<>();
  private final Map<String, Long> latency = new ConcurrentHashMap<>();
  private final Map<String, Map<String, Long>> roundRobin = new ConcurrentHashMap<>();

  /** Der Schlüssel eines Ziels, etwa "3/model-x". */
  public static String target(long providerId, String modelId) {
    return providerId + "/" + modelId;
  }

  // --- laufende Anfragen ------------------------------------------------

  /** Eine laufende Anfrage, die abgebrochen werden kann. */
  public static final class Running {
    private final List<Runnable> actions = new ArrayList<>();
    /** The request's own thread: started() runs on it. */
    private final Thread thread = Thread.currentThread();
    private boolean canceled;
    private boolean finished;

    public synchronized boolean canceled() {
      return canceled;
    }

    /** Runs the action on cancel; at once when the request is canceled already. */
    public void onCancel(Runnable action) {
      synchronized (this) {
        if (!canceled) {
          actions.add(action);
          return;
        }
      }
      action.run();
    }

    void cancel() {
      List<Runnable> todo;
      synchronized (this) {
        if (canceled) return;
        canceled = true;
        todo = new ArrayList<>(actions);
        // Without an action (Relay registers one that closes the provider's body once it reads
        // it), the request waits for a provider slot or an answer: the interrupt ends that wait.
        if (todo.isEmpty() && !finished) thread.interrupt();
      }
      todo.forEach(Runnable::run);
    }
  }

  public Running started(long id) {
    Running r = new Running();
    running.put(id, r);
    return r;
  }

  /** Called on the request's thread: a cancel's interrupt does not outlive the request there. */
  public void finished(long id) {
    Running r = running.remove(id);
    if (r != null) {
      synchronized (r) {
        r.finished = true;
      }
    }
    Thread.interrupted();
  }

  /** False when no such request runs. */
  public boolean cancel(long id) {
    Running r = running.get(id);
    if (r == null) return false;
    r.cancel();
    return true;
  }

  public int cancelAll() {
    List<Running> all = new ArrayList<>(running.values());
    all.forEach(Running::cancel);
    return all.size();
  }

  public int active() {
    return running.size();
  }

  public void drain(boolean on) {
    draining = on;
  }

  public boolean draining() {
    return draining;
  }

  // --- Minutengrenzen der Schlüssel ---------------------------------------

  /** Counts this request and returns how many the key made in the last minute. */
  public int countRequest(long keyId) {
    return (int) add(requests, keyId, 1);
  }

  public long tokensThisMinute(long keyId) {
    return add(tokens, keyId, 0);
  }

  public void addTokens(long keyId, long count) {
    add(tokens, keyId, count);
  }

  /**
   * Adds the amount to the key's window (nothing for 0), drops entries older than a minute, so a
   * window never grows past one minute, and adds up the rest.
   */
  private static long add(Map<Long, Deque<long[]>> windows, long keyId, long amount) {
    Deque<long[]> window = windows.computeIfAbsent(keyId, k -> new ArrayDeque<>());
    synchronized (window) {
      long now = System.currentTimeMillis();
      if (amount > 0) window.addLast(new long[] {now, amount});
      while (!window.isEmpty() && window.peekFirst()[0] <= now - MINUTE) window.removeFirst();
      return window.stream().mapToLong(e -> e[1]).sum();
    }
  }

  // --- Plätze je Provider ---------------------------------------------------

  private static final class Slots {
    int used;
    int waiting;
  }

  /** A slot at the provider; maxConcurrency <= 0 means no limit. False after timeout. */
  public boolean acquire(long providerId, int maxConcurrency, Duration timeout)
      throws InterruptedException {
    if (maxConcurrency <= 0) return true;
    Slots s = slots.computeIfAbsent(providerId, k -> new Slots());
    synchronized (s) {
      if (s.used < maxConcurrency) {
        s.used++;
        return true;
      }
      long deadline = System.nanoTime() + timeout.toNanos();
      s.waiting++;
      try {
        while (s.used >= maxConcurrency) {
          long left = deadline - System.nanoTime();
          if (left <= 0) return false;
          TimeUnit.NANOSECONDS.timedWait(s, left);
        }
        s.used++;
        return true;
      } finally {
        s.waiting--;
      }
    }
  }

  public void release(long providerId, int maxConcurrency) {
    if (maxConcurrency <= 0) return;
    Slots s = slots.get(providerId);
    if (s == null) return;
    synchronized (s) {
      s.used = Math.max(0, s.used - 1);
      s.notifyAll();
    }
  }

  public int waiting(long providerId) {
    Slots s = slots.get(providerId);
    if (s == null) return 0;
    synchronized (s) {
      return s.waiting;
    }
  }

  // --- Anfragen im Flug und Latenz -----------------------------------------

  public void begin(long providerId, String modelId) {
    inflight.computeIfAbsent(target(providerId, modelId), k -> new AtomicInteger()).incrementAndGet();
    inflightByProvider.computeIfAbsent(providerId, k -> new AtomicInteger()).incrementAndGet();
  }

  public void end(long providerId, String modelId) {
    inflight.computeIfAbsent(target(providerId, modelId), k -> new AtomicInteger()).decrementAndGet();
    inflightByProvider.computeIfAbsent(providerId, k -> new AtomicInteger()).decrementAndGet();
  }

  public int inflight(String target) {
    AtomicInteger count = inflight.get(target);
    return count == null ? 0 : count.get();
  }

  public int inflightOfProvider(long providerId) {
    AtomicInteger count = inflightByProvider.get(providerId);
    return count == null ? 0 : count.get();
  }

  /** Records a call's time; the figure is smoothed, each new call counting for a fifth. */
  public void latency(String target, long ms) {
    latency.merge(target, ms, (old, now) -> (old * 4 + now) / 5);
  }

  /** The smoothed latency, 0 before the first call. */
  public long latency(String target) {
    return latency.getOrDefault(target, 0L);
  }

  /** The balances of one round_robin gateway, the same map on every call. */
  public Map<String, Long> roundRobin(String gatewayName) {
    return roundRobin.computeIfAbsent(gatewayName, k -> new HashMap<>());
  }
}
