/*
 * Maps a worker's replies to commands (task accept, reject, failure, completion, and pong) to the
 * wire strings carried in the command-reply header.
 */
package com.belsarex.web.cloudwork.common;

public enum MQCommandReply {

  TASK_ACCEPT("accept-task"),
  TASK_REJECT("reject-task"),
  TASK_FAIL("task-failed"),
  TASK_COMPLETE("task-completed"),
  PONG("pong");

  private String type;

  private MQCommandReply(String type) {

    this.type = type;
  }

  public String getType() {

    return type;
  }

  public static MQCommandReply fromType(String type) {

    // Case-sensitive match; anything else, including null, throws IllegalArgumentException.
    for (MQCommandReply command : MQCommandReply.values()) {
      if (command.getType().equals(type)) return command;
    }

    throw new IllegalArgumentException("Unexpected MQCommand reply type [" + type + "]");
  }
}
