package za.co.pelvito.postgres;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import za.co.pelvito.util.Log;

/**
 * Runs a PostgreSQL command-line tool. The first argument may name the tool as "--psql",
 * "--pg_restore", "--pg_dump" and so on (psql when none is named); the remaining arguments follow
 * the user (-U) and port (-p) options. The tool is taken from the PgBin folder when one is set,
 * else from the PATH. The password goes to the tool through PGPASSWORD.
 */
public class PGCommand {

  /**
   * Starts empty, so exec() with no arguments set runs plain psql.
   */
  private String[] arguments = new String[0];
  private String pgUser;
  private String pgPassword;
  private String pgPort;
  private String pgBin;
  private boolean verbose;
  private int resultCode = -1;

  public void setArguments(String... arguments) {
    // Copied, so later changes to the caller's array do not affect this command.
    this.arguments = arguments == null ? new String[0] : arguments.clone();
  }

  public void setPgUser(String pgUser) {
    this.pgUser = pgUser;
  }

  public void setPgPassword(String pgPassword) {
    this.pgPassword = pgPassword;
  }

  public void setPgPort(String pgPort) {
    this.pgPort = pgPort;
  }

  public void setPgBin(String pgBin) {
    this.pgBin = pgBin;
  }

  public void setVerbose(boolean verbose) {
    this.verbose = verbose;
  }

  /**
   * Exit code of the last run, or -1 before any run.
   */
  public int getResultCode() {
    return resultCode;
  }

  /**
   * Runs the tool with the arguments set on this command.
   */
  public int exec() throws PGException, IOException {
    List<String> command = new ArrayList<String>();
    List<String> rest = new ArrayList<String>(Arrays.asList(arguments));
    String tool = "psql";
    // Only a first argument starting with "--" and longer than two characters names the tool, e.g.
    // ["--pg_dump", "-f", "out"] runs pg_dump with "-f out"; a bare "--" is passed on.
    if (!rest.isEmpty() && rest.get(0).startsWith("--") && rest.get(0).length() > 2) {
      tool = rest.remove(0).substring(2);
    }
    // With pgBin set the tool path is built with new File, e.g. pgBin "/opt/pg/bin" and tool
    // "pg_dump" give "/opt/pg/bin/pg_dump".
    command.add(pgBin == null ? tool : new File(pgBin, tool).getPath());
    if (pgUser != null) {
      command.add("-U");
      command.add(pgUser);
    }
    if (pgPort != null) {
      command.add("-p");
      command.add(pgPort);
    }
    // The order is tool, -U, -p, then the rest.
    command.addAll(rest);
    return run(command);
  }

  /**
   * Runs the given command line. A single element is split into words at blanks, double quotes
   * keeping a quoted part in one word.
   */
  public int exec(String[] commandLine) throws PGException, IOException {
    if (commandLine == null || commandLine.length == 0)
      throw new PGException("No command to run.");
    return run(commandLine.length == 1 ? split(commandLine[0]) : Arrays.asList(commandLine));
  }

  /**
   * Quotes are removed and toggle quoting, e.g. psql -c "select 1" gives [psql, -c, select 1]. A
   * bare "" gives an empty word, and an unclosed quote keeps the rest of the line in one word.
   */
  static List<String> split(String line) {
    List<String> words = new ArrayList<String>();
    StringBuilder word = new StringBuilder();
    boolean quoted = false, inWord = false;
    for (char c : line.toCharArray()) {
      if (c == '"') {
        quoted = !quoted;
        inWord = true;
      } else if (Character.isWhitespace(c) && !quoted) {
        if (inWord)
          words.add(word.toString());
        word.setLength(0);
        inWord = false;
      } else {
        word.append(c);
        inWord = true;
      }
    }
    if (inWord)
      words.add(word.toString());
    return words;
  }

  private int run(List<String> command) throws PGException, IOException {
    if (verbose)
      Log.Info("PGCommand: " + command);
    ProcessBuilder builder = new ProcessBuilder(command);
    // Stderr is merged into stdout so the single reader below drains both and the tool cannot
    // block on a full error pipe.
    builder.redirectErrorStream(true);
    if (pgPassword != null)
      builder.environment().put("PGPASSWORD", pgPassword);
    Process process = builder.start();
    // Closing stdin means a tool that reads input sees end of input instead of waiting.
    process.getOutputStream().close();
    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
    try {
      String line;
      // All output is read even when not verbose, so the pipe keeps draining until the process
      // ends.
      while ((line = reader.readLine()) != null) {
        if (verbose)
          Log.Info(line);
      }
    } finally {
      reader.close();
    }
    try {
      resultCode = process.waitFor();
    } catch (InterruptedException e) {
      // On interrupt the process is killed and the interrupt flag restored before the exception is
      // thrown.
      process.destroy();
      Thread.currentThread().interrupt();
      throw new PGException("Interrupted while running " + command.get(0), e);
    }
    return resultCode;
  }
}
