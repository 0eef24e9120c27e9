package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;

/** Stand-in of the server's API: the main class of a plug-in, created and run by the server. */
public abstract class JavaPlugin {
  private File dataFolder;
  private Logger logger;
  private FileConfiguration config;

  /** Called by the server once it has created the plug-in. */
  public void init(File dataFolder, Logger logger) {
    this.dataFolder = dataFolder;
    this.logger = logger;
  }

  public void onEnable() {
  }

  public void onDisable() {
  }

  public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
    return false;
  }

  public Logger getLogger() {
    return logger;
  }

  public File getDataFolder() {
    return dataFolder;
  }

  /** Read from config.yml in the data folder on first use. */
  public FileConfiguration getConfig() {
    if (config == null) {
      config = new FileConfiguration();
      try {
        config.load(configFile());
      } catch (IOException e) {
        logger.severe("Cannot read " + configFile() + ": " + e);
      }
    }
    return config;
  }

  public void saveConfig() {
    try {
      getConfig().save(configFile());
    } catch (IOException e) {
      logger.severe("Cannot write " + configFile() + ": " + e);
    }
  }

  private File configFile() {
    return new File(dataFolder, "config.yml");
  }
}
