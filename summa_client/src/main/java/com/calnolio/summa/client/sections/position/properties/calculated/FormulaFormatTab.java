/*
 * Edits the number formatting of a FormulaCalculationDelegateContainer in a detail-panel tab,
 * through a format combo, a decimal-mode combo and a digit-count field. The listeners write user
 * choices into the container as a format-type byte plus a decimal-digit count, where -1 means the
 * digits depend on the variables. After writing, they announce the change on the section model
 * under "KEY_calculationDelegate". refresh copies the container back into the widgets with the
 * listeners detached. initDPSection must run first, because it stores the section model that the
 * listeners use and attaches them through initModels.
 */
package com.calnolio.summa.client.sections.position.properties.calculated;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.combobox.DefaultLNComboBoxModel;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.combobox.MutableLNComboBoxModel;
import com.calnolio.lisa.widgets.field.FormattedNumberField;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.summa.shared.container.calculatedposition.FormulaCalculationDelegateContainer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;

final class FormulaFormatTab extends DPSectionTab {

  private final LNLabel formatLabel = LNLabel.createCaption((Data) UIText.DE("Formatierung:"));
  private final LNLabel decimalsLabel = LNLabel.createCaption((Data) UIText.DE("Nachkommastellen:"));

  private final ListSelectionField formatField = new ListSelectionField();
  private final ListSelectionField decimalModeField = new ListSelectionField();

  private final MutableLNComboBoxModel formatModel = new DefaultLNComboBoxModel();
  private final MutableLNComboBoxModel decimalModeModel = new DefaultLNComboBoxModel();

  private final LNLabel digitsCountLabel = LNLabel.createCaption((Data) UIText.DE("Anzahl Nachkommastellen:"));
  /**
   * Starts at 2 digits and accepts values from 0 to 9.
   */
  private final FormattedNumberField digitsField = new FormattedNumberField(FormattedNumberField.WIDTH_SMALL_NUMBER_FIELD,
    new FormattedNumber(2L, 0, true), 0.0, 9.0);

  private final FormulaCalculationDelegateContainer container;
  /**
   * Null until initDPSection runs, so any listener event before then would throw.
   */
  private DPSectionModel sectionModel;

  /**
   * Shared by both combo models; the event source tells which one changed.
   */
  private final PropertyChangeListener formatListener = new PropertyChangeListener() {
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
      if (evt.getSource() == formatModel) {
        // Each format sets both fields. NUMBER gives type 1 with -1 digits, PERCENTAGE gives type
        // 3 with a fixed 2, and CHECKSUM gives type 2 with -1.
        if (formatModel.getSelectedItem() == FormatOption.NUMBER) {
          container.setFormatType((byte) 1);
          container.setDecimalDigits(-1);
        } else if (formatModel.getSelectedItem() == FormatOption.PERCENTAGE) {
          container.setFormatType((byte) 3);
          container.setDecimalDigits(2);
        } else if (formatModel.getSelectedItem() == FormatOption.CHECKSUM) {
          container.setFormatType((byte) 2);
          container.setDecimalDigits(-1);
        }
      } else if (evt.getSource() == decimalModeModel) {
        // The mode alone sets the count: FIXED resets it to 2, and VARIABLE_DEPENDEND sets -1.
        if (decimalModeModel.getSelectedItem() == DecimalMode.FIXED) {
          container.setDecimalDigits(2);
        } else if (decimalModeModel.getSelectedItem() == DecimalMode.VARIABLE_DEPENDEND) {
          container.setDecimalDigits(-1);
        }
      }
      // The container is stored before the event fires, so receivers read the updated object.
      sectionModel.set("KEY_calculationDelegate", container);
      sectionModel.firePropertyChange("KEY_calculationDelegate");
    }
  };

  private final PropertyChangeListener digitsListener = new PropertyChangeListener() {
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
      FormattedNumber digitsValue = (FormattedNumber)evt.getNewValue();
      // Skips writing and firing when the field already matches the container, so a no-op edit
      // sends no event.
      if (container.getDecimalDigits() == digitsValue.intValue()) return;
      container.setDecimalDigits(digitsValue.intValue());
      sectionModel.firePropertyChange("KEY_calculationDelegate");
    }
  };

  public FormulaFormatTab(FormulaCalculationDelegateContainer container) {
    super((Data) UIText.DE("Einheit und Wertetyp"));
    this.container = container;
  }

  @Override
  public boolean shouldSetUsable(Usable abbe, boolean yesNo) {
    // While the format type is 3, requests to enable the decimal-mode field are refused; requests
    // to disable it, and all other widgets, pass through.
    if (((Object) abbe).equals(decimalModeField) && yesNo)
      return container.getFormatType() != 3;
    else return yesNo;
  }

  protected void initDPSection(DPSection section) {
    sectionModel = section.getDPSectionModel();
    initModels();
  }

  protected void activate() {
    formatField.activate();
    decimalModeField.activate();
  }

  protected void deactivate() {
    formatField.deactivate();
    decimalModeField.deactivate();
  }

  protected void initUI() {
    FormLayout layout = getContentPanelLayout();

    layout.add(0, 0, formatLabel, FormAlignment.LABEL_WEST);
    layout.add(1, 0, formatField);

    layout.add(0, 1, decimalsLabel, FormAlignment.LABEL_WEST);

    // PANEL für Optionen
    InnerFormPanel optionPanel = new InnerFormPanel();
    {
      FormLayout innerLayout = FormLayout.createEmbeddedDefault(optionPanel);
      innerLayout.add(1,1, decimalModeField, FormAlignment.HORIZONTAL_FILL);
      innerLayout.add(2,1, digitsCountLabel, FormAlignment.LABEL_WEST);
      innerLayout.add(3,1, digitsField);
      innerLayout.setHideMode(FormLayout.HideMode.REMOVE_NOTHING);
      layout.add(1, 1, optionPanel, FormAlignment.HORIZONTAL_FILL);
    }

  }

  /**
   * The listeners are detached so that setting the widgets from the container does not write back
   * into it or fire events.
   */
  void refresh() {
    // Listener abmelden, damit die folgenden Setter den Container nicht verändern
    removeListeners();
    // -1 selects the variable-dependent mode and leaves the digits field as it is. Any other
    // count, say 4, selects FIXED and shows 4.
    if(container.getDecimalDigits() == -1) {
      decimalModeModel.setSelectedItem(DecimalMode.VARIABLE_DEPENDEND);
    } else {
      decimalModeModel.setSelectedItem(DecimalMode.FIXED);
      digitsField.setValue(new FormattedNumber(container.getDecimalDigits(), 0, true));
    }
    final byte type = container.getFormatType();
    // Any type other than 1 or 3 shows as CHECKSUM.
    if (type == 1) formatModel.setSelectedItem(FormatOption.NUMBER);
    else if (type == 3) formatModel.setSelectedItem(FormatOption.PERCENTAGE);
    else formatModel.setSelectedItem(FormatOption.CHECKSUM);
    // Same rule as shouldSetUsable: the decimal mode is locked for type 3.
    decimalModeField.setUsable(container.getFormatType() != 3);
    // Within this class the digits field and its label are shown or hidden only here, so a mode
    // change made in the combo shows up on the next refresh.
    digitsField.setVisible(container.getDecimalDigits() != -1);
    digitsCountLabel.setVisible(container.getDecimalDigits() != -1);
    addListeners();
  }

  private void initModels() {
    // The combos list the enum constants in declaration order.
    formatModel.setItemList(Arrays.asList(FormatOption.values()));
    decimalModeModel.setItemList(Arrays.asList(DecimalMode.values()));
    formatField.setModel(formatModel);
    decimalModeField.setModel(decimalModeModel);
    addListeners();
  }

  /**
   * Must stay symmetric with removeListeners so that refresh leaves exactly one registration of
   * each listener.
   */
  private void addListeners() {
    formatModel.getPropertyChangeFacade().addPropertyChangeListener(formatListener);
    decimalModeModel.getPropertyChangeFacade().addPropertyChangeListener(formatListener);
    digitsField.addPropertyChangeListener("value", digitsListener);
  }

  private void removeListeners() {
    formatModel.getPropertyChangeFacade().removePropertyChangeListener(formatListener);
    decimalModeModel.getPropertyChangeFacade().removePropertyChangeListener(formatListener);
    digitsField.removePropertyChangeListener("value", digitsListener);
  }

  /**
   * The combo displays toString, which yields the localized label.
   */
  private static enum FormatOption {
    NUMBER(UIText.DE("Zahl")),
    PERCENTAGE(UIText.DE("Prozentwerte")),
    CHECKSUM(UIText.DE("Prüfsumme"));

    private UIText label;
    FormatOption(@NotNull UIText label) {
      this.label = label;
    }

    @Override
    public String toString() {
      return DisplayDataFormatContextManager.toDisplayString((Data) label);
    }
  }

  private static enum DecimalMode {
    VARIABLE_DEPENDEND(UIText.DE("In Abhängigkeit der Variablen")),
    FIXED(UIText.DE("fest vorgegeben"));

    private UIText label;
    DecimalMode(@NotNull UIText label) {
      this.label = label;
    }

    @Override
    public String toString() {
      return DisplayDataFormatContextManager.toDisplayString((Data) label);
    }
  }

}
