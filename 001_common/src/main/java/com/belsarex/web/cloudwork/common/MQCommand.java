/*
 * Maps the commands sent to workers to the wire strings carried in the command header.
 */
package com.belsarex.web.cloudwork.common;

public enum MQCommand {

  SHUTDOWN("shutdown"),
  ACK_JOIN("join-ack"),
  ACK_LEAVE("leave-ack"),
  NEW_TASK("new-task"),
  PING("ping");

  private String type;

  private MQCommand(String type) {

    this.type = type;
  }

  public String getType() {

    return type;
  }

  public static MQCommand fromType(String type) {

    // Exact, case-sensitive match; an unknown or null string matches no constant and falls through
    // to the exception.
    for (MQCommand command : MQCommand.values()) {
      if (command.getType().equals(type)) return command;
    }

    throw new IllegalArgumentException("Unexpected MQCommand type [" + type + "]");
  }
}
