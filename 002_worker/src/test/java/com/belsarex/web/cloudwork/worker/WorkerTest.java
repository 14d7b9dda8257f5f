/*
 * Each test starts a fresh worker against the broker, a local geo-IP server and the HQ class from
 * stubs. The shared HQ instance records everything it receives in the received list and wakes any
 * waiting thread. await then looks for a message by type and by this test's worker ID, so
 * leftovers from other tests' workers stay in the list untouched. TestListener accepts only
 * "upper" tasks and records executed tasks and shutdown bodies for the assertions. After each test
 * the worker is stopped if it was started.
 */
package com.belsarex.web.cloudwork.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.belsarex.web.cloudwork.common.MQCommandReply;
import com.belsarex.web.cloudwork.common.MQUtils;
import com.belsarex.web.cloudwork.common.WorkerData;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Connection;
import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.GeoIpServer;
import stubs.HQ;

/**
 * Each test runs a worker as a worker program does, against the broker, the geo-IP stand-in and
 * the HQ stand-in.
 */
public class WorkerTest {

  /**
   * Static, so one geo-IP server and one HQ serve every test in the class.
   */
  private static HttpServer geoIp;
  private static HQ hq;
  /** What HQ received: type, headers and body of each announcement and reply. */
  private static final List<Object[]> received = new ArrayList<>();

  /**
   * JUnit builds a new instance for each test, so each test gets its own ID. HQ uses that ID as
   * the routing key for its commands.
   */
  private final String workerId = "worker-" + UUID.randomUUID();
  private final TestListener listener = new TestListener();
  private final Worker worker = new Worker(workerId, "localhost", "/", "guest", "guest", "client-key-test", "trust-store-test", listener);
  /** The body of what await() took last. */
  private String lastBody;

  @BeforeClass
  public static void startStandIns() throws Exception {

    // Port 0 lets the system pick a free port. The property is set before any worker starts, so
    // the worker's address lookup goes to this server.
    geoIp = GeoIpServer.start(0);
    System.setProperty("geoip.url", "http://localhost:" + geoIp.getAddress().getPort() + "/geo-ip/ip");
    // Overrides the printing callback to record each message. The notifyAll inside the lock wakes
    // await.
    hq = new HQ("localhost", "client-key-test", "trust-store-test") {
      @Override
      protected void received(String type, AMQP.BasicProperties properties, byte[] body) {
        synchronized (received) {
          received.add(new Object[] { type, properties.getHeaders(), new String(body, StandardCharsets.UTF_8) });
          received.notifyAll();
        }
      }
    };
  }

  @AfterClass
  public static void stopStandIns() throws Exception {

    hq.close();
    geoIp.stop(0);
  }

  @After
  public void stopWorker() throws Exception {

    // Only workers that opened a channel are stopped. A second stop also returns quickly, as
    // stopLeavesAfterLeaveAckAndClosesConnection checks.
    if (worker.mqChannel != null) worker.stop();
  }

  @Test
  public void joinAnnouncesWorkerData() throws Exception {

    worker.start();
    Map<String, Object> headers = await("join");
    // The join announcement carries the worker version in a header.
    assertEquals("2", MQUtils.getHeaderAsString(headers, "worker-version"));
    WorkerData data = new WorkerData(lastBody);
    // The worker reaches the geo server from the loopback address, and the expected country and
    // city come from the server's table row for that address.
    assertEquals("127.0.0.1", data.getIpAddress().getIp());
    assertEquals("ZZ", data.getIpAddress().getCountryCode());
    assertEquals("Loopback", data.getIpAddress().getCountryName());
    assertEquals("Localhost", data.getIpAddress().getCity());
    // The join asks the listener for custom data with init false; a report asks with init true.
    assertEquals(Collections.singletonMap("init", "false"), data.getCustomData());
    assertEquals(WorkerState.IDLE, worker.workerState);
  }

  @Test
  public void tasksAreAcceptedAndExecutedOrDeclined() throws Exception {

    worker.start();
    hq.task(workerId, "upper", "some text");
    await("accept-task");
    // accept-task is sent before executeTask runs. poll waits up to 10 seconds for the consumer
    // thread to hand the task over.
    WorkerTask task = listener.executed.poll(10, TimeUnit.SECONDS);
    assertEquals("upper", task.getTaskType());
    assertEquals("some text", new String(task.getData(), StandardCharsets.UTF_8));

    // TestListener refuses "lower", so the worker answers task-failed with the body "Task
    // rejected".
    hq.task(workerId, "lower", "other text");
    await("task-failed");
    assertEquals("Task rejected", lastBody);
  }

  @Test
  public void sendTaskStatusRepliesToHQ() throws Exception {

    worker.start();
    hq.task(workerId, "upper", "some text");
    WorkerTask task = listener.executed.poll(10, TimeUnit.SECONDS);

    worker.sendTaskStatus(task, MQCommandReply.TASK_COMPLETE, "SOME TEXT".getBytes(StandardCharsets.UTF_8));
    await("task-completed");
    assertEquals("SOME TEXT", lastBody);
    // Sending TASK_COMPLETE returns the worker to IDLE.
    assertEquals(WorkerState.IDLE, worker.workerState);

    // PONG is not a task status, so it is refused before anything is sent.
    assertThrows(IllegalArgumentException.class, () -> worker.sendTaskStatus(task, MQCommandReply.PONG, null));
  }

  @Test
  public void pingIsAnsweredWithPong() throws Exception {

    worker.start();
    hq.ping(workerId);
    await("pong");
  }

  @Test
  public void reportIsAnsweredWithStateAndWorkerData() throws Exception {

    worker.start();
    // report goes to every worker through the fanout exchange, so await filters the answers by
    // this worker's ID.
    hq.report();
    Map<String, Object> headers = await("report");
    assertEquals("IDLE", MQUtils.getHeaderAsString(headers, "worker-state"));
    assertEquals(Collections.singletonMap("init", "true"), new WorkerData(lastBody).getCustomData());
  }

  @Test
  public void shutdownIsObeyedOnce() throws Exception {

    worker.start();
    // Only the first shutdown reaches the listener; the second must be ignored.
    hq.shutdown(workerId, "first");
    hq.shutdown(workerId, "second");
    // commands are handled in order, so once this task is declined both shutdowns were handled
    hq.task(workerId, "lower", "text");
    await("task-failed");
    assertEquals(Collections.singletonList("first"), listener.shutdowns);
  }

  @Test
  public void stopLeavesAfterLeaveAckAndClosesConnection() throws Exception {

    worker.start();
    Connection connection = worker.mqChannel.getConnection();
    long start = System.currentTimeMillis();
    worker.stop();
    // A stop that waited out its own time limit instead of ending on the leave ack would fail this
    // 10-second bound.
    assertTrue("stop() must end on the leave ack, not wait out its limit", System.currentTimeMillis() - start < 10000);
    // The leave announcement was recorded during stop() and is still waiting in the list.
    await("leave");
    assertEquals(WorkerState.SHUT_DOWN, worker.workerState);
    assertFalse(connection.isOpen());

    start = System.currentTimeMillis();
    // Stopping an already stopped worker must return within one second.
    worker.stop();
    assertTrue(System.currentTimeMillis() - start < 1000);
  }

  @Test
  public void nullWorkerIdIsRefused() {

    assertThrows(IllegalArgumentException.class, () -> new Worker(null, "localhost", "/", "guest", "guest", "client-key-test", "trust-store-test", listener));
  }

  /**
   * Waits for HQ to receive the announcement or reply of this type from this test's worker, takes
   * it and keeps its body in lastBody.
   */
  @SuppressWarnings("unchecked")
  private Map<String, Object> await(String type) throws InterruptedException {

    // One deadline, 10 seconds from the first call, is kept across all wake-ups, so spurious or
    // unrelated notifications cannot stretch the wait.
    long end = System.currentTimeMillis() + 10000;
    synchronized (received) {
      while (true) {
        for (Object[] message : received) {
          Map<String, Object> headers = (Map<String, Object>)message[1];
          // Both the worker ID header and the type must match; other workers' messages and other
          // types stay in the list.
          if (workerId.equals(MQUtils.getHeaderAsString(headers, "worker-id")) && type.equals(message[0])) {
            // Removing inside the for-each loop works only because the method returns at once;
            // carrying on with the loop would throw ConcurrentModificationException.
            received.remove(message);
            lastBody = (String)message[2];
            return headers;
          }
        }
        long left = end - System.currentTimeMillis();
        // Checking left <= 0 first matters because wait(0) would wait with no time limit.
        if (left <= 0) throw new AssertionError("HQ received no [" + type + "] from [" + workerId + "]");
        // wait releases the lock, so HQ's consumer thread can add messages while this thread
        // sleeps.
        received.wait(left);
      }
    }
  }

  private static class TestListener implements WorkerListener {

    /**
     * Filled on the worker's consumer thread; tests take from it with a timed poll.
     */
    final BlockingQueue<WorkerTask> executed = new LinkedBlockingQueue<>();
    /**
     * Synchronized because shutdown runs on the consumer thread while the test reads the list.
     */
    final List<String> shutdowns = Collections.synchronizedList(new ArrayList<String>());

    @Override
    public Map<String, String> getCustomData(boolean init) {

      // Returns the init flag itself, so tests can tell a join (false) from a report (true).
      return Collections.singletonMap("init", String.valueOf(init));
    }

    @Override
    public boolean acceptTask(WorkerTask task) {

      return task.getTaskType().equals("upper");
    }

    @Override
    public void executeTask(WorkerTask task) {

      executed.add(task);
    }

    @Override
    public void shutdown(byte[] data) {

      shutdowns.add(new String(data, StandardCharsets.UTF_8));
    }
  }
}
