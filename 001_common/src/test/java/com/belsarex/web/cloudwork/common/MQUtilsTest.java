/*
 * Checks MQUtils against a running broker on localhost that accepts TLS. The classpath must hold
 * both stores with the passwords used here. The reply-to and header helpers are checked without a
 * broker.
 */
package com.belsarex.web.cloudwork.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.impl.LongStringHelper;

import java.io.IOException;
import java.util.Collections;

import org.junit.Test;

public class MQUtilsTest {

  @Test
  public void sslContextReachesBrokerAndWrongPasswordIsRefused() throws Exception {

    ConnectionFactory factory = new ConnectionFactory();
    factory.setHost("localhost");
    factory.useSslProtocol(MQUtils.getSSLContext("client-key-test", "trust-store-test"));
    // A successful connect and an open channel show that the client key and trusted CA from the
    // classpath are accepted by the broker.
    Connection connection = factory.newConnection();
    try {
      Channel channel = connection.createChannel();
      assertTrue(channel.isOpen());
    }
    finally {
      connection.close();
    }

    // The key store password is still correct, so the failure comes from the trust store and
    // carries that store's name in its message.
    IOException e = assertThrows(IOException.class, () -> MQUtils.getSSLContext("client-key-test", "wrong"));
    assertTrue(e.getMessage().contains("trust_store.jks"));
  }

  @Test
  public void repliesAndHeaders() {

    // A queue name with no slash resolves to the default exchange "".
    MQUtils.ReplyToTuple plain = MQUtils.parseReplyTo(MQConstants.QUEUE_REPLIES_FROM_WORKERS);
    assertEquals("", plain.getExchange());
    assertEquals("replies-from-workers", plain.getQueue());
    // Only the first slash splits, so the queue keeps its own slash.
    MQUtils.ReplyToTuple both = MQUtils.parseReplyTo("hq/replies/1");
    assertEquals("hq", both.getExchange());
    assertEquals("replies/1", both.getQueue());

    // The broker client delivers string headers as LongString, and their text is returned.
    assertEquals("ping", MQUtils.getHeaderAsString(Collections.<String, Object>singletonMap("command", LongStringHelper.asLongString("ping")), "command"));
    assertNull(MQUtils.getHeaderAsString(null, "command"));
  }
}
