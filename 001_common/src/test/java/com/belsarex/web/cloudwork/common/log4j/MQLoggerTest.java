/*
 * Runs a log collector against the broker and publishes raw records to log4jmq-exchange. The
 * collector must append each record whose routing key is "log.NAME" to NAME.log in its directory.
 * Keys without the prefix, "#" and names with "/" must create no file. Only one collector may run
 * at a time: a second start is refused until the first stops. A stopped collector can start again
 * and keeps appending to the existing files.
 */
package com.belsarex.web.cloudwork.common.log4j;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.belsarex.web.cloudwork.common.MQUtils;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MQLoggerTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void collectsRecordsIntoOneFilePerSender() throws Exception {

    File logDir = new File(folder.getRoot(), "logs");
    MQLogger collector = newCollector(logDir);
    collector.start();

    ConnectionFactory factory = new ConnectionFactory();
    factory.setHost("localhost");
    factory.useSslProtocol(MQUtils.getSSLContext("client-key-test", "trust-store-test"));
    Connection connection = factory.newConnection();
    try {
      Channel channel = connection.createChannel();
      // The "ü" checks that records are written as UTF-8 and not in a platform charset.
      publish(channel, "log.worker-7", "first record ü\n");
      publish(channel, "log.hq", "hq record\n");
      // These three keys must leave no file behind, which the directory listing below checks.
      publish(channel, "worker-7", "no prefix\n");
      publish(channel, "log.#", "wildcard\n");
      publish(channel, "log.a/b", "slash\n");
      publish(channel, "log.worker-7", "second record\n");
      // The collector writes on its own thread, so the test polls for the file contents instead of
      // reading them at once.
      awaitContent(new File(logDir, "worker-7.log"), "first record ü\nsecond record\n");
      assertEquals("hq record\n", read(new File(logDir, "hq.log")));
      // The listing is taken after the last worker-7 record has been written, so all the keys
      // published earlier have had their turn by then.
      String[] files = logDir.list();
      Arrays.sort(files);
      assertEquals(Arrays.asList("hq.log", "worker-7.log"), Arrays.asList(files));

      MQLogger second = newCollector(logDir);
      // The first collector is still running, so this start must fail.
      assertThrows(IOException.class, second::start);

      collector.stop();
      // the refused collector starts once the first one is gone
      second.start();
      publish(channel, "log.hq", "from second\n");
      // The second collector appends to hq.log rather than replacing it.
      awaitContent(new File(logDir, "hq.log"), "hq record\nfrom second\n");
      second.stop();
      // Restarts the same instance after it was stopped; the expected text keeps the earlier
      // records, so files are not truncated on start.
      collector.start();
      publish(channel, "log.worker-7", "after restart\n");
      awaitContent(new File(logDir, "worker-7.log"), "first record ü\nsecond record\nafter restart\n");
      collector.stop();
    }
    finally {
      connection.close();
    }
  }

  private MQLogger newCollector(File logDir) {

    // Uses the same broker and store passwords as the publishing connection in the test.
    return new MQLogger("localhost", "/", "guest", "guest", "client-key-test", "trust-store-test", logDir.getPath());
  }

  private void publish(Channel channel, String routingKey, String record) throws IOException {

    channel.basicPublish("log4jmq-exchange", routingKey, null, record.getBytes(StandardCharsets.UTF_8));
  }

  private void awaitContent(File file, String expected) throws Exception {

    // Tries up to 100 times, 100 ms apart (about 10 seconds), then asserts so that a mismatch
    // shows both texts.
    for (int i = 0; i < 100 && !(file.exists() && read(file).equals(expected)); i++) {
      Thread.sleep(100);
    }
    assertEquals(expected, read(file));
  }

  private String read(File file) throws IOException {

    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }
}
