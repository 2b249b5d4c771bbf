/*
 * Shows two radio buttons that reflect and set the invertRates flag of a ClarkAppFrameViewConfig.
 * The constructor builds the layout, and init must be called before activate, refreshSelection or
 * any click, since all of them read viewConfig. activate listens for invertRates changes and
 * resynchronises the buttons; deactivate stops listening. Clicking the direct button stores true
 * and clicking the inverted button stores false, and refreshSelection applies the same mapping in
 * reverse, with true selecting the direct button.
 */
package com.calnolio.summa.client.widgets;

import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.SwingXComponent;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.button.LNRadioButton;
import com.calnolio.lisa.widgets.layout.HorizontalFormFlowLayout;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

/**
 * Displays two radio buttons for selecting direct or indirect rates. It stays in sync with the given ViewConfig
 * instance.
 */
public class InvertRatesButtons extends JComponent implements PropertyChangeListener, Usable, SwingXComponent
{
   /**
    * Labels stay empty until setCurrencyNames supplies the currency names.
    */
   private LNRadioButton directRateButton = new LNRadioButton((Data) Text.NIL);
   private LNRadioButton invertedRateButton = new LNRadioButton((Data) Text.NIL);

   private ClarkAppFrameViewConfig viewConfig;
   /**
    * Mirrors the value last passed to setUsable, because the buttons are updated but not queried.
    */
   private boolean usable = false;

   public InvertRatesButtons() {
      initLayout();
   }

   public void init(ClarkAppFrameViewConfig viewConfig)
   {
      this.viewConfig = viewConfig;
      // Reads viewConfig immediately, so init fails with a NullPointerException if given null.
      refreshSelection();
   }

   /**
    * Activates this component.
    */
   public void activate()
   {
      // Only changes to the invertRates property trigger propertyChange.
      viewConfig.getPropertyChangeFacade().addPropertyChangeListener("invertRates", this);
      refreshSelection();
   }

   /**
    * Deactivates this component.
    */
   public void deactivate()
   {
      viewConfig.getPropertyChangeFacade().removePropertyChangeListener("invertRates", this);
   }

   @Override
   public void setUsable(boolean usable)
   {
      this.usable = usable;
      directRateButton.setUsable(usable);
      invertedRateButton.setUsable(usable);
   }

   @Override
   public boolean isUsable()
   {
      return usable;
   }

   /**
    * @param quoteCurrency
    *           the quote currency to display
    * @param baseCurrency
    *           the base currency to display
    */
   @SuppressWarnings("boxing")
   public void setCurrencyNames(@NotNull Data quoteCurrency, @NotNull Data baseCurrency)
   {
      // Example: base EUR and quote USD give "1 EUR = x USD" here and "1 USD = x EUR" on the
      // inverted button.
      directRateButton.setText((Data) UIText.textGlobal("1 %1 = x %2").param("%1", baseCurrency).param("%2", quoteCurrency)
         .build());
      invertedRateButton.setText((Data) UIText.textGlobal("1 %2 = x %1").param("%1", baseCurrency).param("%2", quoteCurrency)
         .build());
   }

   @Override
   public void propertyChange(PropertyChangeEvent evt)
   {
      refreshSelection();
   }

   private void initLayout()
   {
      ButtonGroup buttonGroup = new ButtonGroup();
      buttonGroup.add(directRateButton);
      buttonGroup.add(invertedRateButton);

      HorizontalFormFlowLayout horizontalFormFlowLayout = HorizontalFormFlowLayout.createEmbeddedDefault(this);

      horizontalFormFlowLayout.addColumn(LNLabel.createCaption((Data) UIText.DE("Kursanzeige:")),
         HorizontalFormFlowLayout.LABEL_WEST);

      horizontalFormFlowLayout.addColumn(directRateButton);
      horizontalFormFlowLayout.addColumn(invertedRateButton);

      // This default holds until init syncs the buttons with the view config.
      directRateButton.setSelected(true);

      // viewConfig is read at click time, so a click before init throws.
      directRateButton.addActionListener(e -> viewConfig.setInvertRates(directRateButton.isSelected()));
      invertedRateButton.addActionListener(e -> viewConfig.setInvertRates(!invertedRateButton.isSelected()));
   }

   private void refreshSelection()
   {
      boolean invertRates = viewConfig.isInvertRates();

      boolean isSelected = directRateButton.isSelected();

      // The buttons are only touched when the direct button's state disagrees with the flag, so
      // repeated events make no redundant changes.
      if (isSelected != invertRates)
      {
         directRateButton.setSelected(invertRates);
         invertedRateButton.setSelected(!invertRates);
      }
   }
}
