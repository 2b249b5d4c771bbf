/*
 * Detail-panel section for editing a project. A general form binds name, category, project lead,
 * description, transaction currency and the billed and closed flags to the section model by key,
 * and a subclass-supplied AbstractProjectPanel below it shows tabbed details. initDPSection must
 * run before the other methods: it binds every field, obtains and initialises the project panel
 * and then builds the layout; setUsableComponents and activate assume the panel exists. One
 * listener on the billed and closed keys restyles the closed checkbox and reapplies the stored
 * usable flag to both panels.
 */
package com.calnolio.adam.client.sections.project;

import com.calnolio.adam.shared.develop.SimpleCategories;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.panelwidgets.PanelCheckBox;
import com.calnolio.lisa.panelwidgets.PanelStringArea;
import com.calnolio.lisa.panelwidgets.PanelStringField;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.scroll.LNScrollPane;
import com.calnolio.sarah.client.misc.ChangeEventDetailPanelTitleComponent;
import com.calnolio.sarah.client.task.widgets.TaskableDetailPanelTitleComponent;
import com.calnolio.sarah.client.user.UserSelectionField;
import com.calnolio.sarah.client.user.UserSelectionFieldConfig;
import com.calnolio.sarah.client.view.DefaultDPSectionModel;
import com.calnolio.summa.client.fi.fi_currency2.gui.selectionfields.TransactionCurrencySelectionField;
import com.calnolio.summa.client.widgets.SimpleCategorySelectionField;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractProjectDPSection extends NonScrollingDPSection
{
   // --- Attributes ----------------------------------------------------------------------------------------

   private static final String KEY_DESCRIPTION = "description";
   /**
    * Model keys shared by the field bindings and closedListener; they must match the property
    * names the model reports in its change events.
    */
   private static final String KEY_NAME = "name";
   private static final String KEY_CLOSED = "closed";
   private static final String KEY_BILLED = "billed";

   /**
    * Upper form holding all general project fields; the project panel is placed beneath it in
    * initGUI.
    */
   private final FormPanel generalPanel = new FormPanel(UIText.DE("Allgemein") , true);
   private final TransactionCurrencySelectionField currencyField = TransactionCurrencySelectionField.create();
   private LNLabel nameLabel = LNLabel.createCaption(UIText.DE("Name:"));
   private PanelStringField nameField = new PanelStringField(new PanelStringField.NameValueFormatter());

   private LNLabel projectLeadLabel = LNLabel.createCaption(UIText.DE("Projektleiter:"));
   private UserSelectionField projectLeadField = new UserSelectionField();

   private LNLabel descriptionLabel = LNLabel.createCaption(UIText.DE("Beschreibung:"));
   private PanelCheckBox billedCheckBox = new PanelCheckBox(UIText.DE("Rechnung gestellt"));
   private PanelCheckBox closedCheckBox = new PanelCheckBox(UIText.DE("Projekt beendet"));
   private AbstractProjectPanel projectPanel;
   private PanelStringArea descriptionArea = new PanelStringArea();
   private LNScrollPane descriptionScrollPane = LNScrollPane.create(descriptionArea);
   /**
    * Last value passed to setUsableComponents; closedListener reapplies it, and it is false until
    * the first call.
    */
   private boolean usable;
   private SimpleCategorySelectionField categoryField;

   // --- Public --------------------------------------------------------------------------------------------

   public Class getDPSectionModelClass()
   {
      return DefaultDPSectionModel.class;
   }

   /**
    * Needs initDPSection to have run, since projectPanel stays null until then.
    */
   public void setUsableComponents(boolean usable)
   {
      generalPanel.setUsable(usable);
      projectPanel.setUsable(usable);
      this.usable = usable;
   }

   @NotNull
   public abstract Data getTitle();

   public void initDPSection()
   {
      // Offers members of the PROJECT category set, bound below to the "category" model key.
      this.categoryField = SimpleCategorySelectionField.createForDPSection(SimpleCategories.PROJECT , false);

      descriptionScrollPane.setBorder(null);

      categoryField.setModelAndKey(model , "category");
      // The same listener is registered for billed and closed. It restyles the checkbox only for
      // closed events but reapplies usability for both.
      model.getPropertyChangeFacade().addPropertyChangeListener(KEY_BILLED , closedListener);
      model.getPropertyChangeFacade().addPropertyChangeListener(KEY_CLOSED , closedListener);
      billedCheckBox.setModelAndKey(model , KEY_BILLED);
      closedCheckBox.setModelAndKey(model , KEY_CLOSED);
      nameField.setModelAndKey(model , KEY_NAME);
      projectLeadField.initSelectionField(new UserSelectionFieldConfig((byte) 2,true), model, "projectLead");
      descriptionArea.setModelAndKey(model , KEY_DESCRIPTION);
      currencyField.initSelectionFieldAndIncludeHyperLink(model, "transactionCurrency", context, context.getAppFrameViewConfig());


      // The subclass supplies the panel here. initPanel binds it to the model before initGUI lays
      // it out, and initGUI also calls projectPanel.initGUI, so this assignment must come first.
      projectPanel = getProjectPanel();
      projectPanel.initPanel(model);

      categoryField.initContext(context);

      // Runs last because it places the components created and bound above.
      initGUI();
   }

   @Override
   public void activate()
   {
      categoryField.activate();
      projectPanel.activate();
      projectLeadField.activate();
      currencyField.activate();
   }

   @Override
   public void deactivate()
   {
      // Releases the three selection fields that activate turned on.
      categoryField.deactivate();
      projectLeadField.deactivate();
      currencyField.deactivate();
   }

   public DetailPanelTitleComponent[] getTitleComponents()
   {
      // Title bar gets a task component and a change-event component. The task component receives
      // a supplier that reads the model field when it is called, not when the array is built.
      return new DetailPanelTitleComponent[]{
         new TaskableDetailPanelTitleComponent(context , () -> model) ,
         new ChangeEventDetailPanelTitleComponent(context)
      };
   }

   // --- Protected -----------------------------------------------------------------------------------------

   protected void initGUI()
   {
      // Column 0 holds labels and column 1 editors; y counts rows: name 0, category 1, project
      // lead 2, description 3, currency 4, billed 5, closed 6.
      generalPanel.setFormPanelType(FormPanel.FormPanelType.GENERAL_PANEL);
      FormLayout panelLayout = FormLayout.createDefault(generalPanel);

      int y = 0;
      panelLayout.add(0 , y , nameLabel , FormAlignment.LABEL_WEST);
      panelLayout.add(1 , y , nameField , FormAlignment.HORIZONTAL_FILL);
      y++;

      panelLayout.add(0 , y , LNLabel.createCaption(UIText.DE("Kategorie:")) , FormAlignment.LABEL_WEST);
      panelLayout.add(1 , y , categoryField , FormAlignment.WEST);
      y++;

      panelLayout.add(0, y , projectLeadLabel , FormAlignment.LABEL_WEST);
      panelLayout.add(1, y , projectLeadField , FormAlignment.HORIZONTAL_FILL);
      y++;

      panelLayout.add(0 , y , descriptionLabel , FormAlignment.LABEL_WEST);
      panelLayout.add(1 , y , descriptionScrollPane , FormAlignment.BOTH_FILL);
      y++;

      panelLayout.add(0 , y , LNLabel.createCaption(UIText.DE("Transaktionswährung:")) , FormAlignment.LABEL_WEST);
      panelLayout.add(1 , y , currencyField , FormAlignment.WEST);
      y++;


      // The checkboxes carry their own text, so they sit alone in column 0 with no label.
      panelLayout.add(0 , y , billedCheckBox , FormAlignment.WEST);
      y++;
      panelLayout.add(0 , y , closedCheckBox , FormAlignment.WEST);

      // Extra width goes to the name field's column and extra height to the description row.
      panelLayout.addColumnToFillIfSpaceAvailable(nameField);
      panelLayout.addRowToFillIfSpaceAvailable(descriptionScrollPane);

      projectPanel.initGUI();

      // Stacks the general form above the project panel; only the project panel's row takes
      // remaining height.
      VerticalFormFlowLayout layout = VerticalFormFlowLayout.createEmbeddedDefault(this);
      layout.addRow(generalPanel);
      layout.addFillableRow(projectPanel);
   }

   @NotNull
   protected abstract AbstractProjectPanel getProjectPanel();


   // --- Private -------------------------------------------------------------------------------------------

   private PropertyChangeListener closedListener = new PropertyChangeListener()
   {
      // Expects the closed value to be a non-null Boolean, since the cast is unboxed. Closed shows
      // the checkbox bold and red; open restores the standard font in black.
      public void propertyChange(PropertyChangeEvent e)
      {
         if(e.getPropertyName().equals(KEY_CLOSED))
         {
            boolean isClosed = (Boolean) model.get(KEY_CLOSED);
            if(isClosed)
            {
               closedCheckBox.setFont(LookAndFeel.FONT_STANDARD_BOLD);
               closedCheckBox.setForeground(LookAndFeel.COLOR_FOREGROUND_RED);
            }
            else
            {
               closedCheckBox.setFont(LookAndFeel.FONT_STANDARD);
               closedCheckBox.setForeground(Color.BLACK);
            }
         }
         // Runs for every event, including billed changes, reapplying the current usable flag to
         // both panels.
         setUsableComponents(usable);
      }
   };
}
