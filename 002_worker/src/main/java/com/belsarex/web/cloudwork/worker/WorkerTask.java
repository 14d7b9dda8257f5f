package com.belsarex.web.cloudwork.worker;

/**
 * A task received from HQ: its type, where and under which correlation ID to reply, and its data.
 */
public class WorkerTask {

  private final String taskType;
  private final String replyTo;
  private final String correlationId;
  private final byte[] data;

  public WorkerTask(String taskType, String replyTo, String correlationId, byte[] data) {

    this.taskType = taskType;
    this.replyTo = replyTo;
    this.correlationId = correlationId;
    this.data = data;
  }

  public String getTaskType() {

    return taskType;
  }

  public String getReplyTo() {

    return replyTo;
  }

  public String getCorrelationId() {

    return correlationId;
  }

  public byte[] getData() {

    return data;
  }
}
