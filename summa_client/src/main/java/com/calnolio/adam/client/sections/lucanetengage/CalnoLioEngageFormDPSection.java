/*
 * Shows one engage form in the detail panel. A collapsible general panel holds the type, name,
 * talk type, the employee, team leader and department head, an HR checkbox, a link to the previous
 * form and two action links, and a tab manager with an intro section and four tabs sits below it.
 * initDPSection binds every widget to a model key and then builds the layout. activate and
 * deactivate each add or remove the two model listeners, and they forward the call to the user
 * fields, the tabs and the previous-form link. setUsableComponents switches edit mode, and for HR
 * users it swaps the read-only user labels for the selection fields.
 */
package com.calnolio.adam.client.sections.lucanetengage;

import com.calnolio.adam.shared.communication.servlet.imdb.AdamMiscServlet;
import com.calnolio.adam.shared.lucanetengage.CalnoLioEngageTalkType;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.panelwidgets.NameAndSymbolPanelLabel;
import com.calnolio.lisa.panelwidgets.PanelCheckBox;
import com.calnolio.lisa.panelwidgets.PanelDataField;
import com.calnolio.lisa.panelwidgets.PanelTypeLabel;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.NavigatablePanelHyperlink;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.misc.ChangeEventDetailPanelTitleComponent;
import com.calnolio.sarah.client.task.widgets.TaskableDetailPanelTitleComponent;
import com.calnolio.sarah.client.user.UserSelectionField;
import com.calnolio.sarah.client.user.UserSelectionFieldConfig;
import com.calnolio.sarah.client.view.DefaultDPSectionModel;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.user.shared.datamodel.UserTreeDataNode;

import java.awt.Dimension;
import java.beans.PropertyChangeListener;
import java.security.AccessController;
import java.security.PrivilegedAction;

import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

import static ln.base_data.i18n.UIText.DE;

/**
 * DPSection for engage forms.
 */
public class CalnoLioEngageFormDPSection extends NonScrollingDPSection {
  /**
   * The editor's minimum size.
   */
  public static final Dimension EDITOR_MINIMUM_SIZE = new Dimension(-1, 30);

  // -- UI --

  private final FormPanel generalFormPanel = new FormPanel(DE(/*DE*/"Allgemein"), true);
  /**
   * Created in the constructor, bound in initDPSection, laid out in buildUI, and made active or
   * usable together with the section itself.
   */
  private final DPSectionTabManager tabManager;
  /**
   * Assigned in initDPSection rather than here, because the factory needs the context.
   */
  private PanelTypeLabel typeLabel;
  private final PanelDataField nameField = new PanelDataField(context, Name.TYPE);
  private final NameAndSymbolPanelLabel<CalnoLioEngageTalkType> talkTypeLabel = new NameAndSymbolPanelLabel<>(
          CalnoLioEngageTalkType::getText).bold();
  /**
   * The user labels show the node's login name with its symbol; only the department-head label
   * also gets a supplier of the text "Nicht gesetzt".
   */
  private final NameAndSymbolPanelLabel<UserTreeDataNode> employeeLabel = new NameAndSymbolPanelLabel<>(node -> Text.safeValueOf(node.getLoginName()), TreeDataNode::getSymbol);
  private final NameAndSymbolPanelLabel<UserTreeDataNode> teamLeaderLabel = new NameAndSymbolPanelLabel<>(node -> Text.safeValueOf(node.getLoginName()), TreeDataNode::getSymbol);
  private final NameAndSymbolPanelLabel<UserTreeDataNode> deptHeadLabel = new NameAndSymbolPanelLabel<>(node -> Text.safeValueOf(node.getLoginName()), TreeDataNode::getSymbol, () -> DE(/*DE*/"Nicht gesetzt"));
  /**
   * Shares its grid cell with teamLeaderLabel; updateHrVisibility keeps exactly one of the two
   * visible.
   */
  private final UserSelectionField teamLeaderField = new UserSelectionField();
  private final UserSelectionField deptHeadField = new UserSelectionField();
  private final PanelCheckBox hrCheckBox = new PanelCheckBox(DE(/*DE*/"HR-Mitarbeiter"));
  private final LNHyperlink explanationsLink = new LNHyperlink();
  private final LNHyperlink resetSignaturesLink = new LNHyperlink(DE(/*DE*/"Unterschriften zurücksetzen"));
  private final LNLabel previousFormLabel = LNLabel.createCaption(DE(/*DE*/"Vorgängerformular:"));
  /**
   * Built in initDPSection, because it needs the detail panel context.
   */
  private NavigatablePanelHyperlink previousFormLink;

  /**
   * Registered only between activate and deactivate, so that resetting signatures is offered only
   * once the form is finished.
   */
  private final PropertyChangeListener isFinishedListener = event -> updateResetLinkVisibility();

  /**
   * Fires on changes to the previous-form key, but the visibility it recomputes depends only on
   * the talk type.
   */
  private final PropertyChangeListener previousFormListener = event -> updatePreviousFormVisibility();

  public CalnoLioEngageFormDPSection() {
    // The intro section goes in as its own argument, separate from the array of four tabs.
    tabManager = new DPSectionTabManager(new EngageIntroSection(), new DPSectionTab[] {
            new FeedbackSection(),
            new ExpectationsSection(),
            new DevelopmentTab(),
            new SignatureSection()});
  }

  @Override
  public Class getDPSectionModelClass() {
    return CalnoLioEngageFormDPSectionModel.class;
  }

  @Override
  public void initDPSection() {
    super.initDPSection();

    // The team leader uses the USER config, while the department head uses USER_OR_NULL and so may
    // stay empty.
    teamLeaderField.initSelectionField(UserSelectionFieldConfig.USER, getDPSectionModel(), "lnEngageTeamLeader");
    deptHeadField.initSelectionField(UserSelectionFieldConfig.USER_OR_NULL, getDPSectionModel(), "lnEngageDeptHead");
    assert context != null;
    typeLabel = PanelTypeLabel.createForElementConfigurationWithURIPath(context);
    talkTypeLabel.setModelAndKey(model, "lnEngageTalkType");
    nameField.setModelAndKey(model, "name");
    typeLabel.setModelAndKey(model, "key_type", "oid");
    hrCheckBox.setModelAndKey(model, "lnEngageIsHREmployee");
    employeeLabel.setModelAndKey(model, "lnEngageEmployee");
    teamLeaderLabel.setModelAndKey(model, "lnEngageTeamLeader");
    deptHeadLabel.setModelAndKey(model, "lnEngageDeptHead");

    // Opens the previous form: builds an internal URL from the view's object ID and lets the
    // access bridge load the matching navigation point.
    previousFormLink = new NavigatablePanelHyperlink(getDetailPanelContext(),
            (java.util.function.Function<IdentifiableView, com.calnolio.lisa.applicationframe.navigation.NavigationPoint>) view -> getAccessBridge().loadNavigationPoint(getDetailPanelContext(),
                    InternalURL.create(view.getObjectID()).toString()));
    previousFormLink.setModelAndKey(model, "lnEngagePreviousForm");

    // Must run before buildUI, which calls tabManager.initUI and takes the tab component from it.
    tabManager.initDPSection(this);
    buildUI();
  }

  private static SarahAccessBridge getAccessBridge() {
    // Fetches the singleton bridge inside a privileged action.
    return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>) SarahAccessBridge::getInstance);
  }

  @Override
  public void activate() {
    super.activate();
    teamLeaderField.activate();
    deptHeadField.activate();
    tabManager.activate();
    previousFormLink.activate();

    // These listeners are removed again in deactivate; if the calls were not paired, a second
    // activate would register each listener twice.
    model.getPropertyChangeFacade().addPropertyChangeListener("lnEngageIsFinished", isFinishedListener);
    model.getPropertyChangeFacade().addPropertyChangeListener("lnEngagePreviousForm", previousFormListener);
    // Syncs visibility once right away, because the listeners react only to later changes.
    updateResetLinkVisibility();
    updatePreviousFormVisibility();
  }

  @Override
  public void deactivate() {
    super.deactivate();
    teamLeaderField.deactivate();
    deptHeadField.deactivate();
    tabManager.deactivate();
    previousFormLink.deactivate();

    model.getPropertyChangeFacade().removePropertyChangeListener("lnEngageIsFinished", isFinishedListener);
    model.getPropertyChangeFacade().removePropertyChangeListener("lnEngagePreviousForm", previousFormListener);
  }

  @Override
  public void setUsableComponents(final boolean isUsable) {
    // Must come first: with isUsable true and an HR user, it shows the selection fields in place
    // of the user labels.
    updateHrVisibility(isUsable);

    tabManager.setUsable(isUsable);
    nameField.setUsable(isUsable);

    // The unboxing cast needs a non-null Boolean under this key.
    boolean isFinished = (boolean) model.getValue("lnEngageIsFinished");
    boolean isHr = CalnoLioEngageFormDPSectionModel.isHR(model);
    // Resetting is usable only when the section is not editable, the user counts as HR and the
    // form is finished; for example, an HR user viewing a finished form read-only can click it.
    resetSignaturesLink.setUsable(!isUsable && isHr && isFinished);
    explanationsLink.setUsable(true);
    // Navigating to the previous form is allowed only outside edit mode.
    previousFormLink.setUsable(!isUsable);
  }

  @Override
  public DetailPanelTitleComponent[] getTitleComponents() {
    return new DetailPanelTitleComponent[]{
            new TaskableDetailPanelTitleComponent(context, () -> model),
            new ChangeEventDetailPanelTitleComponent(context)};
  }

  /**
   * Build the UI panel.
   */
  private void buildUI() {
    // build upper general form panel
    generalFormPanel.enableToggling("calnoLioEngageFormGeneralPanel");
    // Column 0 holds the captions and columns 1 to 2 the values; row 3 is left empty.
    generalFormPanel.setFormPanelType(FormPanel.FormPanelType.GENERAL_PANEL);

    tabManager.initUI();

    typeLabel.setFont(LookAndFeel.FONT_STANDARD_BOLD);
    generalFormPanel.add(0, 0, LNLabel.createCaption(DE(/*DE*/"Typ:")), FormPanel.LABEL_WEST);
    generalFormPanel.add(1, 0, 2, 1, typeLabel, FormPanel.HORIZONTAL_FILL);

    generalFormPanel.add(0, 1, LNLabel.createCaption(DE(/*DE*/"Name:")), FormPanel.LABEL_WEST);
    generalFormPanel.add(1, 1, 2, 1, nameField, FormPanel.HORIZONTAL_FILL);

    generalFormPanel.add(0, 2, LNLabel.createCaption(DE(/*DE*/"Gesprächsart:")), FormPanel.LABEL_WEST);
    generalFormPanel.add(1, 2, 2, 1, talkTypeLabel);

    generalFormPanel.add(0, 4, LNLabel.createCaption(DE(/*DE*/"Mitarbeiter: (DE:EZ)")), FormPanel.LABEL_WEST);
    generalFormPanel.add(1, 4, employeeLabel);
    generalFormPanel.add(2, 4, hrCheckBox);
    generalFormPanel.add(0, 5, LNLabel.createCaption(DE(/*DE*/"Führungskraft:")), FormPanel.LABEL_WEST);
    generalFormPanel.add(1, 5, 2, 1, teamLeaderLabel);
    // Placed in the same cell as teamLeaderLabel; which of them shows is decided by
    // updateHrVisibility.
    generalFormPanel.add(1, 5, 2, 1, teamLeaderField);
    generalFormPanel.add(0, 6, LNLabel.createCaption(DE(/*DE*/"Abteilungsleiter:")), FormPanel.LABEL_WEST);
    generalFormPanel.add(1, 6, 2, 1, deptHeadLabel);
    generalFormPanel.add(1, 6, 2, 1, deptHeadField);

    generalFormPanel.add(0, 7, previousFormLabel, FormAlignment.LABEL_WEST);
    generalFormPanel.add(1, 7, previousFormLink);

    generalFormPanel.add(0, 8, LNLabel.createCaption(DE(/*DE*/"Aktionen:")));
    // Both action links share one inner panel in the value column.
    generalFormPanel.add(1, 8, 2, 1, InnerFormPanel.createWithHorizontalEmbeddedDefault(explanationsLink, resetSignaturesLink));

    // Lets column 2 take up any spare width.
    generalFormPanel.addColToFillIfSpaceAvailable(2);

    // all together now
    VerticalFormFlowLayout layout = VerticalFormFlowLayout.createForDetailPanel(this);
    // The general panel fills both directions, and the tab component goes in the row beneath it.
    layout.addRow(generalFormPanel, VerticalFormFlowLayout.BOTH_FILL);
    layout.addRow(tabManager.getUIComponent());


    // The HR flag is shown but never editable here, since setUsableComponents never changes this
    // checkbox.
    hrCheckBox.setUsable(false);
    // Starts in the non-editable state, in which the user labels are visible.
    updateHrVisibility(false);

    // -- UI listeners

    explanationsLink.addActionListener(e -> {
      assert context != null;
      final ClarkAppFrameViewConfig appFrameViewConfig = (ClarkAppFrameViewConfig) context
              .getAppFrameViewConfig();
      // Flips the flag in the shared view config, then updates the link text so it names the next
      // action.
      appFrameViewConfig.setShowEmployeeFormExplanations(
              !appFrameViewConfig.isShowEmployeeFormExplanations());
      explanationsLink.setText(getExplanationsToggleText());
    });
    // Sets the first text from the current config value, before any click.
    explanationsLink.setText(getExplanationsToggleText());

    resetSignaturesLink.addActionListener(e -> {
      resetSignatures();
    });
  }

  /**
   * Truth table: only an HR user with usable components sees the selection fields; a non-HR user,
   * or any read-only state, sees the labels instead.
   */
  private void updateHrVisibility(boolean isUsable) {
    boolean isHr = CalnoLioEngageFormDPSectionModel.isHR(getDPSectionModel());
    teamLeaderLabel.setVisible(!isHr || !isUsable);
    teamLeaderField.setVisible(isHr && isUsable);

    deptHeadLabel.setVisible(!isHr || !isUsable);
    deptHeadField.setVisible(isHr && isUsable);
  }

  @NotNull
  private UIText getExplanationsToggleText() {
    assert context != null;
    return ((ClarkAppFrameViewConfig) context.getAppFrameViewConfig()).isShowEmployeeFormExplanations()
            ? DE(/*DE*/"Erläuterungen ausblenden")
            : DE(/*DE*/"Erläuterungen anzeigen");
  }

  private void updateResetLinkVisibility() {
    boolean isFinished = (boolean) model.getValue("lnEngageIsFinished");
    boolean isHr = CalnoLioEngageFormDPSectionModel.isHR(model);
    // This controls visibility, while setUsableComponents controls whether the link can be
    // clicked; both require HR and a finished form.
    resetSignaturesLink.setVisible(isHr && isFinished);
  }
  private void updatePreviousFormVisibility() {
    // Shows the previous-form row only for CATCHUP or ONRAMP talks; for every other talk type,
    // label and link are both hidden.
    boolean visible = (model.getValue("lnEngageTalkType")==CalnoLioEngageTalkType.CATCHUP ||
            model.getValue("lnEngageTalkType")==CalnoLioEngageTalkType.ONRAMP);
    previousFormLabel.setVisible(visible);
    previousFormLink.setVisible(visible);
  }
  /**
   * Repeats the HR and finished check, because it is reached from a click; then it asks for
   * confirmation and lets the server reset the signatures.
   */
  private void resetSignatures() {
    boolean isFinished = (boolean) model.getValue("lnEngageIsFinished");
    boolean isHr = CalnoLioEngageFormDPSectionModel.isHR(model);
    if (!isHr || !isFinished) {
      return;
    }
    if (!LNOptionPane.showYesNoDialog(this, DE(/*DE*/"Unterschriften zurücksetzen"), DE(/*DE*/"Wollen Sie die Unterschriften zurücksetzen?"))) {
      return;
    }

    try {
      assert context != null;

      // Resolves the form node from the context's current explorer node, and its object ID is sent
      // to the servlet.
      IdentifiableView engageFormNode = DefaultDPSectionModel.getCurrentExplorerNode((IdentifiableView) context.getCurrentExplorerNode());
      ServletAccess.get(AdamMiscServlet.class).updateResetCalnoLioEngageFormSignatures(engageFormNode.getObjectID());
    } catch (ServerAccessException e) {
      // Server failures are reported to the user; this method makes no change to the local model.
      ServerAccessUIUtil.showErrorMessage(context, e);
    }
  }
}
