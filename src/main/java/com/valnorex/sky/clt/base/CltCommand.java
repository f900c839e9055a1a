package com.valnorex.sky.clt.base;

import com.google.common.base.Optional;
import com.valnorex.sky.clt.context.CltContext;
import com.valnorex.sky.clt.errors.CltInvalidArgumentsException;

import io.airlift.airline.Command;
import io.airlift.airline.Help;
import io.airlift.airline.Option;
import io.airlift.airline.model.GlobalMetadata;

import javax.inject.Inject;

/**
 * Abstract base class for commands.
 * The default implementation throws an UnsupportedOperationException
 */
public abstract class CltCommand implements Runnable
{
  @Option(name = { "-v", "-verbose" },
          hidden=true,
          title = "Debug logging",
          description = "Include log level DEBUG in output")
  public Boolean verbose = false;

  @Inject public GlobalMetadata global;

  private CltContext context;

  /**
   * Transfer control to help and exit
   */
  protected void showHelpAndExit()
  {
    final Help h = new Help();
    h.global = global;
    h.command = getContext().getInvocationArguments();
    h.call();
    throw new CltInvalidArgumentsException("Needs parameters");
  }

  @Override
  public void run()
  {
    final Command cmd = getClass().getAnnotation(Command.class);
    final String cmdName = Optional.fromNullable(cmd)
                                   .transform(c -> c.name())
                                   .or(getClass().getSimpleName());

    throw new UnsupportedOperationException("Not implemented yet: " + cmdName);
  }

  /**
   * Set the context. Do no call from user code
   * @param context the context to be used
   */
  public void setContext(final CltContext context)
  {
    this.context = context;
  }

  public CltContext getContext()
  {
    return this.context;
  }

  public boolean isVerbose()
  {
    return this.verbose;
  }
}
