package com.calnolio.summa.shared.container.splitup.userobject;

import com.calnolio.lisa.util.LNFont;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.table.LNCellBackground;
import com.calnolio.lisa.widgets.table.LNCellBorderStyle;
import com.calnolio.lisa.widgets.table.LNCellFormat;

import java.awt.Color;

/**
 * A simple data object representing all permitted (display) formats for a table cell.
 */
public enum SplitUpCellFormats
{
  /**
   * Null fields are handed to LNCellFormat as null by update, so a null color, font, background or
   * border is not skipped.
   */
  ACTUAL_PLANNING_DIFFERENCE_CELL(LookAndFeel.COLOR_FOREGROUND_RED, null,
                                  LNCellBackground.UNIQUE_LIGHT_GREY, LNCellBorderStyle.RED_CORNER),

  CALCULATED_RATE(Color.BLACK, LookAndFeel.FONT_STANDARD_BOLD,
                  LNCellBackground.UNIQUE_GREEN, LNCellBorderStyle.RED_CORNER),

  /**
   * Hyperlink on and drill-down off, which is the reverse of the VALUE_LINK constants.
   */
  BUSINESSEVENT_LINK_CELL(LookAndFeel.COLOR_HYPERLINK, LookAndFeel.FONT_STANDARD_BOLD,
                          LNCellBackground.UNIQUE_WHITE, null, true, false),

  BUSINESSEVENT_NON_LINK_CELL(Color.gray, null,
                              LNCellBackground.UNIQUE_WHITE, null),

  VALUE_LINK_WHITE_CELL(LookAndFeel.COLOR_HYPERLINK, LookAndFeel.FONT_STANDARD,
                        LNCellBackground.UNIQUE_WHITE, null, /*hyperlink*/false, /*drill-down*/true),

  VALUE_LINK_WHITE_CELL_WITH_COMMENT(LookAndFeel.COLOR_HYPERLINK, LookAndFeel.FONT_STANDARD,
                                     LNCellBackground.UNIQUE_WHITE, LNCellBorderStyle.RED_CORNER, false, true),

  VALUE_LINK_GREY_CELL(LookAndFeel.COLOR_HYPERLINK, LookAndFeel.FONT_STANDARD,
                       LNCellBackground.UNIQUE_LIGHT_GREY, null, /*hyperlink*/false, /*drill-down*/true),

  VALUE_LINK_GREY_CELL_WITH_COMMENT(LookAndFeel.COLOR_HYPERLINK, LookAndFeel.FONT_STANDARD,
                                    LNCellBackground.UNIQUE_LIGHT_GREY, LNCellBorderStyle.RED_CORNER, false, true),

  HISTORICAL_RATE_CELL(LookAndFeel.COLOR_HYPERLINK, LookAndFeel.FONT_STANDARD_BOLD,
                       LNCellBackground.UNIQUE_WHITE, LNCellBorderStyle.RED_CORNER, /*hyperlink*/true, /*drill-down*/false),

  /**
   * Only the border is set here; update passes null for the foreground, font and background.
   */
  RAW_RATE_CELL(null, null, null, LNCellBorderStyle.RED_CORNER),

  EXISTING_COMMENT_CELL(null, null, null, LNCellBorderStyle.RED_CORNER),

  CORRECTED_RATE_CELL(Color.gray, null, null, LNCellBorderStyle.RED_CORNER);

  ;


  private final Color foregroundColor;
  private final LNFont font;
  private final LNCellBorderStyle borderStyle;
  private final boolean hyperlinkEnabled;
  private final boolean drillDownEnabled;
  private final LNCellBackground background;

  /**
   * Four-argument form, with both hyperlink and drill-down disabled.
   */
  SplitUpCellFormats(Color foregroundColor, LNFont font,
                     LNCellBackground background, LNCellBorderStyle borderStyle)
  {
    this(foregroundColor, font, background, borderStyle, false, false);
  }

  /**
   *
   * @param foregroundColor the forecground color of this format
   * @param font the font of this format
   * @param background the back ground color of this format
   * @param borderStyle the border style of this format
   * @param hyperlinkEnabled flag specifying if a hyperlink is enabled for this cell or not
   */
  SplitUpCellFormats(Color foregroundColor, LNFont font,
                     LNCellBackground background, LNCellBorderStyle borderStyle,
                     boolean hyperlinkEnabled, boolean drillDownEnabled)
  {
    this.foregroundColor = foregroundColor;
    this.font = font;
    this.background = background;
    this.borderStyle = borderStyle;
    this.hyperlinkEnabled = hyperlinkEnabled;
    this.drillDownEnabled = drillDownEnabled;
  }

  /**
   * Updates the given format by applying the style of this instance.
   * @param format a format
   */
  public void update(LNCellFormat format)
  {
    format.setForeground(foregroundColor);
    format.setBackground(background);
    // Every setter is called on each update, so all four attributes of the given format are
    // overwritten, null values included.
    format.setBorderStyle(4, borderStyle);
    format.setFont(font);
  }

  /**
   * Gets the flag specifying if a hyperlink is enabled for this cell format or not
   * @return the flag specifying if a hyperlink is enabled or not
   */
  public boolean supportsHyperlink()
  {
    return hyperlinkEnabled;
  }

  /**
   * @return the flag specifying if a drill-down is enabled for this cell format or not
   */
  public boolean supportsDrillDown()
  {
    return drillDownEnabled;
  }

}
