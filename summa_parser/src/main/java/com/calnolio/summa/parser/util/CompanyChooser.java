/*
 * Combo box for choosing a Company from the list given to setCompanyList. Any property change
 * fired by the model's facade notifies each registered SelectionListener with the company selected
 * at that moment. setSelectedCompany picks the only entry automatically when it is given null and
 * the list holds exactly one company.
 */
package com.calnolio.summa.parser.util;

import com.calnolio.lisa.widgets.combobox.DefaultLNComboBoxModel;
import com.calnolio.lisa.widgets.combobox.LNComboBox;
import com.calnolio.summa.parser.util.datasource.Company;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import ln.base_util.ArrayUtil;

public class CompanyChooser extends LNComboBox {

  private DefaultLNComboBoxModel comboModel = new DefaultLNComboBoxModel();
  private SelectionListener[] selectionListeners = new SelectionListener[0];
  /**
   * Reacts to every property change event of the model, whatever the property is, so listeners may
   * be called even when the selection has not changed.
   */
  private PropertyChangeListener selectionChangeListener = new PropertyChangeListener() {
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
      notifySelectionListeners();
    }
  };

  // Constructors
  // -----------------------------------------------------------------------

  public CompanyChooser() {
    setLNComboBoxModel(comboModel);
    comboModel.getPropertyChangeFacade().addPropertyChangeListener(selectionChangeListener);
  }

  // Other methods
  // -----------------------------------------------------------------------

  public void setCompanyList(List companyList) {
    // The copy keeps later changes to the caller's list out of the model. A null list makes the
    // ArrayList constructor throw.
    ArrayList list = new ArrayList(companyList);
    comboModel.setItemList(list);
  }

  public Company getSelectedCompany() {
    return (Company) comboModel.getSelectedItem();
  }

  /**
   * With exactly one company in the list, null selects that company. With zero or several
   * companies, null is passed to the model unchanged.
   */
  public void setSelectedCompany(Company company) {
    // If the provided company is null and only one company is in the list, set it as current item.
    if (company == null && comboModel.getSize() == 1)
      company = (Company) comboModel.getElementAt(0);
    comboModel.setSelectedItem(company);
  }

  public interface SelectionListener {

    void selectedCompanyChanged(Company company);
  }

  public void addSelectionListener(SelectionListener l) {
    selectionListeners = (SelectionListener[]) ArrayUtil.addToArray(selectionListeners, l, new SelectionListener[0]);
  }

  public void removeSelectionListener(SelectionListener l) {
    selectionListeners = (SelectionListener[]) ArrayUtil.removeFromArray(selectionListeners, l);
  }

  /**
   * Listeners are called in the order they were added, and each call reads the current selection
   * again.
   */
  private void notifySelectionListeners() {
    for (int i = 0; i < selectionListeners.length; i++)
      selectionListeners[i].selectedCompanyChanged(getSelectedCompany());
  }
}
