/*
 * Design column that displays one row parameter, chosen by a parameter-type key, with a fixed
 * label for each key and a visibility flag that overrides the default showColumn. The parameter
 * cell metadata later reads the key back to pick the editor and the stored value.
 */
package com.calnolio.summa.client.sections.journal.formbe.profitcenterform.columns;

import com.calnolio.summa.client.sections.journal.formbe.format.ColumnFormat;

import ln.base_data.i18n.UIText;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

public class ProfitCenterFormParameterColumn extends ProfitCenterFormColumn {

  private String parameterType;
  private boolean visible;

  /**
   * Creates a new ProfitCenterFormParameterColumn.
   * 
   * @param parameterType
   *          the parameter type
   * @param visible
   */
  public ProfitCenterFormParameterColumn(String parameterType, boolean visible) {
    this.parameterType = parameterType;
    this.visible = visible;
  }

  /**
   * Resolved on each call, so an unknown key fails when the label is requested, not at
   * construction.
   */
  public Object getColumnLabel() {
    return getParameterLabel(parameterType);
  }

  public int getColumnLabelSpanning() {
    return 1;
  }

  public boolean isDesignColumn() {
    return true;
  }

  public boolean showColumn() {
    return visible;
  }

  public boolean isChartColumn() {
    return false;
  }

  public ColumnFormat getColumnFormat() {
    return new ColumnFormat(ColumnFormat.BORDER_BLASS_BLAU, ColumnFormat.NOT_SET, false, 2);
  }

  /**
   * @return the parameterType
   */
  public String getParameterType() {
    return parameterType;
  }

  /**
   * Returns the label for a given parameter type.
   * 
   * @param parameterType
   * @return the label
   */
  @NotNull
  private UIText getParameterLabel(String parameterType) {
    // Only two keys are recognised; for example "KEY_account" yields the Konto/Position label.
    if (Util.equals(parameterType, "KEY_account")) {
      return UIText.DE("Konto/Position");
    } else if (Util.equals(parameterType, "KEY_legalEntityPartner")) {
      return UIText.DE("Partner");
    } else {

      // Any other key ends in IllegalArgumentException, so each new parameter column type needs
      // its own branch here.
      throw new IllegalArgumentException("Unknown parameterType: " + parameterType);
    }
  }

}
