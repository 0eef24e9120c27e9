/*
 * Records player suggestions and feedback in two text files, suggestions.txt and feedback.txt,
 * inside the plugin's data folder. On enable, each file is created with a header line if it is
 * absent, and default message templates are merged into config.yml. Each command call reads every
 * template afresh from the config and turns '&' codes into '§'. It then dispatches on the command
 * label: a sole "clear" argument resets the file to its header, no arguments show the version and
 * usage, and anything else appends a formatted line. After an append, the sender gets a
 * confirmation and holders of suggestions.notify get a broadcast.
 */
package net.nornelia.suggestions;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

public class Suggestions extends JavaPlugin {
  /**
   * Both data files are made ready before the config defaults are written, and neither step
   * depends on the other, so their order does not matter.
   */
  @Override
  public void onEnable() {
    getLogger().info("Suggestions Enabled!");
    makeSuggestionsFile();
    makeFeedbackFile();
    loadConfig();
  }

  @Override
  public void onDisable() {
    getLogger().info("Suggestions Disabled!");
  }

  /**
   * addDefault only registers fallbacks; copyDefaults(true) followed by saveConfig writes any
   * missing keys into config.yml and keeps values an admin has already set, so every getString in
   * onCommand finds a value.
   */
  public void loadConfig() {
    getConfig().addDefault("suggest.prefix", "&9&lSuggestions&8 »");
    getConfig().addDefault("suggest.command.line1", "&bSuggest new features for the server!");
    getConfig().addDefault("suggest.command.line2", "&3/suggest <suggestions>");
    getConfig().addDefault("feedback.prefix", "&9&lFeedback&8 »");
    getConfig().addDefault("feedback.command.line1", "&bGive us feedback on how to improve!");
    getConfig().addDefault("feedback.command.line2", "&3/feedback <feedback>");
    getConfig().addDefault("messages.infile.suggest", "%player%: %message%");
    getConfig().addDefault("messages.infile.feedback", "%player%: %message%");
    getConfig().addDefault("messages.onclear.suggest", "&aThe suggestions file has been cleared!");
    getConfig().addDefault("messages.onclear.feedback", "&aThe feedback file has been cleared!");
    getConfig().addDefault("messages.successful.line1", "&aThe following message has been added:");
    getConfig().addDefault("messages.successful.line2", "&6%player%: &e%message%");
    getConfig().addDefault("messages.notify.suggest.line1", "&2%player% has made the following suggestion:");
    getConfig().addDefault("messages.notify.suggest.line2", "&a%message%");
    getConfig().addDefault("messages.notify.feedback.line1", "&2%player% has given the following feedback:");
    getConfig().addDefault("messages.notify.feedback.line2", "&a%message%");
    getConfig().addDefault("messages.nopermission", "&cNo permission!");
    getConfig().options().copyDefaults(true);
    saveConfig();
  }

  /**
   * Templates are read on every call rather than cached, so edits to the loaded config take effect
   * on the next command; any label other than suggest or feedback returns false.
   */
  @Override
  public boolean onCommand(CommandSender cs, Command command, String label, String[] args) {
    String vs = "1.1.0";
    String v = "&fRunning Suggestions v" + vs + " by ExampleDev";
    // A space is appended to each prefix so that every "prefix + text" message has a gap after the
    // prefix.
    String sp = getConfig().getString("suggest.prefix") + " ";
    String sc1 = sp + getConfig().getString("suggest.command.line1");
    String sc2 = sp + getConfig().getString("suggest.command.line2");
    String fp = getConfig().getString("feedback.prefix") + " ";
    String fc1 = fp + getConfig().getString("feedback.command.line1");
    String fc2 = fp + getConfig().getString("feedback.command.line2");
    String writeSuggest = getConfig().getString("messages.infile.suggest");
    String writeFeedback = getConfig().getString("messages.infile.feedback");
    String clearSuggest = getConfig().getString("messages.onclear.suggest");
    String clearFeedback = getConfig().getString("messages.onclear.feedback");
    String successful1 = getConfig().getString("messages.successful.line1");
    String successful2 = getConfig().getString("messages.successful.line2");
    String noperm = getConfig().getString("messages.nopermission");
    String notifySuggest1 = getConfig().getString("messages.notify.suggest.line1");
    String notifySuggest2 = getConfig().getString("messages.notify.suggest.line2");
    String notifyFeedback1 = getConfig().getString("messages.notify.feedback.line1");
    String notifyFeedback2 = getConfig().getString("messages.notify.feedback.line2");
    // Translate '&' color codes into Minecraft formatting codes
    vs = vs.replaceAll("&", "§");
    v = v.replaceAll("&", "§");
    sp = sp.replaceAll("&", "§");
    sc1 = sc1.replaceAll("&", "§");
    sc2 = sc2.replaceAll("&", "§");
    fp = fp.replaceAll("&", "§");
    fc1 = fc1.replaceAll("&", "§");
    fc2 = fc2.replaceAll("&", "§");
    writeSuggest = writeSuggest.replaceAll("&", "§");
    writeFeedback = writeFeedback.replaceAll("&", "§");
    clearSuggest = clearSuggest.replaceAll("&", "§");
    clearFeedback = clearFeedback.replaceAll("&", "§");
    successful1 = successful1.replaceAll("&", "§");
    successful2 = successful2.replaceAll("&", "§");
    noperm = noperm.replaceAll("&", "§");
    notifySuggest1 = notifySuggest1.replaceAll("&", "§");
    notifySuggest2 = notifySuggest2.replaceAll("&", "§");
    notifyFeedback1 = notifyFeedback1.replaceAll("&", "§");
    notifyFeedback2 = notifyFeedback2.replaceAll("&", "§");
    // The player's own words are inserted only after the '&' translation above, so an '&' typed in
    // a suggestion stays a literal '&' in both the chat messages and the file.
    if (label.equalsIgnoreCase("suggest")) {
      // "clear" counts only when it is the sole argument; "/suggest clear now" is stored as an
      // ordinary suggestion with the text "clear now ".
      if (args.length == 1 && args[0].equalsIgnoreCase("clear")) {
        // Any one of the four permission nodes is enough to clear the file.
        if (cs.hasPermission("suggestions.clear") || cs.hasPermission("suggestions.admin") || cs.hasPermission("suggestions.*") || cs.hasPermission("*")) {
          clearSuggestions();
          cs.sendMessage(sp + clearSuggest);
        } else {
          cs.sendMessage(sp + noperm);
        }
        return true;
      }
      // With no arguments, the sender sees the prefixed version line followed by the two usage
      // lines, which already carry the prefix.
      if (args.length == 0) {
        cs.sendMessage(sp + v);
        cs.sendMessage(sc1);
        cs.sendMessage(sc2);
        return true;
      } else {
        // If the line cannot be written, addSuggestion throws, so the sender is not told it was
        // added and nothing is broadcast.
        String suggest = "- " + writeSuggest;
        // Example: with the default template, a sender named Steve and args ["more","shops"], the
        // stored line is "- Steve: more shops ", ending in getString's trailing space.
        suggest = suggest.replaceAll("%player%", cs.getName());
        suggest = suggest.replace("%message%", getString(args));
        addSuggestion(suggest);
        // The sender's confirmation reuses the same placeholders as the file line, but without the
        // "- " marker.
        cs.sendMessage(sp + successful1.replaceAll("%player%", cs.getName()).replace("%message%", getString(args)));
        cs.sendMessage(sp + successful2.replaceAll("%player%", cs.getName()).replace("%message%", getString(args)));
        // As above, %player% is filled in before %message%, so a typed "%player%" is kept as
        // written. Only holders of suggestions.notify receive this broadcast.
        Bukkit.broadcast(sp + notifySuggest1.replaceAll("%player%", cs.getName()).replace("%message%", getString(args)), "suggestions.notify");
        Bukkit.broadcast(sp + notifySuggest2.replaceAll("%player%", cs.getName()).replace("%message%", getString(args)), "suggestions.notify");
        return true;
      }
    }
    // The feedback branch mirrors the suggest branch, using the feedback prefix, feedback.txt and
    // the notify.feedback templates, and accepting the same permission nodes for clear.
    if (label.equalsIgnoreCase("feedback")) {
      if (args.length == 1 && args[0].equalsIgnoreCase("clear")) {
        if (cs.hasPermission("suggestions.clear") || cs.hasPermission("suggestions.admin") || cs.hasPermission("suggestions.*") || cs.hasPermission("*")) {
          clearFeedback();
          cs.sendMessage(fp + clearFeedback);
        } else {
          cs.sendMessage(fp + noperm);
        }
        return true;
      }
      if (args.length == 0) {
        cs.sendMessage(fp + v);
        cs.sendMessage(fc1);
        cs.sendMessage(fc2);
        return true;
      } else {
        String feedback = "- " + writeFeedback;
        feedback = feedback.replaceAll("%player%", cs.getName());
        feedback = feedback.replace("%message%", getString(args));
        addFeedback(feedback);
        cs.sendMessage(fp + successful1.replaceAll("%player%", cs.getName()).replace("%message%", getString(args)));
        cs.sendMessage(fp + successful2.replaceAll("%player%", cs.getName()).replace("%message%", getString(args)));
        Bukkit.broadcast(fp + notifyFeedback1.replaceAll("%player%", cs.getName()).replace("%message%", getString(args)), "suggestions.notify");
        Bukkit.broadcast(fp + notifyFeedback2.replaceAll("%player%", cs.getName()).replace("%message%", getString(args)), "suggestions.notify");
        return true;
      }
    }
    return false;
  }

  /**
   * The data folder and file are checked on every call, so a file removed while the server runs is
   * recreated with its header before the new line is appended.
   */
  public void addFeedback(String message) {
    try {
      File dataFolder = getDataFolder();
      if(!dataFolder.exists()) {
        dataFolder.mkdir();
      }
      File saveTo = new File(getDataFolder(), "feedback.txt");  
      if (!saveTo.exists()) {
        makeFeedbackFile();
      }
      // Opening in append mode keeps the header and all earlier entries; each call adds exactly
      // one line.
      FileWriter fw = new FileWriter(saveTo, true);
      PrintWriter pw = new PrintWriter(fw);            
      pw.println(message);
      pw.flush();
      pw.close();
      // PrintWriter keeps write errors, such as a full disk, to itself until asked.
      if (pw.checkError()) {
        throw new IOException("Could not write to " + saveTo);
      }
    } catch (IOException e) {
        // The command fails rather than report the message as added; the server tells the sender.
        throw new UncheckedIOException(e);
    }
  }        

  /**
   * Nothing is written when the file already exists, so calling this on every enable leaves
   * existing entries untouched; an IOException is only printed, so enabling continues.
   */
  public void makeFeedbackFile() {
    try {
      File dataFolder = getDataFolder();
      if(!dataFolder.exists()) {
        dataFolder.mkdir();
      }
      File saveTo = new File(getDataFolder(), "feedback.txt");  
      // The flag records whether this call created the file, because only a brand-new file needs
      // the "Feedback:" header.
      boolean exists = true;
      if (!saveTo.exists()) {
        exists = false;
        saveTo.createNewFile();
        getLogger().info("Can't find feedback.txt, creating one...");
      } else {
        getLogger().info("Found feedback.txt");
      }
      FileWriter fw = new FileWriter(saveTo, true);
      PrintWriter pw = new PrintWriter(fw);            
      if (exists == false) {
        pw.println("Feedback:");
        getLogger().info("Successfully created feedback.txt");
      }   
      pw.flush();
      pw.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * After this runs, the file holds only the "Feedback:" header line, whether it existed before or
   * not.
   */
  public void clearFeedback() {
    try {
      File dataFolder = getDataFolder();
      if(!dataFolder.exists()) {
        dataFolder.mkdir();
      }
      File saveTo = new File(getDataFolder(), "feedback.txt");  
      if (!saveTo.exists()) {
        saveTo.createNewFile();
        getLogger().info("Can't find feedback.txt, creating one...");
        getLogger().info("Successfully created feedback.txt");
      } else {
        // Deleting and recreating the file empties it, so the append-mode writer below starts from
        // zero bytes.
        saveTo.delete();
        saveTo.createNewFile();
        getLogger().info("Successfully cleared feedback.txt");
      } 
      FileWriter fw = new FileWriter(saveTo, true);
      PrintWriter pw = new PrintWriter(fw);            
      pw.println("Feedback:");    
      pw.flush();
      pw.close();
    } catch (IOException e) {
        e.printStackTrace();
    }
  }

  /**
   * Same steps as addFeedback for suggestions.txt: it ensures the folder and file exist, appends
   * one line, and turns any write error into an UncheckedIOException.
   */
  public void addSuggestion(String message) {
    try {
      File dataFolder = getDataFolder();
      if(!dataFolder.exists()) {
        dataFolder.mkdir();
      }
      File saveTo = new File(getDataFolder(), "suggestions.txt");  
      if (!saveTo.exists()) {
        makeSuggestionsFile();
      }
      FileWriter fw = new FileWriter(saveTo, true);
      PrintWriter pw = new PrintWriter(fw);            
      pw.println(message);
      pw.flush();
      pw.close();
      // PrintWriter keeps write errors, such as a full disk, to itself until asked.
      if (pw.checkError()) {
        throw new IOException("Could not write to " + saveTo);
      }
    } catch (IOException e) {
        // The command fails rather than report the message as added; the server tells the sender.
        throw new UncheckedIOException(e);
    }
  }        

  /**
   * Same steps as makeFeedbackFile, but the header is "Suggestions:"; an existing file is opened
   * and closed without being changed.
   */
  public void makeSuggestionsFile() {
    try {
      File dataFolder = getDataFolder();
      if(!dataFolder.exists()) {
        dataFolder.mkdir();
      }
      File saveTo = new File(getDataFolder(), "suggestions.txt");  
      boolean exists = true;
      if (!saveTo.exists()) {
        exists = false;
        saveTo.createNewFile();
        getLogger().info("Can't find suggestions.txt, creating one...");
      } else {
        getLogger().info("Found suggestions.txt");
      }
      FileWriter fw = new FileWriter(saveTo, true);
      PrintWriter pw = new PrintWriter(fw);            
      if (exists == false) {
        pw.println("Suggestions:");
        getLogger().info("Successfully created suggestions.txt");
      }   
      pw.flush();
      pw.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Resets suggestions.txt to only its "Suggestions:" header, creating the file if it does not
   * exist.
   */
  public void clearSuggestions() {
    try {
      File dataFolder = getDataFolder();
      if(!dataFolder.exists()) {
        dataFolder.mkdir();
      }
      File saveTo = new File(getDataFolder(), "suggestions.txt");  
      if (!saveTo.exists()) {
        saveTo.createNewFile();
        getLogger().info("Can't find suggestions.txt, creating one...");
        getLogger().info("Successfully created suggestions.txt");
      } else {
        saveTo.delete();
        saveTo.createNewFile();
        getLogger().info("Successfully cleared suggestions.txt");
      } 
      FileWriter fw = new FileWriter(saveTo, true);
      PrintWriter pw = new PrintWriter(fw);            
      pw.println("Suggestions:");
      pw.flush();
      pw.close();
    } catch (IOException e) {
        e.printStackTrace();
    }
  }

  /**
   * Joins the command arguments with single spaces and always leaves a trailing space: ["a","b"]
   * gives "a b ", and an empty array gives "".
   */
  String getString(String[] args) {
    String message = "";
    // onCommand reaches this only with at least one argument, so for commands the result is never
    // empty.
    for (int i = 0; i < args.length; i++) {
      message += args[i] + " ";
    }
    return message;
  }

}
