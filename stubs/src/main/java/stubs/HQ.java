package stubs;

import static com.belsarex.web.cloudwork.common.MQConstants.EXCHANGE_ANNOUNCE_FROM_HQ;
import static com.belsarex.web.cloudwork.common.MQConstants.EXCHANGE_TASKS_FROM_HQ;
import static com.belsarex.web.cloudwork.common.MQConstants.HEADER_HQ_COMMAND_REPLY;
import static com.belsarex.web.cloudwork.common.MQConstants.HEADER_HQ_COMMAND_TASK_TYPE;
import static com.belsarex.web.cloudwork.common.MQConstants.HEADER_HQ_COMMAND_TYPE;
import static com.belsarex.web.cloudwork.common.MQConstants.HEADER_WORKER_ANNOUNCEMENT_TYPE;
import static com.belsarex.web.cloudwork.common.MQConstants.HEADER_WORKER_ID;
import static com.belsarex.web.cloudwork.common.MQConstants.HEADER_WORKER_STATE;
import static com.belsarex.web.cloudwork.common.MQConstants.QUEUE_ANNOUNCE_FROM_WORKERS;
import static com.belsarex.web.cloudwork.common.MQConstants.QUEUE_REPLIES_FROM_WORKERS;

import com.belsarex.web.cloudwork.common.MQAnnouncement;
import com.belsarex.web.cloudwork.common.MQCommand;
import com.belsarex.web.cloudwork.common.MQUtils;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for HQ, the program that commands the workers, which this project does not hold. It
 * answers each worker's JOIN with a join-ack and each LEAVE with a leave-ack, prints every
 * announcement and reply it receives, and sends the commands typed on standard input:
 * task WORKER TYPE TEXT, ping WORKER, shutdown WORKER TEXT, report, quit.
 * Usage: HQ HOST CLIENT_KEY_PASSWORD KEYSTORE_PASSWORD (user guest, vhost /)
 */
public class HQ {

  private final Connection connection;
  private final Channel channel;

  public static void main(String[] args) throws IOException {

    HQ hq = new HQ(args[0], args[1], args[2]);
    System.out.println("HQ stand-in ready: task WORKER TYPE TEXT | ping WORKER | shutdown WORKER TEXT | report | quit");
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
      String[] words = line.trim().split(" ", line.trim().startsWith("task ") ? 4 : 3);
      if (words[0].equals("task") && words.length == 4) {
        hq.task(words[1], words[2], words[3]);
      }
      else if (words[0].equals("ping") && words.length == 2) {
        hq.ping(words[1]);
      }
      else if (words[0].equals("shutdown") && words.length == 3) {
        hq.shutdown(words[1], words[2]);
      }
      else if (words[0].equals("report")) {
        hq.report();
      }
      else {
        System.out.println("Unknown command [" + line + "]");
      }
    }
    hq.close();
  }

  public HQ(String host, String clientKeyPassword, String keystorePassword) throws IOException {

    ConnectionFactory factory = new ConnectionFactory();
    factory.setHost(host);
    factory.useSslProtocol(MQUtils.getSSLContext(clientKeyPassword, keystorePassword));
    connection = factory.newConnection();
    channel = connection.createChannel();

    channel.queueDeclare(QUEUE_ANNOUNCE_FROM_WORKERS, true, false, false, null);
    channel.queueDeclare(QUEUE_REPLIES_FROM_WORKERS, false, false, true, null);
    channel.exchangeDeclare(EXCHANGE_ANNOUNCE_FROM_HQ, "fanout", true);

    channel.basicConsume(QUEUE_ANNOUNCE_FROM_WORKERS, true, new DefaultConsumer(channel) {
      @Override
      public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) throws IOException {
        String announcement = MQUtils.getHeaderAsString(properties.getHeaders(), HEADER_WORKER_ANNOUNCEMENT_TYPE);
        received(announcement, properties, body);
        String workerId = MQUtils.getHeaderAsString(properties.getHeaders(), HEADER_WORKER_ID);
        if (MQAnnouncement.JOIN.getType().equals(announcement)) {
          send(workerId, MQCommand.ACK_JOIN, null, null);
        }
        else if (MQAnnouncement.LEAVE.getType().equals(announcement)) {
          send(workerId, MQCommand.ACK_LEAVE, null, null);
        }
      }
    });
    channel.basicConsume(QUEUE_REPLIES_FROM_WORKERS, true, new DefaultConsumer(channel) {
      @Override
      public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) {
        // a REPORT reply names its type in the announcement header, a task reply or pong in command-reply
        String type = MQUtils.getHeaderAsString(properties.getHeaders(), HEADER_WORKER_ANNOUNCEMENT_TYPE);
        received(type != null ? type : MQUtils.getHeaderAsString(properties.getHeaders(), HEADER_HQ_COMMAND_REPLY), properties, body);
      }
    });
  }

  public void task(String workerId, String taskType, String text) throws IOException {

    send(workerId, MQCommand.NEW_TASK, taskType, text.getBytes(StandardCharsets.UTF_8));
  }

  public void ping(String workerId) throws IOException {

    send(workerId, MQCommand.PING, null, null);
  }

  public void shutdown(String workerId, String text) throws IOException {

    send(workerId, MQCommand.SHUTDOWN, null, text.getBytes(StandardCharsets.UTF_8));
  }

  public void report() throws IOException {

    Map<String, Object> headers = new HashMap<>();
    headers.put(HEADER_WORKER_ANNOUNCEMENT_TYPE, MQAnnouncement.REPORT.getType());
    channel.basicPublish(EXCHANGE_ANNOUNCE_FROM_HQ, "", properties(headers), null);
  }

  public void close() throws IOException {

    connection.close();
  }

  /**
   * Prints what a worker sent: its announcement or reply type, worker ID, correlation ID, worker
   * state where given, and body.
   */
  protected void received(String type, AMQP.BasicProperties properties, byte[] body) {

    Map<String, Object> headers = properties.getHeaders();
    String state = MQUtils.getHeaderAsString(headers, HEADER_WORKER_STATE);
    System.out.println("Received [" + type + "] from worker [" + MQUtils.getHeaderAsString(headers, HEADER_WORKER_ID) +
        "], correlation ID [" + properties.getCorrelationId() + "]" + (state == null ? "" : ", state [" + state + "]") +
        (body == null ? "" : ", body [" + new String(body, StandardCharsets.UTF_8) + "]"));
  }

  private void send(String workerId, MQCommand command, String taskType, byte[] body) throws IOException {

    Map<String, Object> headers = new HashMap<>();
    headers.put(HEADER_HQ_COMMAND_TYPE, command.getType());
    if (taskType != null) headers.put(HEADER_HQ_COMMAND_TASK_TYPE, taskType);
    channel.basicPublish(EXCHANGE_TASKS_FROM_HQ, workerId, properties(headers), body);
  }

  private AMQP.BasicProperties properties(Map<String, Object> headers) {

    return new AMQP.BasicProperties.Builder()
        .headers(headers)
        .replyTo(QUEUE_REPLIES_FROM_WORKERS)
        .correlationId(MQUtils.generateCorrelationId())
        .build();
  }
}
