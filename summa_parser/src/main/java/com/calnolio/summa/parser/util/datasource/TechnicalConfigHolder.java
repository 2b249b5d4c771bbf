/*
 * Base for items that have an id, an optional TechnicalConfig and a period-dependent text. Text
 * set with a null range becomes the fallback text; otherwise it is added as a label for that
 * range, and getText looks up the label for a period before falling back. Equality and hash use
 * the concrete class and the id only.
 */
package com.calnolio.summa.parser.util.datasource;

import com.calnolio.summa.shared.container.TechnicalConfig;

import ln.base_util.StringUtil;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.Nullable;

public abstract class TechnicalConfigHolder {

  private final String id;
  private final TextConfig textConfig;
  private boolean useIdAsNamePart = true;
  private TechnicalConfig technicalConfig;

  public TechnicalConfigHolder(String id) {
    this(id, false);
  }

  public TechnicalConfigHolder(String id, boolean prioResult) {
    this.id = id;
    textConfig = new TextConfig(prioResult);
  }


  public String getId() {
    return id;
  }

  @Override
  public String toString() {
    return id + " " + textConfig.describe();
  }


  public String getText(BookingPeriod bookingPeriod) {
    return textConfig.getText(bookingPeriod);
  }

  public String getName(BookingPeriod bookingPeriod) {
    // The id goes in front unless switched off, and trim removes the spare space when there is no
    // text, e.g. id 4711 with no text gives 4711.
    return ((useIdAsNamePart ? (id + " ") : "") + textConfig.getText(bookingPeriod)).trim();
  }

  public void setUseIDAsNamePart(boolean b) {
    useIdAsNamePart = b;
  }

  public boolean hasTechnicalConfig() {
    return technicalConfig != null;
  }

  public TechnicalConfig getTechnicalConfig() {
    return technicalConfig;
  }

  public void setTechnicalConfig(TechnicalConfig technicalConfig) {
    this.technicalConfig = technicalConfig;
  }

  /* equals and hashCode */
  @Override
  public boolean equals(@Nullable Object obj) {
    if (this == obj) {
      return true;
    }
    // getClass rather than instanceof keeps instances of different subclasses from being equal,
    // even with the same id.
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    TechnicalConfigHolder that = (TechnicalConfigHolder) obj;
    return id != null ? id.equals(that.id) : that.id == null;
  }

  @Override
  public int hashCode() {
    return id != null ? id.hashCode() : 0;
  }

  /* utility functions */
  void setNameForRange(String text, BookingPeriodRange bookingPeriodRange) {
    textConfig.setNameForRange(text, bookingPeriodRange);
  }

  /*
   * text info of an object: defined by a single String OR by the formatter object,
   * that contains text labels for booking period ranges
   */
  private static class TextConfig {
    private String text;
    private final PeriodLabels formatter;

    private TextConfig(boolean prioResult) {
      formatter = new PeriodLabels(prioResult);
    }

    String describe() {
      if (text != null) {
        return text;
      } else {
        return formatter.toString();
      }
    }


    public String getText(BookingPeriod bookingPeriod) {
      try {
        // A non-empty label for the period wins over the plain text; with neither, the result is
        // the empty string.
        String result = formatter.getLabel(bookingPeriod);
        if (!StringUtil.isEmpty(result)) {
          return result;
        } else if (text != null) {
          return text;
        } else {
          return "";
        }
      } catch (IllegalArgumentException e) {
        // If the label lookup rejects the period, the plain text is returned, or "" when none was
        // set.
        return text != null ? text : "";
      }
    }

    void setNameForRange(String text, BookingPeriodRange bookingPeriodRange) {
      // A null range sets the fallback text, passed through XMLUtil.enhanceName; text for a range
      // is handed to the formatter as given.
      if (bookingPeriodRange == null) {
        this.text = XMLUtil.enhanceName(text);
      } else {
        formatter.addLabel(text, bookingPeriodRange);
      }
    }
  }

}
