package org.bukkit.command;

/** Stand-in of the server's API: a command of plugin.yml that the server matched. */
public class Command {
  private final String usage;

  public Command(String usage) {
    this.usage = usage;
  }

  public String getUsage() {
    return usage;
  }
}
