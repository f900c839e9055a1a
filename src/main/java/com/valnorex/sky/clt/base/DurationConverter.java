package com.valnorex.sky.clt.base;

import com.valnorex.sky.clt.errors.CltInvalidArgumentsException;

import java.time.Duration;
import java.time.format.DateTimeParseException;
import java.util.function.Function;

/**
 * Convert String to java.time.Duration
 */
public class DurationConverter implements Function<String, Duration>
{
  public static final String HELP_USAGE = "number[dhms]";
  public static final String HELP_TEXT = "number[dhms] where d=days, h=hours, m=minutes, s=seconds. Example '1h'. Alternatively provide a ISO-8601 duration.";

  /**
   * Duration shortcuts (number followed by a single character) to ISO-8601
   * @param s string to convert
   * @return the ISO-8601 equivalent (or same string)
   */
  private static String toIsoDuration(final String s)
  {
          // "90" becomes "PT90S", "1.5" becomes "PT1.5S", "2d" becomes "P2d" and "1h" becomes
          // "PT1h". Strings starting with p/P or "-" are returned unchanged so that Duration.parse
          // reports them as they are.
          if (s.matches("[0-9.]+"))      return "PT"+s+"S"; // is just a number, seconds per default
    else  if (   s.toLowerCase().startsWith("p")
               || s.startsWith("-"))      return s;
    else  if (s.toLowerCase().contains("d"))      return "P"+s;
    else                                            return "PT"+s;
  }

  /**
   * Parser for short duration strings (e.g. '1h') also supporting ISO-8601 duration
   * @param humanReadableDuration a string in a human readable format
   * @return the parsed duration
   */
  public static Duration parse(final String humanReadableDuration)
  {
    try
    {
      // Strict ISO-8601 is tried first so that valid input such as "PT1H" is never rewritten.
      return Duration.parse(humanReadableDuration);
    }
    catch (Exception e)
    {
      final String isoDuration = toIsoDuration(humanReadableDuration);

      try
      {
        return Duration.parse(isoDuration);
      }
      catch (DateTimeParseException e1)
      {
        // The message names both the original text and the rewritten form that also failed.
        throw new CltInvalidArgumentsException("" + humanReadableDuration + " or " + isoDuration + " not a valid ISO-8601 duration", e1);
      }
    }
  }

  /**
   * @see #parse
   */
  @Override
  public Duration apply(final String humanReadableDuration)
  {
    return parse(humanReadableDuration);
  }
}
