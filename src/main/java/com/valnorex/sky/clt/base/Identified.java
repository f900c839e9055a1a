package com.valnorex.sky.clt.base;

/**
 * Tagged a payload (e.g. name of batch, name of job, ...) with an id (e.g. id of batch, id of job)
 * @param <T> result
 */
public class Identified<T>
{
  private final String id;
  private final T result;
  private final boolean messagesVerbose;

  public Identified(final String id, final T result, final boolean messagesVerbose)
  {
    this.id = id;
    this.result = result;
    this.messagesVerbose = messagesVerbose;
  }

  public String getId()
  {
    return this.id;
  }

  public T getResult()
  {
    return this.result;
  }

  public boolean isMessagesVerbose()
  {
    return this.messagesVerbose;
  }

  @Override
  public String toString()
  {
    return "Identified{" + "id='" + id + '\'' + ", result=" + result + '}';
  }
}
