package org.bukkit.command;

/** Stand-in of the server's API: whoever sends a command and receives messages. */
public interface CommandSender {
  String getName();

  void sendMessage(String message);

  boolean hasPermission(String node);
}
