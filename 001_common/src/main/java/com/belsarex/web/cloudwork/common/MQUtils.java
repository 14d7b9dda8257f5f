/*
 * Builds the TLS context used to reach the message broker, and holds small helpers for message
 * metadata. getSSLContext loads a client key store and a trust store from the classpath through
 * loadKeyStore, then joins their key and trust managers into one TLS context. The other helpers
 * share no state: they make random correlation IDs, read header values as text, and split reply-to
 * addresses into an exchange and a queue held in ReplyToTuple.
 */
package com.belsarex.web.cloudwork.common;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class MQUtils {

  private static final String CLIENT_KEY_STORE = "client_key.p12";
  private static final String TRUST_STORE = "trust_store.jks";

  /**
   * Both stores are read as classpath resources: the client key from client_key.p12 (PKCS12) and
   * the trusted CA from trust_store.jks (JKS).
   */
  public static SSLContext getSSLContext(String clientKeyPassword, String keystorePassword) throws IOException {

    try {
      // The client key password both opens the PKCS12 store and unlocks the private key inside it,
      // so the store and its key must use the same password.
      KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      keyManagerFactory.init(loadKeyStore(CLIENT_KEY_STORE, "PKCS12", clientKeyPassword), clientKeyPassword.toCharArray());

      TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      // Trust managers read only certificates, so the trust store needs just its store password
      // and no key password.
      trustManagerFactory.init(loadKeyStore(TRUST_STORE, "JKS", keystorePassword));

      SSLContext sslContext = SSLContext.getInstance("TLS");
      // A null SecureRandom lets the TLS provider use its default source of randomness.
      sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);
      return sslContext;
    }
    catch (GeneralSecurityException e) {
      // Algorithm, key and certificate errors are wrapped so that callers handle a single
      // exception type.
      throw new IOException("Unable to create SSL context", e);
    }
  }

  public static String generateCorrelationId() {

    // The ID is a random UUID string such as "3f2b...-...", 36 characters long; uniqueness rests
    // on randomness, not on any stored counter.
    return UUID.randomUUID().toString();
  }

  /**
   * String headers arrive as LongString, so the value's text is returned. Null when the headers
   * are null or lack the name.
   */
  public static String getHeaderAsString(Map<String, Object> headers, String name) {

    if (headers == null) return null;
    Object value = headers.get(name);
    // A present key whose value is null also gives null; any other value, such as an Integer,
    // gives its own toString text.
    return value == null ? null : value.toString();
  }

  /**
   * "exchange/queue" names both, split at the first "/". A plain name is a queue on the default
   * exchange "".
   */
  public static ReplyToTuple parseReplyTo(String replyTo) {

    // Splits at the first slash only. "hq/replies/1" gives exchange "hq" and queue "replies/1",
    // "/q" gives exchange "" and queue "q", and "" gives two empty names. A null replyTo throws
    // NullPointerException here.
    int slash = replyTo.indexOf('/');
    if (slash < 0) return new ReplyToTuple("", replyTo);
    return new ReplyToTuple(replyTo.substring(0, slash), replyTo.substring(slash + 1));
  }

  private static KeyStore loadKeyStore(String name, String type, String password) throws IOException, GeneralSecurityException {

    InputStream in = MQUtils.class.getClassLoader().getResourceAsStream(name);
    // Without this check, KeyStore.load(null, ...) would create an empty store rather than fail,
    // and the error would only show up later.
    if (in == null) {
      throw new IOException("Key store [" + name + "] not found on the classpath");
    }

    try {
      KeyStore keyStore = KeyStore.getInstance(type);
      keyStore.load(in, password.toCharArray());
      return keyStore;
    }
    catch (IOException e) {
      // load reports a wrong password as an IOException; it is rewrapped so the message names the
      // store that failed. GeneralSecurityException passes through to getSSLContext unchanged.
      throw new IOException("Unable to open key store [" + name + "]", e);
    }
    finally {
      // Closes the stream whether loading succeeded or failed.
      in.close();
    }
  }

  /**
   * An immutable exchange and queue pair; its private constructor lets only parseReplyTo create
   * one.
   */
  public static class ReplyToTuple {

    private final String exchange;
    private final String queue;

    private ReplyToTuple(String exchange, String queue) {

      this.exchange = exchange;
      this.queue = queue;
    }

    public String getExchange() {

      return exchange;
    }

    public String getQueue() {

      return queue;
    }
  }
}
