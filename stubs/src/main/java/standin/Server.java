package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in of the server that hosts the plug-in: it loads the plug-ins of its plugins folder,
 * enables them, runs the command lines typed at its console, and disables them on stop. Every
 * message a sender receives is printed as "[name] message".
 */
public class Server {
  private record Registered(JavaPlugin plugin, Command command) {
  }

  private final File folder;
  private final PrintStream out;
  private final Map<String, Sender> senders = new LinkedHashMap<>();
  private final Map<String, Registered> commands = new HashMap<>();
  private final List<JavaPlugin> plugins = new ArrayList<>();

  public Server(File folder, PrintStream out) {
    this.folder = folder;
    this.out = out;
    new File(folder, "plugins").mkdirs();
    senders.put("CONSOLE", new Sender("CONSOLE", true));
    Bukkit.setServer(this);
  }

  /** Usage: Server [server folder]; reads console lines from standard input. */
  public static void main(String[] args) throws Exception {
    Server server = new Server(new File(args.length > 0 ? args[0] : "."), System.out);
    for (File jar : new File(server.folder, "plugins").listFiles((dir, name) -> name.endsWith(".jar"))) {
      server.load(jar);
    }
    server.enable();
    server.run(new BufferedReader(new InputStreamReader(System.in)));
  }

  /** Loads a plug-in jar or classes folder through its plugin.yml and registers its commands. */
  public void load(File jarOrFolder) throws Exception {
    URLClassLoader loader = new URLClassLoader(new URL[] {jarOrFolder.toURI().toURL()}, getClass().getClassLoader());
    Map<String, Object> description;
    try (InputStream in = loader.findResource("plugin.yml").openStream()) {
      description = new Yaml().load(in);
    }
    String name = (String) description.get("name");
    JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
    plugin.init(new File(folder, "plugins/" + name), logger(name));
    @SuppressWarnings("unchecked")
    Map<String, Map<String, String>> declared = (Map<String, Map<String, String>>) description.get("commands");
    declared.forEach((command, properties) -> {
      Registered registered = new Registered(plugin, new Command(properties.get("usage")));
      commands.put(command, registered);
      commands.put(name.toLowerCase() + ":" + command, registered);
    });
    plugins.add(plugin);
  }

  public void enable() {
    plugins.forEach(JavaPlugin::onEnable);
  }

  /** Runs console lines until "stop" or the end of input, then disables the plug-ins. */
  public void run(BufferedReader console) throws Exception {
    for (String line = console.readLine(); line != null && !line.trim().equals("stop"); line = console.readLine()) {
      String[] words = line.trim().split("\\s+", 3);
      if (words[0].equals("op")) {
        player(words[1]).op = true;
      } else if (words[0].equals("as")) {
        execute(player(words[1]), words[2]);
      } else if (!line.isBlank()) {
        execute(senders.get("CONSOLE"), line);
      }
    }
    plugins.forEach(JavaPlugin::onDisable);
  }

  /** The console and the online players. */
  public Collection<? extends CommandSender> senders() {
    return senders.values();
  }

  private Sender player(String name) {
    return senders.computeIfAbsent(name, key -> new Sender(key, false));
  }

  private void execute(Sender sender, String commandLine) {
    String[] words = commandLine.trim().split("\\s+");
    String label = words[0].replaceFirst("^/", "").toLowerCase();
    Registered found = commands.get(label);
    if (found == null) {
      sender.sendMessage("Unknown command.");
    } else {
      try {
        if (!found.plugin().onCommand(sender, found.command(), label, Arrays.copyOfRange(words, 1, words.length))) {
          sender.sendMessage(found.command().getUsage().replace("<command>", label));
        }
      } catch (RuntimeException e) {
        // A failing command is reported to its sender and logged; the server runs on.
        sender.sendMessage("An internal error occurred while running this command.");
        found.plugin().getLogger().severe("Command '" + commandLine.trim() + "' failed: " + e);
      }
    }
  }

  private Logger logger(String name) {
    Logger logger = new Logger(name, null) {
    };
    logger.addHandler(new Handler() {
      @Override
      public void publish(LogRecord record) {
        out.println("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
      }

      @Override
      public void flush() {
      }

      @Override
      public void close() {
      }
    });
    return logger;
  }

  /** The console, with every permission, or a player, with one when an operator. */
  private class Sender implements CommandSender {
    private final String name;
    private boolean op;

    Sender(String name, boolean op) {
      this.name = name;
      this.op = op;
    }

    @Override
    public String getName() {
      return name;
    }

    @Override
    public void sendMessage(String message) {
      out.println("[" + name + "] " + message);
    }

    @Override
    public boolean hasPermission(String node) {
      return op;
    }
  }
}
