/*
 * View context for the profit center form that forwards display flags from the form parameter and
 * announces month changes to property listeners under the MONTH name.
 */
package com.calnolio.summa.client.sections.journal.formbe.profitcenterform.context;

import com.calnolio.lisa.time.Month;
import com.calnolio.summa.client.sections.journal.formbe.FormViewContext;
import com.calnolio.summa.shared.container.businessevent.formbe.profitcenterformbe.ProfitCenterFormParameter;

import java.util.Map;

public class ProfitCenterFormViewContext extends FormViewContext {

  public static final String MONTH = "month";

  private ProfitCenterFormParameter parameter;

  /**
   * Creates a new ProfitCenterFormViewContext.
   * 
   * @param parameter
   */
  public ProfitCenterFormViewContext(ProfitCenterFormParameter parameter) {
    this.parameter = parameter;
  }

  /**
   * Takes no properties; all settings come from the parameter given to the constructor.
   */
  protected void initialize(Map properties) {
  }

  /**
   * Listeners registered for MONTH receive both the old and the new month.
   */
  public void monthChanged(Month oldMonth, Month newMonth) {
    firePropertyChange(MONTH, oldMonth, newMonth);
  }

  /**
   * Requires a non-null parameter, as do both flag getters.
   */
  public boolean isShowAccountParameterAllways() {
    return parameter.isShowAccountParameterAllways();
  }

  public boolean isShowLegalEntityPartner() {
    return parameter.isShowLegalEntityPartner();
  }

}
