/*
 * Tabbed lower part of a project section: a time tab with an editable report, any tabs a subclass
 * adds, and a members tab with a list editor of users or groups. The owning section first calls
 * initPanel with the model, which binds the report and the members editor to model keys, and then
 * initGUI to build the tabs. The mode fixed at construction decides which key feeds the time
 * report: FULL_MODE uses the fixed time-report key, and any other mode uses the reportKey passed
 * in. A cell handler gives the billable time and amount columns of the report matching editors.
 */
package com.calnolio.adam.client.sections.project;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.report.AbstractSimpleTableReportCellHandler;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.report.SimpleTableReportViewer;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.field.FormattedNumberField;
import com.calnolio.lisa.widgets.field.TimeOfDayField;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.listeditor.SimplePanelModelListEditorModel;
import com.calnolio.lisa.widgets.tabbedpane.DefaultLNTabbedPaneModel;
import com.calnolio.lisa.widgets.tabbedpane.LNTabbedPane;
import com.calnolio.lisa.widgets.table.LNCellEditor;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.sarah.client.user.UserSelectionField;
import com.calnolio.sarah.client.user.UserSelectionFieldConfig;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;
import ln.base_util.Util;

public abstract class AbstractProjectPanel extends InnerFormPanel
{
   /**
    * Tab whose title descriptionListener updates. Tabs are ordered Zeiten at 0, then subclass
    * tabs, then Mitarbeiter, so index 4 is a subclass tab only if addExpensesTabs adds at least
    * four.
    */
   public static final int DESCRIPTION_TAB_INDEX = 4;
   /**
    * Only bindReport compares the mode, so any value other than FULL_MODE behaves like
    * REDUCED_MODE.
    */
   public static final int FULL_MODE = 0;
   public static final int REDUCED_MODE = 1;

   private static final String KEY_CLOSED = "closed";
   private static final String KEY_DESCRIPTION = "description";
   private static final String KEY_TIME_REPORT = "timeReport";
   /**
    * Column IDs of the time report, matched by ReportCellEditorHandler to choose cell types and
    * editors.
    */
   private static final String KEY_BILLABLE_TIME = "HFAKT";
   private static final String KEY_BILLABLE_AMOUNT = "EURH";


   private final DefaultLNTabbedPaneModel tabModel = new DefaultLNTabbedPaneModel();
   private final LNTabbedPane tabbedPane = new LNTabbedPane(tabModel);
   /**
    * Must be declared before userPanel: UserPanel's constructor places this editor in its layout,
    * and field initialisers run in declaration order.
    */
   private final ListEditor userListEditor = new ListEditor();
   /**
    * TimeDetails and UserPanel are inner classes built during field initialisation, before the
    * constructor assigns mode and the keys; they only read those later, in bindReport and
    * initMembersEditor.
    */
   private TimeDetails timeDetails = new TimeDetails();
   private UserPanel userPanel = new UserPanel();

   protected DPSectionModel model;
   protected int mode;
   /**
    * membersKey names the model list of assigned members; reportKey names the report used when
    * mode is not FULL_MODE.
    */
   private String membersKey;
   private String reportKey;

   protected AbstractProjectPanel(int mode, String membersKey, String reportKey)
   {
       this.mode = mode;
      this.membersKey = membersKey;
      this.reportKey = reportKey;
   }

   /**
    * Must run before the panel is shown. It stores the model that bindReport and initMembersEditor
    * read, so the model assignment comes first.
    */
   public void initPanel(DPSectionModel model)
   {
      this.model = model;
      model.getPropertyChangeFacade().addPropertyChangeListener(KEY_CLOSED , descriptionListener);
      timeDetails.bindReport();
      initMembersEditor();
   }

   public void initGUI()
   {
      VerticalFormFlowLayout layout = VerticalFormFlowLayout.createEmbeddedDefault(this);
      // Order sets the tab indexes: Zeiten first, then whatever addExpensesTabs adds, then
      // Mitarbeiter last.
      tabModel.addTab(timeDetails , UIText.DE("Zeiten"));
      addExpensesTabs(tabModel);
      tabModel.addTab(userPanel, UIText.DE("Mitarbeiter"));
      layout.addFillableRow(tabbedPane);
   }

   public void setUsable(boolean usable)
   {
      timeDetails.setUsable(usable);
      userPanel.setUsable(usable);
   }

   /**
    * Each activation resets the time report's filter and sorting.
    */
   public void activate()
   {
      timeDetails.activate();
   }

   // --- Protected -----------------------------------------------------------------------------------------

   /**
    * Callback to enable subclasses to add further tabs after 'Zeiten' and before 'Mitarbeiter'
    */
   protected abstract void addExpensesTabs(DefaultLNTabbedPaneModel tabbedPaneModel);

   // --- Private -------------------------------------------------------------------------------------------

   private void initMembersEditor()
   {
      UserSelectionField userSelectionField;
      userSelectionField = new UserSelectionField();
      // Cells accept a user, a user group or no value.
      userSelectionField.initSelectionField(UserSelectionFieldConfig.USER_OR_USERGROUP_OR_NULL , null);
      LNCellFormat traversableTableCellFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
      traversableTableCellFormat.setCellEditor(userSelectionField);

      // Binds the member list to membersKey; each row is edited with the user selection field
      // configured above.
      userListEditor.setModel(new SimplePanelModelListEditorModel(model , membersKey ,
         UIText.DE("Zugeordnete Mitarbeiter") , traversableTableCellFormat , new LNTableCellType("getProjectName")));
   }

   // --- Nested Classes ------------------------------------------------------------------------------------

   public class TimeDetails extends FormPanel
   {
      private final SimpleTableReportViewer reportViewer = new SimpleTableReportViewer();

      public TimeDetails()
      {
         super(false);
         initLayout();
      }

      public void activate()
      {
         reportViewer.clearFilterAndSorting();
      }

      private void initLayout()
      {
         VerticalFormFlowLayout.createDefault(this).addFillableRow(reportViewer);
         reportViewer.setCellEditorHandler(new ReportCellEditorHandler());
      }

      private void bindReport()
      {
         // Example: a panel built with REDUCED_MODE and reportKey "r" shows the model's "r" value
         // here, not timeReport.
         if(mode == FULL_MODE)
            reportViewer.setModelAndKey(model , KEY_TIME_REPORT);
         else
            reportViewer.setModelAndKey(model, reportKey);

      }
   }

   public class UserPanel extends FormPanel
   {
      public UserPanel()
      {
         super(false);
         initLayout();
      }

      private void initLayout()
      {
         LNLabel lblZugeordneteMitarbeiter = LNLabel.createCaption(UIText.DE("Folgende " +
            "Mitarbeiter sind dem Projekt zugeordnet:"));
         LNLabel noteLabel = new LNLabel(UIText.DE("Die zugeordneten Mitarbeiter können " +
            "Spesen und Zeiten auf dieses Projekt verrechnen."));

         InnerFormPanel centerPanel = new InnerFormPanel();

         FormLayout layout = FormLayout.createEmbeddedDefault(centerPanel);
         layout.add(0, 0, userListEditor, FormAlignment.BOTH_FILL);
         layout.addColumnToFillIfSpaceAvailable(0);
         layout.addRowToFillIfSpaceAvailable(0);

         VerticalFormFlowLayout outerLayour = VerticalFormFlowLayout.createDefault(this);
         outerLayour.addRow(lblZugeordneteMitarbeiter);
         outerLayour.addFillableRow(centerPanel);
         outerLayour.addRow(noteLabel);
      }

   }
   // --- Nested Classes ------------------------------------------------------------------------------------

   private static class ReportCellEditorHandler extends AbstractSimpleTableReportCellHandler
   {
      // PUBLIC
      public void enhanceFormat(int rowIndex , int colIndex , LNCellFormat format , Object rowId , Object colId)
      {
         // For columns other than the two billable ones, createCellEditor returns null and that
         // null is what gets set on the format.
         format.setCellEditor(createCellEditor(colId));
      }

      /**
       * Returns null for every other column, leaving their type to the report's default.
       */
      public LNTableCellType getCellType(Object rowId , Object colId)
      {
         if(Util.equals(colId, KEY_BILLABLE_TIME))
         {
            return new LNTableCellType("Time");
         }
         else if(Util.equals(colId, KEY_BILLABLE_AMOUNT))
         {
            return SimpleTableReport.CELL_TYPE_FORMATTED_NUMBER;
         }
         else
         {
            return null;
         }
      }

      // PRIVATE

      private LNCellEditor createCellEditor(Object colId)
      {
         if(Util.equals(colId, KEY_BILLABLE_TIME))
         {
            // Billable time is edited as a time of day; the boolean argument is passed as false.
            return new TimeOfDayField(false);
         }
         else if (Util.equals(colId, KEY_BILLABLE_AMOUNT))
         {
            return new FormattedNumberField();
         }
         return null;
      }
   }


   private PropertyChangeListener descriptionListener = new PropertyChangeListener()
   {
      public void propertyChange(PropertyChangeEvent e)
      {
         // Acts only when the event names the description property.
         if(!e.getPropertyName().equals(KEY_CLOSED) && e.getPropertyName().equals(KEY_DESCRIPTION))
         {
            String desc = (String) model.get(KEY_DESCRIPTION);
            // Example: a description "x" gives the title "Beschreibung *"; null or empty gives
            // plain "Beschreibung".
            if(desc != null && desc.length() > 0)
               tabModel.setPropertiesAt(DESCRIPTION_TAB_INDEX , UIText.DE("Beschreibung *") , Symbol.NIL , Text.NIL);
            else
               tabModel.setPropertiesAt(DESCRIPTION_TAB_INDEX , UIText.DE("Beschreibung") , Symbol.NIL , Text.NIL);
         }
      }
   };


}
