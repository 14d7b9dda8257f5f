/*
 * Checks that every value of the three protocol enums maps back to itself through getType and
 * fromType. Wrong-case, unknown and null type names must throw IllegalArgumentException.
 */
package com.belsarex.web.cloudwork.common;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class ProtocolNamesTest {

  @Test
  public void fromTypeMapsNamesBackAndRefusesOthers() {

    for (MQAnnouncement announcement : MQAnnouncement.values()) {
      assertSame(announcement, MQAnnouncement.fromType(announcement.getType()));
    }
    for (MQCommand command : MQCommand.values()) {
      assertSame(command, MQCommand.fromType(command.getType()));
    }
    for (MQCommandReply reply : MQCommandReply.values()) {
      assertSame(reply, MQCommandReply.fromType(reply.getType()));
    }

    // "JOIN" is refused because matching is case-sensitive; the worker announces itself with
    // "join".
    for (String type : new String[] { "JOIN", "unknown", null }) {
      assertThrows(IllegalArgumentException.class, () -> MQAnnouncement.fromType(type));
      assertThrows(IllegalArgumentException.class, () -> MQCommand.fromType(type));
      assertThrows(IllegalArgumentException.class, () -> MQCommandReply.fromType(type));
    }
  }
}
