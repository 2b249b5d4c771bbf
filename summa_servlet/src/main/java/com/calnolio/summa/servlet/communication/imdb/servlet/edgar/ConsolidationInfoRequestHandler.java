package com.calnolio.summa.servlet.communication.imdb.servlet.edgar;

import com.calnolio.identifiable.server.modelaccess.NameNotUniqueException;
import com.calnolio.sarah.server.modelaccess.ObjectNotFoundException;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.shared.SummaTokens;

import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.Text;
import ln.base_util.StringUtil;

/**
 * Answers requests for a company (reporting entity or consolidation area) of the consolidation hierarchy: its name,
 * or with the parameter OID its object ID. Built while parsing, so executeRequests has nothing to do.
 */
class ConsolidationInfoRequestHandler extends EdgarRequestHandler {

  private static final String CONSOLIDATABLE_NAMESPACE = "namespaceConsolidatableHierarchyTreeElement";

  ConsolidationInfoRequestHandler(EdgarController controller) {
    super(controller);
  }

  @Override
  protected boolean isMyRequest(String requestString) {
    return SummaTokens.Dimensions.FINANCIAL_AREA.contains(requestString);
  }

  /**
   * Arguments in order: the company (name or internal link), then optionally what to answer (name, the default, or
   * OID).
   */
  @Override
  protected EdgarRequest handleRequestString(String requestString, EdgarValueString values) {
    String company = values.hasMoreValues() ? values.nextValue() : null;
    if (StringUtil.isEmpty(StringUtil.enhanceNameForSearch(company))) {
      return new ErrorRequest(UIText.DE("Konzerneinheit fehlt"));
    }
    String info = values.hasMoreValues() ? values.nextValue() : null;
    boolean wantsOID = SummaTokens.FunctionParameters.OID.contains(info);
    if (!StringUtil.isEmpty(info) && !wantsOID && !SummaTokens.FunctionParameters.NAME.contains(info)) {
      return new ErrorRequest(UIText.textDE("Unbekanntes Schlüsselwort: %1").param("%1", Text.safeValueOf(info)).build());
    }
    try {
      FinancialValueHolder holder = getEdgarContext().getIdentifiable(company, FinancialValueHolder.class, CONSOLIDATABLE_NAMESPACE);
      String answer = wantsOID ? String.valueOf(holder.getObjectID())
          : DisplayDataFormatContextManager.toDisplayString(holder.getNameData());
      return new CompanyInfoRequest(holder.getObjectID(), answer);
    } catch (ObjectNotFoundException | NameNotUniqueException ex) {
      return new ErrorRequest(LNException.getMessageDataFrom(ex));
    }
  }

  @Override
  protected void executeRequests() {
    // every request is answered while parsing
  }
}
