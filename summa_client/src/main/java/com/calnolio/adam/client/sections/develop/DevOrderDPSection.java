/*
 * Builds and drives a detail-panel section that shows and edits one development order held in the
 * section's model. It has a general form (type, name, order type, category selections, issue and
 * test references, predecessor and successor links, overview panel) and an HTML description
 * editor. initDPSection creates the widgets, binds each to a model key and lays them out; activate
 * and deactivate attach and detach the editors and two property listeners. The usable flag, the
 * order type, the issue and test keys and the predecessor and successor names decide in
 * updateVisibility whether each read-only hyperlink or its editable twin in the same grid cell is
 * shown. Clicks on those hyperlinks come back to actionPerformed, which opens a browser page or
 * navigates to the linked order.
 */
package com.calnolio.adam.client.sections.develop;

import com.calnolio.adam.shared.develop.DevOrderType;
import com.calnolio.adam.shared.develop.SimpleCategories;
import com.calnolio.lib.platform.PlatformUtil;
import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.lisa.applicationframe.navigation.NavigationPoint;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.doc.editor.EditableHTMLEditor;
import com.calnolio.lisa.panelwidgets.PanelCheckBox;
import com.calnolio.lisa.panelwidgets.PanelComboBoxModel;
import com.calnolio.lisa.panelwidgets.PanelDataField;
import com.calnolio.lisa.panelwidgets.PanelLabel;
import com.calnolio.lisa.panelwidgets.PanelStringField;
import com.calnolio.lisa.panelwidgets.PanelTypeLabel;
import com.calnolio.lisa.ui.UIController;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.combobox.SelectionField;
import com.calnolio.lisa.widgets.layout.FormGap;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.misc.ChangeEventDetailPanelTitleComponent;
import com.calnolio.sarah.client.task.widgets.TaskableDetailPanelTitleComponent;
import com.calnolio.sarah.client.tree.DefaultSarahHTMLEditorConfig;
import com.calnolio.sarah.client.tree.PanelModelSarahMediaDocumentSource;
import com.calnolio.sarah.client.view.DefaultDPSectionModel;
import com.calnolio.summa.client.widgets.SimpleCategorySelectionField;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.security.AccessController;
import java.security.PrivilegedAction;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_log.Logger;
import ln.base_util.StringUtil;

import org.jetbrains.annotations.NotNull;

public class DevOrderDPSection extends NonScrollingDPSection implements ActionListener {

   private PanelModelSarahMediaDocumentSource   descriptionMediaSource;

   private EditableHTMLEditor                   descriptionEditor;
   
   /**
    * Last value passed to setUsableComponents. True means editable mode, where updateVisibility
    * shows the string and name fields instead of the hyperlinks.
    */
   private boolean                              usable;

   private final FormPanel                      generalPanel           = new FormPanel(UIText
                                                                             .DE("Allgemein"), true);

   private final FormPanel                      descriptionPanel       = new FormPanel(UIText
                                                                             .DE("Beschreibung"), true);
   private final PanelTypeLabel                 typeLabel              = PanelTypeLabel
                                                                             .createForElementConfiguration();
   private final PanelDataField                 nameField              = new PanelDataField(
                                                                             context, Name.TYPE);
   private final SelectionField                 typeSelection          = new ListSelectionField();
   private final PanelLabel                     infoLabel              = new PanelLabel();
   private SimpleCategorySelectionField         sprintField;
   private SimpleCategorySelectionField         sdTeamField;
   private final LNLabel                        testLabel              = LNLabel
                                                                             .createCaption(UIText
                                                                                   .DE("Test:"));

   private SimpleCategorySelectionField         releaseField;
   /**
    * Read-only counterpart of jiraField. Both are bound to "devJIRAIssue" and share one grid cell,
    * and updateVisibility shows exactly one of them.
    */
   private final LNHyperlink                    jiraLink               = new LNHyperlink();

   /**
    * Read-only counterpart of testField, bound to the same "devTestIssue" key. For prototype
    * orders updateVisibility hides both.
    */
   private final LNHyperlink                    testLink               = new LNHyperlink();

   private final PanelStringField               jiraField              = new PanelStringField();

   private final PanelStringField               testField              = new PanelStringField();
   
   private final PanelLabel                     statusLabel            = new PanelLabel();

   private final DevOrderOverviewPanel          overviewPanel          = new DevOrderOverviewPanel();
   
   private final PanelCheckBox                      importantInfoCheckBox  = new PanelCheckBox(
                                                                              UIText.DE("Wichtige Update-Informationen"));

   /**
    * Shows the name bound to "devOrderPredecessorName", but a click navigates by the id stored
    * under "devOrderPredecessor"; the successor link works the same way.
    */
   private final LNHyperlink                    predecessorLink        = new LNHyperlink();

   private final LNHyperlink                    successorLink          = new LNHyperlink();
   
   private final LNLabel                        predecessorCaption     = LNLabel
                                                                             .createCaption(UIText
                                                                                   .DE("Ursprungs-EA:"));

   private final LNLabel                        successorCaption       = LNLabel
                                                                             .createCaption(UIText
                                                                                   .DE("Folge-EA:"));

   private final PanelDataField                             predecessorField = new PanelDataField(
                                                                              context, Name.TYPE);

   private final PanelDataField                             successorField   = new PanelDataField(
                                                                              context, Name.TYPE);

   /**
    * Registered only for "devOrderState" and "devOrderType" while the section is active. A change
    * of either recomputes widget visibility, since the test row depends on the type, and refreshes
    * the overview panel.
    */
   private PropertyChangeListener               changeListener         = new PropertyChangeListener() {

                                                                           @Override
                                                                           public void propertyChange(
                                                                                    PropertyChangeEvent evt) {
                                                                              updateVisibility();
                                                                              overviewPanel
                                                                                    .updateContent();
                                                                           }
                                                                        };

   /**
    * Order matters here. The category fields and the media source must exist before they are bound
    * or handed to the editor, and buildLayout runs last because it adds the already-bound widgets
    * and registers this section as the link listener.
    */
   @Override
   public void initDPSection() {
      createSprintField();
      createSdTeamField();
      createReleaseField();
      initTypeField();
      // The media source is created here but only attached to the model in activate.
      descriptionMediaSource = new PanelModelSarahMediaDocumentSource("descriptionMediaDocument",
               "name");
      descriptionEditor = new EditableHTMLEditor(context, descriptionMediaSource,
               new DefaultSarahHTMLEditorConfig());

      // Each widget is bound to one model key. The issue, test, predecessor and successor keys are
      // each bound twice, once to a hyperlink and once to an editable field, and updateVisibility
      // chooses which one is visible.
      sdTeamField.setModelAndKey(model, "devFeatureOrderSDTeam");
      nameField.setModelAndKey(model, "name");
      typeLabel.setModelAndKey(model, "key_type", "oid");
      releaseField.setModelAndKey(model, "devRelease");
      jiraLink.setModelAndKey(model, "devJIRAIssue");
      jiraField.setModelAndKey(model, "devJIRAIssue");
      sprintField.setModelAndKey(model, "devSprint");
      testLink.setModelAndKey(model, "devTestIssue");
      testField.setModelAndKey(model, "devTestIssue");
      statusLabel.setModelAndKey(model, "devOrderState");
      predecessorLink.setModelAndKey(model, "devOrderPredecessorName");
      predecessorField.setModelAndKey(model, "devOrderPredecessorName");
      successorLink.setModelAndKey(model, "devOrderSuccessorName");
      successorField.setModelAndKey(model, "devOrderSuccessorName");
      importantInfoCheckBox.setModelAndKey(model, "hasImportantInformation");
      overviewPanel.initForEditor(model);

      buildLayout();
   }
   
   /**
    * Attaches the description source and the selection widgets to the model and registers
    * changeListener. It then recomputes visibility and the overview once, so the panel matches the
    * current model before any change event arrives.
    */
   @Override
   public void activate() {
      // init attachments
      descriptionMediaSource.activate(model);
      // activate components
      sprintField.activate();
      sdTeamField.activate();
      releaseField.activate();
      overviewPanel.activate();
      typeSelection.activate();

      // adds the change listener
      model.getPropertyChangeFacade().addPropertyChangeListener("devOrderState", changeListener);
      model.getPropertyChangeFacade().addPropertyChangeListener("devOrderType", changeListener);

      updateVisibility();
      overviewPanel.updateContent();
   }

   /**
    * Undoes activate: detaches the same components and removes both listeners under the property
    * names they were added with.
    */
   @Override
   public void deactivate() {
      descriptionMediaSource.deactivate(model);

      sprintField.deactivate();
      sdTeamField.deactivate();
      releaseField.deactivate();
      overviewPanel.deactivate();
      typeSelection.deactivate();
      
      model.getPropertyChangeFacade().removePropertyChangeListener("devOrderType", changeListener);
      model.getPropertyChangeFacade().removePropertyChangeListener("devOrderState", changeListener);
   }

   /**
    * The flag is stored before updateVisibility runs because that method reads the field to choose
    * between links and fields.
    */
   @Override
   public void setUsableComponents(boolean usable) {
      this.usable = usable;
      generalPanel.setUsable(usable);
      descriptionPanel.setUsable(usable);
      updateVisibility();
   }

   @NotNull
   @Override
   public Data getTitle() {
      return UIText.DE("Entwicklungsauftrag");
   }

   public Class getDPSectionModelClass() {
      return DefaultDPSectionModel.class;
   }

   /**
    * The taskable title component receives a supplier rather than the model itself, so it reads
    * the model field at the time it needs it.
    */
   public DetailPanelTitleComponent[] getTitleComponents() {
      return new DetailPanelTitleComponent[] { new TaskableDetailPanelTitleComponent(context,
               () -> model), new ChangeEventDetailPanelTitleComponent(context) };
   }

   /**
    * Dispatches on which of the four hyperlinks fired. buildLayout registers this section on
    * exactly those four, so any other source falls through with no effect.
    */
   @Override
   public void actionPerformed(ActionEvent e) {
      if (e.getSource() == predecessorLink) {
         // Navigation uses the stored id, not the name shown in the link.
         navigateToOrder(((Long) model.get("devOrderPredecessor")).longValue());
      } else if (e.getSource() == successorLink) {
         navigateToOrder(((Long) model.get("devOrderSuccessor")).longValue());
      } else if (e.getSource() == jiraLink) {
         // The link's display text is appended unchanged to a fixed base URL. For example, a text
         // of 1234 gives that base followed by 1234.
         String jiraString = DisplayDataFormatContextManager
               .toDisplayString(((LNHyperlink) e.getSource()).getTextAsData());
         // A malformed URL or a failure to open the browser is caught and only logged.
         try {
            PlatformUtil.getInstance().browseURL(
                     new java.net.URL("https://jira.vendor.example/browse/LNCORE-" + jiraString));
         } catch (Exception e1) {
            Logger.fatal(e1);
         }
      } else if (e.getSource() == testLink) {
         // Same scheme as the issue link: the display string of the link text becomes the value of
         // the last query parameter of a fixed URL.
         String testString = DisplayDataFormatContextManager
               .toDisplayString(((LNHyperlink) e.getSource()).getTextAsData());
         try {
            PlatformUtil
                     .getInstance()
                     .browseURL(
                              new java.net.URL(
                                       "https://qmetry.vendor.example/qmetry/Main.php?do=myrequirement&type=tm&linkRedirect=yes&ReqidVersion="
                                                + testString));
         } catch (Exception e1) {
            Logger.fatal(e1);
         }
      }
   }

   /**
    * Built from the sprint category. Null is allowed so the field can be left empty; the release
    * and SD team fields below follow the same pattern with their own categories.
    */
   private void createSprintField() {
      sprintField = SimpleCategorySelectionField.createForDPSection(SimpleCategories.SPRINT,
               context, false);
      sprintField.setNullAllowed(true);
   }

   private void createReleaseField() {
      releaseField = SimpleCategorySelectionField.createForDPSection(SimpleCategories.RELEASE,
               context, false);
      releaseField.setNullAllowed(true);
   }

   private void createSdTeamField() {
      sdTeamField = SimpleCategorySelectionField.createForDPSection(SimpleCategories.SD_TEAM,
               context, false);
      sdTeamField.setNullAllowed(true);
   }

   private void initTypeField() {
      // The local variable shadows the model field, so this.model is the section model. The combo
      // box is tied to its "devOrderType" key and offers every DevOrderType value.
      PanelComboBoxModel model = new PanelComboBoxModel(this.model, "devOrderType");
      model.setItemList(DevOrderType.values());
      typeSelection.setLNComboBoxModel(model);
   }

   /**
    * Turns the order id into an internal URL string and resolves it to a NavigationPoint through
    * the access bridge in the current window's UI context. It then navigates there in that same
    * context.
    */
   private void navigateToOrder(long id) {
      String inernalURL = InternalURL.create(id).toString();
      SarahAccessBridge accessBridge = getAccessBridge();
      NavigationPoint code = accessBridge.loadNavigationPoint(UIController.getInstance()
            .getCurrentUIContainer().getUIContext(), inernalURL);
      UIController.getInstance().getCurrentUIContainer().getUIContext().navigateTo(code);
   }

   /**
    * The order type is read first because the test row depends on it; everything else depends on
    * usable and the linked keys.
    */
   private void updateVisibility() {
      DevOrderType orderType = (DevOrderType) model.get("devOrderType");
      // Jira testing
      if (StringUtil.isEmpty((String) model.get("devJIRAIssue"))) {
         jiraLink.setUsable(false);
         jiraLink.setVisible(false);
         jiraField.setVisible(true);
      }
      else {
         jiraLink.setUsable(!usable);
         jiraLink.setVisible(!usable);
         jiraField.setVisible(usable);
      }
      
      // Test testing
      testLabel.setVisible(!orderType.equals(DevOrderType.PROTOTYPE));
      if (StringUtil.isEmpty((String) model.get("devTestIssue"))) {
         testLink.setUsable(false);
         testLink.setVisible(false);
         testField.setVisible(!orderType.equals(DevOrderType.PROTOTYPE));
      }
      else {
         testLink.setUsable(!usable && !orderType.equals(DevOrderType.PROTOTYPE));
         testLink.setVisible(!usable && !orderType.equals(DevOrderType.PROTOTYPE));
         testField.setVisible(usable && !orderType.equals(DevOrderType.PROTOTYPE));
      }
      
      // Predecessor testing
      boolean doesPredecessorExist = model.get("devOrderPredecessorName") != null && !((NameData) model.get("devOrderPredecessorName")).isNIL();
      predecessorField.setVisible(doesPredecessorExist && usable);
      // Usability is set even when the widgets are hidden, so it is already right when a
      // predecessor later appears.
      predecessorField.setUsable(usable);
      predecessorLink.setVisible(doesPredecessorExist && !usable);
      predecessorLink.setUsable(!usable);
      predecessorCaption.setVisible(doesPredecessorExist);
      
      // Successor testing
      boolean doesSuccessorExist = model.get("devOrderSuccessorName") != null && !((NameData) model.get("devOrderSuccessorName")).isNIL();
      successorField.setVisible(doesSuccessorExist && usable);
      successorField.setUsable(usable);
      successorLink.setVisible(doesSuccessorExist && !usable);
      successorLink.setUsable(!usable);
      successorCaption.setVisible(doesSuccessorExist);
   }

   /**
    * Fetches the bridge singleton inside doPrivileged, so the lookup runs with this class's own
    * permissions rather than being limited by its callers.
    */
   private static SarahAccessBridge getAccessBridge() {
      return (SarahAccessBridge) AccessController
               .doPrivileged((PrivilegedAction) new PrivilegedAction() {
                  public Object run() {
                     return SarahAccessBridge.getInstance();
                  }
               });
   }

   /**
    * This section becomes the action listener for exactly the four hyperlinks handled in
    * actionPerformed.
    */
   private void buildLayout() {
      jiraLink.addActionListener(this);
      testLink.addActionListener(this);
      predecessorLink.addActionListener(this);
      successorLink.addActionListener(this);
      
      typeLabel.setFont(LookAndFeel.FONT_STANDARD_BOLD);
      infoLabel.setFont(LookAndFeel.FONT_STANDARD_BOLD);
      statusLabel.setFont(LookAndFeel.FONT_STANDARD_BOLD);
      sprintField.setFont(LookAndFeel.FONT_STANDARD_BOLD);
      sdTeamField.setFont(LookAndFeel.FONT_STANDARD_BOLD);
      
      // The general panel's grid: column 0 holds captions, column 1 values, columns 2 and 3 a
      // second caption and value pair, and column 4 the overview panel.
      generalPanel.add(0, 0, LNLabel.createCaption(UIText.DE("Typ:")), FormPanel.LABEL_WEST);
      // The type label spans columns 1 to 4, the full width of the row.
      generalPanel.add(1, 0, 4, 1, typeLabel, FormPanel.HORIZONTAL_FILL);
      
      generalPanel.add(0, 1, LNLabel.createCaption(UIText.DE("Name:")), FormPanel.LABEL_WEST);
      generalPanel.add(1, 1, 3, 1, nameField, FormPanel.HORIZONTAL_FILL);
      // The overview panel sits in column 4 and spans five rows, beside the name, order type,
      // team, release and sprint rows.
      generalPanel.add(4, 1, 1, 5, overviewPanel, FormPanel.NORTH_FILL);

      generalPanel.add(0, 2, LNLabel.createCaption(UIText.DE("EA-Typ:")), FormPanel.LABEL_WEST);
      generalPanel.add(1, 2, typeSelection, FormPanel.HORIZONTAL_FILL);

      generalPanel
               .add(0, 3, LNLabel.createCaption(UIText.DE("SD-Team:")), FormPanel.LABEL_WEST);
      generalPanel.add(1, 3, sdTeamField, FormPanel.HORIZONTAL_FILL);
      
      generalPanel
               .add(0, 4, LNLabel.createCaption(UIText.DE("Release:")), FormPanel.LABEL_WEST);
      generalPanel.add(1, 4, releaseField, FormPanel.HORIZONTAL_FILL);

      generalPanel.add(0, 5, LNLabel.createCaption(UIText.DE("Sprint:")), FormPanel.LABEL_WEST);
      generalPanel.add(1, 5, sprintField, FormLayout.HORIZONTAL_FILL);

      generalPanel.add(2, 5, LNLabel.createCaption(UIText.DE("Jira:")), FormPanel.LABEL_WEST);
      // Link and field share cell (3,5); updateVisibility shows one at a time.
      generalPanel.add(3, 5, jiraLink);
      generalPanel.add(3, 5, jiraField);
      
      generalPanel.add(0, 6, LNLabel.createCaption(UIText.DE("Status:")), FormPanel.LABEL_WEST);
      generalPanel.add(1, 6, statusLabel);
      
      // testLabel is kept as a field, not an inline caption, because updateVisibility hides it for
      // prototype orders.
      generalPanel.add(2, 6, testLabel, FormPanel.LABEL_WEST);
      generalPanel.add(3, 6, testLink);
      generalPanel.add(3, 6, testField);
      
      generalPanel.add(0, 7, predecessorCaption, FormPanel.LABEL_WEST);
      // Link and field cover the same three-column span, and updateVisibility shows at most one of
      // them.
      generalPanel.add(1, 7, 3, 1, predecessorLink, FormLayout.HORIZONTAL_FILL);
      generalPanel.add(1, 7, 3, 1, predecessorField, FormLayout.HORIZONTAL_FILL);

      generalPanel.add(0, 8, successorCaption, FormPanel.LABEL_WEST);
      generalPanel.add(1, 8, 3, 1, successorLink, FormLayout.HORIZONTAL_FILL);
      generalPanel.add(1, 8, 3, 1, successorField, FormLayout.HORIZONTAL_FILL);

      generalPanel.add(0, 9, 3, 1, importantInfoCheckBox);
      
      generalPanel.enableToggling("DevOrderNode_commonPanel");
      // Column 3, which holds the issue and test entries, takes any spare width. The gap separates
      // the second caption column from the values before it.
      generalPanel.addColToFillIfSpaceAvailable(3);
      generalPanel.setHorizontalGapBefore(2, FormGap.GAP_BETWEEN_COLUMNS);
      
      // The description editor fills its panel in both directions and is marked as the row to
      // shrink when space runs short.
      descriptionPanel.add(0, 0, descriptionEditor, FormPanel.BOTH_FILL);
      descriptionPanel.addColToFillIfSpaceAvailable(descriptionEditor);
      descriptionPanel.addRowToFillIfSpaceAvailable(descriptionEditor);
      descriptionPanel.setRowToCrunchIfNecessary(descriptionEditor, 10);
      
      // The general panel fills the section, and the description panel is stacked beneath it.
      VerticalFormFlowLayout flowLayout = VerticalFormFlowLayout.createForDetailPanel(this);
      flowLayout.addRow(generalPanel, VerticalFormFlowLayout.BOTH_FILL);
      flowLayout.addRow(descriptionPanel);
   }

}
