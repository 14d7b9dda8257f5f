/*
 * Maps the announcement types a worker sends to the wire strings carried in the announcement
 * header.
 */
package com.belsarex.web.cloudwork.common;

public enum MQAnnouncement {

  JOIN("join"),
  LEAVE("leave"),
  REPORT("report");

  private String type;

  private MQAnnouncement(String type) {

    this.type = type;
  }

  public String getType() {

    return type;
  }

  public static MQAnnouncement fromType(String type) {

    // Linear search over all constants; an unknown or null type matches none and throws.
    for (MQAnnouncement command : MQAnnouncement.values()) {
      if (command.getType().equals(type)) return command;
    }

    throw new IllegalArgumentException("Unexpected MQAnnouncement type [" + type + "]");
  }
}
