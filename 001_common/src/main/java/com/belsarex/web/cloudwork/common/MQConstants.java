/*
 * Shared names for the message broker exchanges, queues, log routing key prefix and message
 * headers, so that the sending and receiving sides agree on them.
 */
package com.belsarex.web.cloudwork.common;

public class MQConstants {

  public static final int PROTOCOL_VERSION = 2;
  public static final int MAX_TTL = 20000;

  // log4jMQ

  public static final String EXCHANGE_LOG4J_MQ = "log4jmq-exchange";
  public static final String QUEUE_LOG4J_MQ = "cloudwork-log";
  /**
   * MQLogger strips this prefix from each routing key to get the log file identifier, so records
   * must be sent with keys like "log.<identifier>".
   */
  public static final String ROUTING_KEY_LOG4J_MQ = "log.";

  // Exchanges

  public static final String EXCHANGE_ANNOUNCE_FROM_WORKERS = ""; // default exchange
  public static final String EXCHANGE_REPLIES_FROM_WORKERS = ""; // default exchange
  public static final String EXCHANGE_TASKS_FROM_HQ = ""; // default exchange

  public static final String EXCHANGE_ANNOUNCE_FROM_HQ = "announce-from-hq";

  // Queues

  public static final String QUEUE_ANNOUNCE_FROM_WORKERS = "announce-from-workers";
  public static final String QUEUE_REPLIES_FROM_WORKERS = "replies-from-workers";

  // Headers

  public static final String HEADER_WORKER_ID = "worker-id";
  public static final String HEADER_WORKER_VERSION = "worker-version";
  public static final String HEADER_WORKER_STATE = "worker-state";
  public static final String HEADER_WORKER_ANNOUNCEMENT_TYPE = "announcement"; // from MQAnnouncement

  public static final String HEADER_HQ_VERSION = "hq-version";
  public static final String HEADER_HQ_COMMAND_TYPE = "command";         // from MQCommand.getType
  public static final String HEADER_HQ_COMMAND_REPLY = "command-reply";  // from MQCommandReply.getType
  public static final String HEADER_HQ_COMMAND_TASK_TYPE = "task-type";

}
