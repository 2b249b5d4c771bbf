/*
 * Adds a checkbox to a configurable panel that shows and toggles whether the selected combination
 * has different values. While active, it listens to the list and selected-index keys and resets
 * the checkbox from the selected combination's isDifferentValuesSet after each change; an index of
 * -1 leaves the checkbox as it is. A click goes to the listener given at creation, which does the
 * actual model change, and then the font is set bold when checked. initDPSection must supply the
 * panel model before activate registers anything.
 */
package com.calnolio.summa.client.sections.legalconsolidation.partneraccountconsolidation;

import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.summa.client.misc.configurablepanel.AbstractConfigurableAspect;
import com.calnolio.summa.shared.container.ConsolidationConfigCombinationContainer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_util.Util;

/**
 * Aspect showing a checkbox that decides whether the selected combination uses different values.
 */
final class DifferentValuesAspect extends AbstractConfigurableAspect {

  /**
   * Creates a new {@link DifferentValuesAspect}.
   * 
   * 
   * @param combinationListProperty the key with which to retrieve the combination list from the
   *          panel model
   * @param selectedIndexProperty the key with which to retrieve the index of the selected
   *          combination from the panel model
   * @param listener the callback interface which is triggered as soon as the checkbox is clicked
   * @return a new {@link DifferentValuesAspect}
   */
  static DifferentValuesAspect create(String combinationListProperty,
      String selectedIndexProperty, DifferentValuesListener listener) {
    return new DifferentValuesAspect(combinationListProperty, selectedIndexProperty, listener);
  }

  private final LNCheckBox differentValuesCheckBox = new LNCheckBox(
                                                                    UIText.DE("Abweichende Werte festlegen"));
  private final String combinationListProperty;
  private final String selectedIndexProperty;
  private final DifferentValuesListener listener;
  private PanelModel panelModel;

  /**
   * The asserts run only when assertions are enabled; otherwise null arguments surface later as
   * exceptions when used.
   */
  private DifferentValuesAspect(String combinationListProperty, String selectedIndexProperty,
      DifferentValuesListener listener) {
    this.combinationListProperty = combinationListProperty;
    this.selectedIndexProperty = selectedIndexProperty;
    this.listener = listener;

    assert combinationListProperty != null;
    assert selectedIndexProperty != null;
    assert listener != null;
  }

  @Override
  protected void initGUI() {
    addGuiComponent(differentValuesCheckBox);
  }

  @Override
  protected void initDPSection(PanelModel panelModel) {
    this.panelModel = panelModel;
  }

  /**
   * Reads the current selection at activation, because changes made while inactive were not
   * observed.
   */
  @Override
  protected void activate() {
    panelModel.getPropertyChangeFacade().addPropertyChangeListener(combinationListProperty,
                                                                   propertyChangeListener);
    panelModel.getPropertyChangeFacade().addPropertyChangeListener(selectedIndexProperty,
                                                                   propertyChangeListener);
    differentValuesCheckBox.addActionListener(checkBoxActionListener);
    ConsolidationConfigCombinationContainer selectedContainer = getSelectedContainer();
    if (selectedContainer != null) {
      differentValuesCheckBox.setSelected(selectedContainer.isDifferentValuesSet());
    }
    updateCheckBoxFont();
  }

  @Override
  protected void deactivate() {
    panelModel.getPropertyChangeFacade().removePropertyChangeListener(combinationListProperty,
                                                                      propertyChangeListener);
    panelModel.getPropertyChangeFacade().removePropertyChangeListener(selectedIndexProperty,
                                                                      propertyChangeListener);
    differentValuesCheckBox.removeActionListener(checkBoxActionListener);
  }

  private final PropertyChangeListener propertyChangeListener = new PropertyChangeListener() {

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
      // Only the two keys registered in activate are expected here.
      if (!Util.equals(evt.getPropertyName(), combinationListProperty) &&
          !Util.equals(evt.getPropertyName(), selectedIndexProperty)) {
        throw new IllegalStateException("snh");
      }
      ConsolidationConfigCombinationContainer selectedContainer = getSelectedContainer();
      // With nothing selected the checkbox keeps its previous state and font.
      if (selectedContainer == null) {
        return;
      }
      differentValuesCheckBox.setSelected(selectedContainer.isDifferentValuesSet());
      updateCheckBoxFont();
    }
  };

  /**
   * The listener runs first so the model is already updated; if it fires the list property, the
   * property listener above then resets the checkbox from the stored flag.
   */
  private final ActionListener checkBoxActionListener = new ActionListener() {

    public void actionPerformed(ActionEvent e) {
      listener.actionPerformed(differentValuesCheckBox.isSelected());
      updateCheckBoxFont();
    }
  };

  /**
   * The font only changes while the checkbox is visible; a hidden one keeps its old font until the
   * next update.
   */
  private void updateCheckBoxFont() {
    if (differentValuesCheckBox.isVisible()) {
      differentValuesCheckBox.setFont(differentValuesCheckBox.isSelected() ?
                                                                           LookAndFeel.FONT_STANDARD_BOLD :
                                                                           LookAndFeel.FONT_STANDARD);
    }
  }

  /**
   * Returns null for the -1 "no selection" value; any other index must be valid for the list, or
   * the lookup throws.
   */
  private ConsolidationConfigCombinationContainer getSelectedContainer() {
    Integer selectedIndex = (Integer) panelModel.get(selectedIndexProperty);
    if (selectedIndex.intValue() == -1) {
      return null;
    }
    return getContainers().get(selectedIndex);
  }

  private List<ConsolidationConfigCombinationContainer> getContainers() {
    return (List<ConsolidationConfigCombinationContainer>) panelModel.get(combinationListProperty);
  }

  /**
   * Receives the new checkbox state; the implementer decides how the selected combination changes.
   */
  interface DifferentValuesListener {

    void actionPerformed(boolean differentValuesEnabled);
  }
}
