package org.bukkit;

import org.bukkit.command.CommandSender;

import standin.Server;

/** Stand-in of the server's API: reaches the running stand-in server. */
public final class Bukkit {
  private static Server server;

  private Bukkit() {
  }

  public static void setServer(Server running) {
    server = running;
  }

  /** Sends the message to every sender of the server that has the permission; returns how many. */
  public static int broadcast(String message, String permission) {
    int received = 0;
    for (CommandSender sender : server.senders()) {
      if (sender.hasPermission(permission)) {
        sender.sendMessage(message);
        received++;
      }
    }
    return received;
  }
}
