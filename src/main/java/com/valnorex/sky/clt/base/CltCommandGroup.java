package com.valnorex.sky.clt.base;

import io.airlift.airline.Command;

import java.util.Arrays;
import java.util.Collection;
import java.util.stream.Collectors;

import org.springframework.core.annotation.Order;

public class CltCommandGroup
{
  /**
   * @return all accessible classes annotated as @Command
   */
  public Collection<Class<? extends Runnable>> listCommands()
  {
    // getClasses() returns only public member classes, in no guaranteed order. The sort is stable,
    // and unannotated classes count as 0, so negative @Order values come first.
    return
        Arrays
          .asList(this.getClass().getClasses())
          .stream()
          .filter(e -> e.getAnnotation(Command.class) != null)
          // ordered by @Order, fall back to the order returned by getClasses()
          .sorted( (a,b) -> Integer.compare(order(a), order(b)))
          .map(CltCommandGroup::asRunnable)
          .collect(Collectors.toList());
  }

  /**
   * Get order of class (for command )
   */
  private int order(final Class<?> r)
  {
    final Order o = r.getAnnotation(Order.class);
    return o != null ? o.value() : 0;
  }

  /**
   * Cast the class to a Runnable subclass
   */
  private static Class<? extends Runnable> asRunnable(final Class<?> c)
  {
    // Throws ClassCastException if a @Command class does not implement Runnable.
    return c.asSubclass(Runnable.class);
  }
}
