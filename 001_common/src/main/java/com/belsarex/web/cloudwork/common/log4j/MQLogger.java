/*
 * Receives log records from a broker topic exchange and appends each one to a file in a local
 * directory, named after the record's routing key. start() opens an SSL connection, declares the
 * exchange and a queue bound to every key, and registers a consumer. The consumer thread strips
 * the "log." prefix, checks the identifier and calls writeLogRecord. Open writers and their
 * last-use times live in two maps guarded by the logFiles monitor, which the consumer shares with
 * stop(). stop() closes the writers, then the consumer, the channel and the connection. A non-null
 * connection marks the logger as running.
 */
package com.belsarex.web.cloudwork.common.log4j;

import static com.belsarex.web.cloudwork.common.MQConstants.EXCHANGE_LOG4J_MQ;
import static com.belsarex.web.cloudwork.common.MQConstants.QUEUE_LOG4J_MQ;
import static com.belsarex.web.cloudwork.common.MQConstants.ROUTING_KEY_LOG4J_MQ;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.Consumer;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;
import com.belsarex.web.cloudwork.common.MQUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class MQLogger {

  private static final Logger logger = Logger.getLogger(MQLogger.class);
  private static final Charset CHARSET_UTF8 = Charset.forName("UTF-8");
  /**
   * Eviction runs only when more than this many writers are open, so up to 201 stay open at once.
   */
  private static final int MAX_OPEN_FILES = 200;

  private final String hostname;
  private final String virtualHost;
  private final String username;
  private final String password;
  private final String clientKeyPassword;
  private final String keystorePassword;
  private final String logDir;

  private Connection connection;
  private Channel channel;
  private String consumerTag;

  /**
   * Writers by identifier, and the time each one was last written; both maps change together and
   * only under the logFiles lock.
   */
  private final Map<String, Writer> logFiles = new HashMap<>();
  private final Map<String, Long> lastUsedTimes = new HashMap<>();

  public MQLogger(String hostname, String virtualHost, String username, String password, String clientKeyPassword, String keystorePassword, String logDir) {

    this.hostname = hostname;
    this.virtualHost = virtualHost;
    this.username = username;
    this.password = password;
    this.clientKeyPassword = clientKeyPassword;
    this.keystorePassword = keystorePassword;
    this.logDir = logDir;
  }

  public void start() throws IOException {

    if (connection != null) {
      logger.warn("MQLogger is already started");
      return;
    }

    File logDirFile = new File(logDir);
    // mkdirs also creates missing parent directories; if the directory cannot be created, start
    // fails before any broker connection is made.
    if (!logDirFile.exists() && !logDirFile.mkdirs()) {
      throw new IOException("Unable to create log directory [" + logDir + "]");
    }

    ConnectionFactory factory = new ConnectionFactory();
    factory.setHost(hostname);
    factory.setVirtualHost(virtualHost);
    factory.setUsername(username);
    factory.setPassword(password);
    factory.useSslProtocol(MQUtils.getSSLContext(clientKeyPassword, keystorePassword));

    connection = factory.newConnection();
    try {
      channel = connection.createChannel();

      channel.exchangeDeclare(EXCHANGE_LOG4J_MQ, "topic", false);
      logger.debug("Declared MQLogger exchange [" + EXCHANGE_LOG4J_MQ + "]");

      // Non-durable, non-exclusive, auto-deleted queue. Because it is not exclusive, a second
      // logger could attach to it, so a non-zero reported consumer count aborts the start.
      AMQP.Queue.DeclareOk declareOk = channel.queueDeclare(QUEUE_LOG4J_MQ, false, false, true, null);
      if (declareOk.getConsumerCount() > 0) {
        logger.error("Other consumers found on MQLogger queue [" + QUEUE_LOG4J_MQ + "]. Another MQLogger listener is already started");
        throw new IOException("Other consumers found on MQLogger queue [" + QUEUE_LOG4J_MQ + "]. Another MQLogger listener is already started");
      }
      logger.debug("Declared MQLogger queue [" + QUEUE_LOG4J_MQ + "]");

      // "#" matches every routing key, so records for all identifiers reach this queue and the
      // "log." prefix is checked per message instead.
      channel.queueBind(QUEUE_LOG4J_MQ, EXCHANGE_LOG4J_MQ, "#");
      logger.debug("Bound MQLogger queue [" + QUEUE_LOG4J_MQ + "] to HQ exchange [" + EXCHANGE_LOG4J_MQ + "]");

      Consumer consumer = new Log4jMQConsumer(channel);

      // With auto-ack, each message counts as delivered once it is handed to the consumer, so a
      // record that fails to write is not redelivered.
      consumerTag = channel.basicConsume(QUEUE_LOG4J_MQ, true, consumer);
      logger.debug("Registered consumer [" + consumerTag + "] to MQLogger queue [" + QUEUE_LOG4J_MQ + "]");
    }
    catch (IOException e) {
      // A failed start leaves nothing open, so start() can be called again.
      connection.abort();
      connection = null;
      channel = null;
      throw e;
    }

    logger.debug("MQLogger started");
  }

  public void stop() {

    if (connection == null) {
      logger.warn("MQLogger is already stopped");
      return;
    }

    // Writers are closed under the same lock that writeLogRecord holds, so a write already in
    // progress finishes first.
    synchronized (logFiles) {
      for (String identifier : logFiles.keySet()) {
        Writer writer = logFiles.get(identifier);

        try {
          writer.close();
        }
        catch (IOException e) {
          logger.warn("Unable to close writer for identifier [" + identifier + "]. Ignoring", e);
        }
      }
      // closed writers must not be reused after a restart
      logFiles.clear();
      lastUsedTimes.clear();
    }

    if (connection != null) {
      try {
        // The consumer is cancelled before the channel is closed so no more deliveries arrive;
        // each close step logs and continues on an IOException so one failure does not stop the
        // rest.
        channel.basicCancel(consumerTag);
      }
      catch (IOException e) {
        logger.warn("Unable to stop consuming MQLogger queue [" + QUEUE_LOG4J_MQ + "]. Ignoring", e);
      }

      consumerTag = null;

      try {
        channel.close();
      }
      catch (IOException e) {
        logger.warn("Unable to close MQLogger channel [" + QUEUE_LOG4J_MQ + "]. Ignoring", e);
      }

      channel = null;

      try {
        connection.close();
      }
      catch (IOException e) {
        logger.warn("Unable to close MQLogger connection [" + QUEUE_LOG4J_MQ + "]. Ignoring", e);
      }

      connection = null;
    }

    logger.debug("MQLogger stopped");
  }

  private void writeLogRecord(String identifier, String logRecord) throws IOException {

    synchronized (logFiles) {
      Writer writer = logFiles.get(identifier);

      if (writer == null) {

        // Evicts the least recently written log before opening another. Example: with
        // lastUsedTimes {a=100, b=50}, b has the smallest time, so its writer is closed and both
        // of its entries are dropped.
        if (logFiles.size() > MAX_OPEN_FILES) {
          String lastUsedIdentifier = null;
          long lastTime = Long.MAX_VALUE;

          for (Map.Entry<String, Long> entry : lastUsedTimes.entrySet()) {
            if (entry.getValue() < lastTime) {
              lastTime = entry.getValue();
              lastUsedIdentifier = entry.getKey();
            }
          }

          // Reached only when writers are open but lastUsedTimes is empty; any open identifier is
          // then evicted.
          if (lastUsedIdentifier == null) {
            logger.warn("Number of open files [" + logFiles.size() + "] is too large, but no last-used identifier found, using a random one");
            lastUsedIdentifier = logFiles.keySet().iterator().next();
          }

          Writer lastUsedWriter = logFiles.remove(lastUsedIdentifier);
          if (lastUsedWriter != null) {
            lastUsedWriter.close();
            lastUsedTimes.remove(lastUsedIdentifier);
            logger.debug("Closed long unused log [" + lastUsedIdentifier + "]");
          }
          else {
            logger.error("Unable to find writer for last used identifier [" + lastUsedIdentifier + "]");
          }
        }

        File file = new File(logDir + "/" + identifier + ".log");
        boolean exists = file.exists();

        // Opens in append mode so earlier records for the identifier survive a restart; FileWriter
        // uses the platform default charset, not UTF-8.
        writer = new BufferedWriter(new FileWriter(logDir + "/" + identifier + ".log", true));
        logFiles.put(identifier, writer);

        if (exists) {
          logger.debug("Opened existing log [" + identifier + "]");
        }
        else {
          logger.debug("Started new log [" + identifier + "]");
        }
      }

      // The record is written exactly as received, with no separator added; flushing each one
      // makes it visible in the file right away.
      writer.write(logRecord);
      writer.flush();

      // Stamped only after a successful write; the eviction scan above reads these times.
      lastUsedTimes.put(identifier, System.currentTimeMillis());
    }
  }

  private class Log4jMQConsumer extends DefaultConsumer {

    public Log4jMQConsumer(Channel channel) {

      super(channel);
    }

    @Override
    public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) throws IOException {

      String routingKey = envelope.getRoutingKey();
      if (!routingKey.startsWith(ROUTING_KEY_LOG4J_MQ)) {
        logger.error("Received a log message with unrecognized routing key [" + routingKey + "]. Ignoring");
        return;
      }

      // Example: routing key "log.web1" gives identifier "web1" and the file logDir/web1.log. A
      // key of exactly "log." gives an empty identifier and a file named ".log".
      String identifier = routingKey.substring(ROUTING_KEY_LOG4J_MQ.length());
      if (identifier.contains("#")) {
        logger.error("Received log record routed with a wildcard key [" + routingKey + "]. Unable to process log record");
        return;
      }

      // the identifier becomes a file name inside the log directory
      if (identifier.contains("/") || identifier.contains("\\")) {
        logger.error("Received log record routed with an invalid key [" + routingKey + "]. Unable to process log record");
        return;
      }

      String logRecord = new String(body, CHARSET_UTF8);

      try {
        writeLogRecord(identifier, logRecord);
        logger.trace("Received log record from [" + identifier + "]");
      }
      catch (Exception e) {
        logger.error("Unable to write log record", e);
      }
    }
  }
}
