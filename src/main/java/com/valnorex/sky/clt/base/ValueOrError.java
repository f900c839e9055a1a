package com.valnorex.sky.clt.base;

import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Generic helper class indicating if a service call was successful
 * @param <VALUE> The type of the result in the success case
 * @param <ERROR> The type of the result in the error case
 */
public final class ValueOrError<VALUE, ERROR>
{
  /**
   * isOk() looks only at value, so value(null) produces an error result whose error is also null.
   */
  private final VALUE value;
  private final ERROR error;

  private ValueOrError(final VALUE value, final ERROR error)
  {
    this.value = value;
    this.error = error;
  }

  /**
   * @return a value result
   */
  public static <VALUE, ERROR> ValueOrError<VALUE, ERROR> value(final VALUE value)
  {
    return new ValueOrError<>(value, null);
  }

  /**
   * @return an error result
   */
  public static <VALUE, ERROR> ValueOrError<VALUE, ERROR> error(final ERROR error)
  {
    return new ValueOrError<>(null, error);
  }

  /**
   * @return a success status if value is provided
   */
  public static <VALUE, ERROR> ValueOrError<VALUE, ERROR> of(final VALUE value, final ERROR error)
  {
    // When both arguments are non-null, the value wins and the error is dropped. When both are
    // null, this throws.
    if (value != null)
      return ValueOrError.value(value);
    else if (error != null)
      return ValueOrError.error(error);
    else
      throw new IllegalArgumentException("provide a value or an error");
  }

  /**
   * @return a function mapping this instance to a value based
   *         on the success case or error case
   */
  public static <VALUE, ERROR, R> Function<ValueOrError<VALUE, ERROR>, R> mapper(final Function<VALUE, R> onOk, final Function<ERROR, R> onError)
  {
    return fv -> {
      // onError can receive null when the instance came from value(null) or error(null).
      if (fv.isOk())
        return onOk.apply(fv.getValue());
      else
        return onError.apply(fv.getError());
    };
  }

  /**
   * @return a consumer mapping this instance to a value based
   *         on the success case or error case
   */
  public static <VALUE, ERROR> Consumer<ValueOrError<VALUE, ERROR>> consumer(final Consumer<VALUE> onOk, final Consumer<ERROR> onError)
  {
    return fv -> {
      if (fv.isOk())
        onOk.accept(fv.getValue());
      else
        onError.accept(fv.getError());
    };
  }

  public boolean isOk()
  {
    return this.value != null;
  }

  public boolean isError()
  {
    return ! isOk();
  }

  public VALUE getValue()
  {
    return value;
  }

  public ERROR getError()
  {
    return error;
  }
}
