/*
 * Runs the plug-in end to end and checks both what senders see and what it writes to disk. Each
 * session builds a fresh Server on the JUnit temporary folder, loads the compiled classes from
 * target/classes, enables them and feeds the given console lines until input ends, which disables
 * the plug-in. Calling session twice in one test reuses the same folder, so the second run sees
 * the files and config the first one left; this is how persistence is tested. SP and FP are the
 * message prefixes the plug-in puts before replies, with § colour codes as printed.
 */
package net.nornelia.suggestions;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Server;

/** Each test types lines at the stand-in server's console, with the plug-in loaded from target/classes. */
class SuggestionsTest {
  static final String SP = "§9§lSuggestions§8 » ";
  static final String FP = "§9§lFeedback§8 » ";

  /**
   * JUnit gives each test method its own new folder, so no test sees another's files.
   */
  @TempDir
  Path folder;

  /**
   * Lines are "op name" to make a player an operator, "as name command" to run as that player, or
   * a bare command run as CONSOLE, which holds every permission; output is read only after run
   * returns.
   */
  private String session(String... lines) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    Server server = new Server(folder.toFile(), new PrintStream(out, true, UTF_8));
    server.load(new File("target/classes"));
    server.enable();
    server.run(new BufferedReader(new StringReader(String.join("\n", lines))));
    return out.toString(UTF_8);
  }

  private Path data(String file) {
    // The server gives the plug-in the folder plugins/ followed by the name in its plugin.yml.
    return folder.resolve("plugins/Suggestions/" + file);
  }

  private String read(String file) throws Exception {
    return Files.readString(data(file));
  }

  @Test
  void enableWritesFilesAndConfigDefaultsAndKeepsEditedValues() throws Exception {
    session();
    assertEquals("Suggestions:\n", read("suggestions.txt"));
    assertEquals("Feedback:\n", read("feedback.txt"));
    String config = read("config.yml");
    assertTrue(config.contains("  command:\n    line1: '&bSuggest new features for the server!'\n"), config);
    // Edits the saved config between sessions: line1 gets new text and the nopermission key is
    // removed, so the next session must keep the edit and write the missing default back.
    Files.writeString(data("config.yml"), config.replace("&bSuggest new features for the server!", "&bTell us!")
        .replace("  nopermission: '&cNo permission!'\n", ""));
    String out = session("/suggest", "as bob /suggest clear");
    // The '&' colour codes of the config come out as '§' codes in messages.
    assertTrue(out.contains("[CONSOLE] " + SP + "§bTell us!\n"), out);
    assertTrue(out.contains("[bob] " + SP + "§cNo permission!\n"), out);
    assertTrue(read("config.yml").contains("'&bTell us!'"));
    assertTrue(read("config.yml").contains("nopermission: '&cNo permission!'"));
    assertEquals("Suggestions:\n", read("suggestions.txt"));
    assertEquals("Feedback:\n", read("feedback.txt"));
  }

  @Test
  void noWordsShowsVersionAndUsage() throws Exception {
    String out = session("/suggest", "/feedback");
    String version = "§fRunning Suggestions v1.1.0 by ExampleDev\n";
    assertTrue(out.contains("[CONSOLE] " + SP + version + "[CONSOLE] " + SP + "§bSuggest new features for the server!\n"
        + "[CONSOLE] " + SP + "§3/suggest <suggestions>\n"), out);
    assertTrue(out.contains("[CONSOLE] " + FP + version + "[CONSOLE] " + FP + "§bGive us feedback on how to improve!\n"
        + "[CONSOLE] " + FP + "§3/feedback <feedback>\n"), out);
    // A bare command only replies; it must not add an entry.
    assertEquals("Suggestions:\n", read("suggestions.txt"));
  }

  @Test
  void entryIsStoredConfirmedAndBroadcastToOperatorsAsTyped() throws Exception {
    // %player% and $1 must be stored and echoed literally, so no placeholder or replacement
    // pattern may act on the text; each stored word is followed by one space.
    String out = session("op admin", "as bob /suggest ban %player% $1", "as bob /feedback more %player% maps");
    assertEquals("Suggestions:\n- bob: ban %player% $1 \n", read("suggestions.txt"));
    assertEquals("Feedback:\n- bob: more %player% maps \n", read("feedback.txt"));
    assertTrue(out.contains("[bob] " + SP + "§aThe following message has been added:\n"
        + "[bob] " + SP + "§6bob: §eban %player% $1 \n"), out);
    assertTrue(out.contains("[admin] " + SP + "§2bob has made the following suggestion:\n"), out);
    assertTrue(out.contains("[admin] " + SP + "§aban %player% $1 \n"), out);
    assertTrue(out.contains("[bob] " + FP + "§6bob: §emore %player% maps \n"), out);
    assertTrue(out.contains("[admin] " + FP + "§2bob has given the following feedback:\n"), out);
    assertTrue(out.contains("[admin] " + FP + "§amore %player% maps \n"), out);
    // Broadcasts reach only senders with permission, so bob, not an operator, must not get the
    // "§2" notice that admin gets.
    assertFalse(out.contains("[bob] " + SP + "§2") || out.contains("[bob] " + FP + "§2"), out);
  }

  @Test
  void clearNeedsPermissionAndOnlyALoneClearClears() throws Exception {
    String out = session("as bob /suggest idea", "as bob /feedback fine", "as bob /suggest clear", "as bob /feedback clear");
    assertTrue(out.contains("[bob] " + SP + "§cNo permission!\n[bob] " + FP + "§cNo permission!\n"), out);
    assertEquals("Suggestions:\n- bob: idea \n", read("suggestions.txt"));
    assertEquals("Feedback:\n- bob: fine \n", read("feedback.txt"));
    // "CLEAR" in upper case still clears, while "clear now" has a second word and is stored as an
    // ordinary entry.
    out = session("op admin", "as admin /suggest clear", "as admin /feedback CLEAR", "as admin /suggest clear now");
    assertTrue(out.contains("[admin] " + SP + "§aThe suggestions file has been cleared!\n"), out);
    assertTrue(out.contains("[admin] " + FP + "§aThe feedback file has been cleared!\n"), out);
    assertEquals("Suggestions:\n- admin: clear now \n", read("suggestions.txt"));
    assertEquals("Feedback:\n", read("feedback.txt"));
  }

  @Test
  void unmatchedLabelGetsUsage() throws Exception {
    // The server also registers each command as lower-case plug-in name, colon, command; here the
    // plug-in returns false, so the server replies with the command's usage, "<command>" replaced
    // by this label and no prefix.
    String out = session("suggestions:suggest hi");
    assertTrue(out.contains("[CONSOLE] /suggestions:suggest <suggestion> | /suggestions:suggest clear\n"), out);
    assertEquals("Suggestions:\n", read("suggestions.txt"));
  }
}
