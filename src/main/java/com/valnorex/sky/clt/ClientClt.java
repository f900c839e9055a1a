/*
 * Parses command-line arguments into an airline command, builds a context from that command's
 * profile and verbosity, sets the root log level, injects the context and runs the command.
 * runAndPrintError turns each known exception type into a stderr message and an exit code, and
 * main ends the JVM with that code. main first rewrites bare or trailing "help" invocations into
 * explicit help commands. The "internal" group is registered only when the arguments start with
 * "internal" or "help internal". runWithCustomContext follows the same steps with a
 * caller-supplied context but lets exceptions propagate.
 */
package com.valnorex.sky.clt;

import ch.qos.logback.classic.Level;

import com.valnorex.sky.clt.base.CltCommand;
import com.valnorex.sky.clt.base.CltExitCode;
import com.valnorex.sky.clt.base.ServiceCommand;
import com.valnorex.sky.clt.batch.BatchGroup;
import com.valnorex.sky.clt.conf.ConfigureGroup;
import com.valnorex.sky.clt.context.CltContext;
import com.valnorex.sky.clt.context.CltContextImpl;
import com.valnorex.sky.clt.errors.CltBatchCommandExecutionException;
import com.valnorex.sky.clt.errors.CltConfigurationException;
import com.valnorex.sky.clt.errors.CltIOException;
import com.valnorex.sky.clt.errors.CltInvalidArgumentsException;
import com.valnorex.sky.clt.errors.CltInvalidRequestException;
import com.valnorex.sky.clt.errors.CltJobManagerException;
import com.valnorex.sky.clt.help.CltHelp;
import com.valnorex.sky.clt.help.CltVersion;
import com.valnorex.sky.clt.internal.InternalGroup;
import com.valnorex.sky.clt.job.JobGroup;

import io.airlift.airline.Cli;
import io.airlift.airline.ParseException;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientClt
{
  private static final Logger LOGGER = LoggerFactory.getLogger(ClientClt.class);

  public static final String APP_NAME_SHORT = "gce";
  public static final String APP_NAME_LONG = "CLC Genomics Cloud Engine";

  /**
   * Entry point of the application
   * @param args the command line arguments
   */
  public static void main(final String ... args)
  {
    // Rewrites arguments as follows: no arguments or ["help"] become ["help","gce"]; a single word
    // other than "version" becomes ["help", word]; three words ending in "help" become ["help",
    // first, second]. For example, ["job"] becomes ["help","job"] and ["job","list","help"]
    // becomes ["help","job","list"]. Every other input is passed on unchanged.
    final String[] truncatedArgs = ((args.length == 0) || ((args.length == 1) && "help".equals(args[0])))
                                 ? new String[] {"help", APP_NAME_SHORT}
                                 : ((args.length == 1) && !("help".equals(args[0])) && !("version".equals(args[0])))
                                 ? new String[] {"help", args[0]}
                                 : ((args.length == 3) && "help".equals(args[2]))
                                 ? new String[] {"help", args[0], args[1]}
                                 : args;
    final int status = runAndPrintError(truncatedArgs);
    // Ends the JVM with the status, so 0 means success and any other value comes from a
    // CltExitCode.
    System.exit(status);
  }

  /**
   * Main code to be run on startup; all exceptions are caught and printed
   * @param args the command line arguments
   */
  public static int runAndPrintError(final String ... args)
  {
    // Declared outside the try so the generic catch can ask for verbosity. It stays null if
    // parsing throws, and isCommandVerbose(null) then returns false.
    Runnable command = null;

    try
    {
      final ClientClt clt = new ClientClt();
      command = clt.createCommandInstance(args);
      // Profile and verbosity are read from the parsed options before the context exists, because
      // the context is built from them.
      final String profileName = findProfileArgument(command);
      final boolean verbose = isCommandVerbose(command);
      // try-with-resources closes the context after run or on any exception, before the outer
      // catch blocks print anything.
      try (final CltContext context = new CltContextImpl(profileName, verbose, args))
      {
        // The log level is set first and the context injected second. initCommand may throw
        // CltInvalidArgumentsException for an unknown profile, which the catch below reports.
        clt.initLogLevel(command, context);
        clt.initCommand(command, context);
        command.run();
      }
      return 0;
    }
    catch (ParseException e)
    {
      // Airline parse failures, such as an unknown command or option, always map to ARGUMENT_ERROR
      // rather than an exception-provided code.
      LOGGER.debug("Parse arguments error", e);
      final PrintStream stderr = System.err;
      stderr.println(e.getMessage());
      stderr.println("\nSee '" + APP_NAME_SHORT + " help <command>' for more information.");
      return CltExitCode.ARGUMENT_ERROR.getInt();
    }
    catch (CltInvalidArgumentsException e)
    {
      LOGGER.debug("Argument error", e);
      final PrintStream stderr = System.err;
      stderr.println(e.getMessage());
      stderr.println("\nSee '" + APP_NAME_SHORT + " help <command>' for more information.");
      return e.getExitCode().getInt();
    }
    catch (CltJobManagerException e)
    {
      LOGGER.debug("Error reported by service", e);
      final PrintStream stderr = System.err;
      stderr.println(e.getMessage());
      return e.getExitCode().getInt();
    }
    catch (CltBatchCommandExecutionException e)
    {
      // Only logged, not printed. After initLogLevel has set the root level to OFF, this shows
      // nothing unless verbose mode is on or the level is locked.
      LOGGER.error("Command execution error", e);
      return e.getExitCode().getInt();
    }
    catch (CltIOException e)
    {
      LOGGER.error("IO error", e);
      final PrintStream stderr = System.err;
      stderr.println(e.getMessage());
      return e.getExitCode().getInt();
    }
    catch (CltConfigurationException e)
    {
      LOGGER.error("Configuration error", e);
      final PrintStream stderr = System.err;
      stderr.println(e.getMessage());
      return e.getExitCode().getInt();
    }
    catch (CltInvalidRequestException e)
    {
      LOGGER.debug("Information cannot be provided by service", e);
      final PrintStream stderr = System.err;
      stderr.println(e.getMessage());
      return e.getExitCode().getInt();
    }
    catch (Exception e)
    {
      LOGGER.error("Internal error", e);
      // The underlying exception message reaches the user only in verbose mode.
      final String userMessage = isCommandVerbose(command)
                               ? String.format("Internal error.%nSystem error message: %s", e.getMessage())
                               : "Internal error";
      final PrintStream stderr = System.err;
      stderr.println(userMessage);
      return CltExitCode.INTERNAL_EXCEPTION_ERROR.getInt();
    }
  }

  /**
   * Returns null for commands without a -profile option, and also when command is null.
   */
  private static String findProfileArgument(final Runnable command)
  {
    String profileName = null;
    if (command instanceof ServiceCommand )
    {
      final ServiceCommand  serviceCommand = (ServiceCommand) command;
      profileName =  serviceCommand.getProfileName();
    }
    return profileName;
  }

  /**
   * False when command is null or is not a CltCommand.
   */
  private static boolean isCommandVerbose(final Runnable command)
  {
    boolean verbose = false;
    if (command instanceof CltCommand)
    {
      final CltCommand  cltCommand = (CltCommand) command;
      verbose = cltCommand.isVerbose();
    }
    return verbose;
  }

  /**
   * Creates an instance of the command including command parsing
   * @param argList the command line arguments
   * @return the Runnable instance for calling run() to start the command
   */
  public Runnable createCommandInstance(final List<String> argList)
  {
    // Help is both a command and the default, so a bare "gce" shows top-level help. Each group
    // below also defaults to help when no subcommand is given.
    final Cli.CliBuilder<Runnable> builder = Cli.<Runnable>builder(APP_NAME_SHORT)
                                           .withDescription("The command line interface to "+APP_NAME_LONG)
                                           .withCommand(CltVersion.class)
                                           .withCommand(CltHelp.class)
                                           .withDefaultCommand(CltHelp.class);

    builder.withGroup("job")
           .withDescription("Create and manage jobs")
           .withDefaultCommand(CltHelp.class)
           .withCommands(JobGroup.getInstance().listCommands());

    builder.withGroup("batch")
           .withDescription("Create and manage batches of jobs")
           .withDefaultCommand(CltHelp.class)
           .withCommands(BatchGroup.getInstance().listCommands());

    builder.withGroup("config")
           .withDescription("Configure the default values used by the Command Line Tools")
           .withDefaultCommand(CltHelp.class)
           .withCommands(new ConfigureGroup().listCommands());

    // Without this prefix check the internal group is not registered, so it cannot be parsed and
    // does not appear in help.
    if (   ClientClt.startsWith(argList, Arrays.asList("internal"))
        || ClientClt.startsWith(argList, Arrays.asList("help", "internal")))
    {
      builder.withGroup("internal")
             .withDescription("Internal operations only intended for developers")
             .withDefaultCommand(CltHelp.class)
             .withCommands(new InternalGroup().listCommands());
    }

    final Cli<Runnable> cltParser = builder.build();
    // Throws ParseException for unknown commands or bad options, which runAndPrintError reports as
    // an argument error.
    return cltParser.parse(argList);
  }

  /**
   * see createCommandInstance(list)
   * @param args the command line arguments
   * @return the Runnable instance for calling run() to start the command
   */
  public Runnable createCommandInstance(final String ... args)
  {
    // A null array becomes an empty list, which the parser resolves to the default help command.
    final List<String> argList = Optional.ofNullable(args)
                                       .map(Arrays::asList)
                                       .orElse(Collections.emptyList());
    return createCommandInstance(argList);
  }

  private static <T> boolean startsWith(final List<T> full, final List<T> prefix)
  {
    // Compares at most prefix.size() leading elements. If full is shorter, the shorter sublist
    // cannot equal prefix: ["help"] against ["help","internal"] compares ["help"] with two
    // elements and gives false. An empty prefix always matches.
    return full.subList(0, Math.min(full.size(), prefix.size()))
               .equals(prefix);
  }

  /**
   * Inject the context into the Command. Hook to verify the profile parameter.
   * @param command The Command instance
   * @param context The context created by the command execution
   */
  public void initCommand(final Runnable command,
                          final CltContext context)
  {
    // Every CltCommand gets the context, and it must be set before run because commands read it
    // through getContext.
    if (command instanceof CltCommand)
    {
      final CltCommand cmd = (CltCommand) command;
      cmd.setContext(context);
    }

    if (command instanceof ServiceCommand)
    {
      final ServiceCommand cmd = (ServiceCommand) command;
      // The check runs only when -profile was given explicitly. A missing configuration file is
      // rejected unless the invocation starts with "config service" or "config aws", which may run
      // without the file.
      if (cmd.getProfileName() != null)
      {
        // verify the given profile argument exists
        if (!Files.exists(context.getConfigurationPath())
            && ! startsWith(context.getInvocationArguments(), Arrays.asList("config", "service"))
            && ! startsWith(context.getInvocationArguments(), Arrays.asList("config", "aws"))
           )
        {
          throw new CltInvalidArgumentsException("Unknown profile \"" + cmd.getProfileName() + "\"");
        }
      }
    }
  }

  /**
   * Initialize the logging level. Order matters:
   *  <ul>
   *   <li>lock status is respected</li>
   *   <li>the service default is OFF</li>
   *   <li>the verbose argument increases
   *  </ul>
   * @param command The command instance
   * @param context The context instance
   */
  public void initLogLevel(final Runnable command,
                           final CltContext context)
  {
    // When the context reports the level as locked, neither step below touches the logger.
    if (!context.isLogLevelLocked())
    {
      // log level DEBUG is set with the -verbose flag
      setRootLoggerLevel(Level.OFF);
    }

    if (command instanceof CltCommand)
    {
      final CltCommand cmd = (CltCommand) command;
      // Verbose mode raises the level to DEBUG after the OFF default has been applied. The debug
      // line is logged after the change so that it is actually emitted.
      if (cmd.isVerbose() && !context.isLogLevelLocked())
      {
        setRootLoggerLevel(Level.DEBUG);
        LOGGER.debug("Verbose mode on");
      }
    }
  }

  private void setRootLoggerLevel(final Level level)
  {
    final Logger rootLoggerSlf = LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
    // Has no effect unless SLF4J is bound to logback's classic logger.
    if (rootLoggerSlf instanceof ch.qos.logback.classic.Logger)
    {
      final ch.qos.logback.classic.Logger root = (ch.qos.logback.classic.Logger) rootLoggerSlf;
      root.setLevel(level);
    }
  }

  /**
   * Run command with an explicit context.
   * @param context The context to be used
   * @param args list of arguments
   * @see ClientClt#createCommandInstance which is used to get the command runnable to run
   */
  public static void runWithCustomContext(final CltContext context,
                                          final String ... args)
  {
    // This runs before initLogLevel, so these messages follow whatever level the logger already
    // has.
    if (context.getConfigurationPath() == null)
    {
      LOGGER.info("Running CLT with custom context. The path to the configuration file is NULL.");
    }
    else
    {
      LOGGER.info("Running CLT with custom context. The following configuration file is used: " + context.getConfigurationPath().toString());

      if (LOGGER.isDebugEnabled() )
      {
        // The file contents are read only when debug logging is enabled, which avoids the file
        // read otherwise.
        LOGGER.debug(context.getConfigurationPath().toString() + " contains: " + ClientClt.readConfigurationFileLines(context.getConfigurationPath().toString()));
      }
    }

    final ClientClt clt = new ClientClt();
    // Unlike runAndPrintError, exceptions are not translated into exit codes and propagate to the
    // caller.
    try
    {
      final Runnable command = clt.createCommandInstance(args);
      clt.initLogLevel(command, context);
      clt.initCommand(command, context);
      command.run();
    }
    finally
    {
      // The caller's context is closed here even when the command fails, so it must not be reused
      // after this call.
      context.close();
    }
  }

  private static String readConfigurationFileLines(final String filename)
  {
    // FileReader decodes with the platform default charset.
    try (final BufferedReader reader = new BufferedReader(new FileReader(filename)))
    {
      final List<String> lines = reader.lines().collect(Collectors.toList());
      return String.join("\n", lines);
    }
    catch (IOException e)
    {
       // On a read failure the error is logged and an empty string is returned, so the debug dump
       // shows no contents instead of failing the run.
       LOGGER.error("Cloud not read file", e);
    }
    return "";
  }
}
