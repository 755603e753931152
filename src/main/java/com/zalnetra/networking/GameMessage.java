package com.zalnetra.networking;

public interface GameMessage {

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
