package com.zalnetra.networking;

import java.io.ObjectInputFilter;

public interface GameMessage {

  /*
   * The classes that both ends read from the network: the messages of this package and its games,
   * and the plain types they hold. Any other class is refused before it is built.
   */
  public static final ObjectInputFilter FILTER = ObjectInputFilter.Config.createFilter(
      "com.zalnetra.networking.**;java.util.ArrayList;java.lang.Integer;java.lang.Number;java.lang.Object;!*");

  /*
   * If true, this message is a heartbeat message that should be ignored by some handlers. Most
   * subclasses should just return false, unless a special type is used.
   */
  public abstract boolean isHeartbeat();

  /*
   * Returns true if this data is a signal that the connection should be disconnected.
   */
  public abstract boolean isDisconnectSignal();

  /*
   * The server maintains names for each connection, and since this method is called before data is
   * processed, we can give it a unique name just by setting it in this instance variable.
   * Otherwise, just return null.
   */
  public abstract String getNameSetSignal();

  /*
   * The server occasionally needs to know which client a message came from.
   */
  public abstract void setClientName(String clientName);

  /*
   * If this kind of message should be relayed to all connections, return true. Otherwise, return
   * false.
   */
  public boolean sendsToClients();
}
