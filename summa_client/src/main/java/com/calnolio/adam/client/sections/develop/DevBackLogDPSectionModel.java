/*
 * Section model for a backlog filter node, which refuses to commit unless two checks pass. First,
 * every variable mapping in "devVariableDelegatesList" must have a non-empty name and a delegate.
 * Second, any non-empty "devCondition" must parse as a selection formula whose type is BOOLEAN.
 * The condition is typed using the variable types taken from those mappings. A failed check shows
 * an error dialog and returns false without calling the superclass commit.
 */
package com.calnolio.adam.client.sections.develop;

import com.calnolio.adam.shared.develop.DevVariableDelegate;
import com.calnolio.lisa.ui.UIController;
import com.calnolio.lisa.util.formula.FormulaResultDataType;
import com.calnolio.lisa.util.formula.cup.DefaultFormulaContext;
import com.calnolio.lisa.util.formula.cup.FormulaParseException;
import com.calnolio.lisa.util.formula.cup.FormulaParserProxy;
import com.calnolio.lisa.util.formula.cup.nodes.ParseTreeNode;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.sarah.client.view.DefaultDPSectionModel;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_util.StringUtil;

public class DevBackLogDPSectionModel extends DefaultDPSectionModel {

  @Override
  protected boolean doCommitChanges() {
    // The mapping check runs first, so buildVariableTypeMap only ever sees entries whose names are
    // non-empty and whose delegates are non-null.
    if (!hasValidVariableMappings()) {
      LNOptionPane.showErrorMessage(UIController.getInstance().getCurrentUIContainer(),
          UIText.DE("Fehler bei der Eingabe der Variablenzuordnung!"),
          UIText.DE("Bitte geben Sie für alle Variablen eine passende Werteherkunft an!"));
      return false;
    }
    if (!isConditionValid()) {
      LNOptionPane.showErrorMessage(UIController.getInstance().getCurrentUIContainer(), UIText.DE("Fehler"),
          UIText.textGlobal("%1 %2")
              .param("%1", UIText.DE("Bitte geben Sie eine gültige Bedingung an!"))
              .param("%2", Text.valueOf("(ln:rfc/327)")).build());
      return false;
    }
    return super.doCommitChanges();
  }

  private boolean hasValidVariableMappings() {
    @SuppressWarnings("unchecked")
    List<DevVariableDelegate> delegates = (List<DevVariableDelegate>) get("devVariableDelegatesList");
    // A missing list counts as valid, but an empty list also passes because the loop finds
    // nothing.
    if (delegates == null) {
      return true;
    }
    for (DevVariableDelegate delegate : delegates) {
      // Stops at the first bad entry; for example, in a list of two entries where the second has
      // an empty name, the method returns false at the second iteration.
      if (StringUtil.isEmpty(delegate.getVariableName()) || delegate.getDelegate() == null) {
        return false;
      }
    }
    return true;
  }

  private boolean isConditionValid() {
    String condition = (String) get("devCondition");
    if (StringUtil.isEmpty(condition)) {
      return true;   // Filter ohne Bedingung sind erlaubt
    }
    try {
      // A parse error and a parsed formula whose type is not BOOLEAN both make the condition
      // invalid.
      ParseTreeNode node = FormulaParserProxy.parseSelection(condition);
      if (isNotBooleanResult(node)) {
        return false;
      }
    } catch (FormulaParseException ex) {
      return false;
    }
    return true;
  }

  private boolean isNotBooleanResult(ParseTreeNode condition) {
    // The type is computed from the variable types alone, with an empty map passed as the first
    // argument.
    DefaultFormulaContext formulaContext = DefaultFormulaContext.create(Collections.emptyMap(), buildVariableTypeMap());
    return condition.getDataType(formulaContext) != FormulaResultDataType.BOOLEAN;
  }

  private Map<String, FormulaResultDataType> buildVariableTypeMap() {
    @SuppressWarnings("unchecked")
    List<DevVariableDelegate> delegates = (List<DevVariableDelegate>) get("devVariableDelegatesList");
    if (delegates == null) {
      return Collections.emptyMap();
    }
    // Collectors.toMap throws IllegalStateException if two mappings share a variable name.
    return delegates.stream().collect(Collectors.toMap(DevVariableDelegate::getVariableName, v -> v.getDelegate().getDataType()));
  }
}
