package org.bukkit.command;

/** Stand-in of the server's API: a command of plugin.yml that the server matched. */
public class Command {
  private final String name;
  private final String usage;

  public Command(String name, String usage) {
    this.name = name;
    this.usage = usage;
  }

  public String getName() {
    return name;
  }

  public String getUsage() {
    return usage;
  }
}
