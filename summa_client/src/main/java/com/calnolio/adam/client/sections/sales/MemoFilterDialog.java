/*
 * Builds and runs an OK/Cancel dialog that edits a MemoFilterContainer, covering the user choice,
 * a day range and the content to search for. showDialog constructs the form, and the form fills
 * its widgets from the given container. On commit, the held container is replaced by a new one
 * read back from the widgets, and the caller receives the canceled flag and that container under
 * the key "filter". Listeners wired in buildLayout keep the two day fields in order and disable
 * the user list or the date controls while their "all" checkboxes are ticked.
 */
package com.calnolio.adam.client.sections.sales;

import com.calnolio.adam.shared.MemoFilterContainer;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNButton;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.combobox.DefaultLNComboBoxModel;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.field.DayField;
import com.calnolio.lisa.widgets.field.StringField;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.shared.communication.datamodel.UserDataModelGenerator;
import com.calnolio.sarah.shared.datamodel.user.UserTreeDataModel;
import com.calnolio.user.shared.datamodel.UserTreeDataNode;

import java.awt.Color;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import ln.base_data.i18n.UIText;
import ln.base_data.time.interval.DateInterval;
import ln.base_data.time.period.Days;
import ln.base_data.time.point.Date;
import ln.base_util.IteratorUtil;
import ln.ui_data.ColorStore;
import ln.ui_x.XWindow;
import ln.ui_x.dialog.DialogBuilder;
import ln.ui_x.dialog.OKCancelDialogBuilder;
import ln.ui_x.dialog.XOKCancelDialog;
import ln.ui_x.dialog.result.ResultMap;

class MemoFilterDialog {
    
    private final FormPanel userPanel = new FormPanel(UIText.DE("Benutzer (DE:EZ)"), true);
    private final FormPanel periodPanel = new FormPanel(UIText.DE("Zeitraum"), true);
    private final FormPanel contentPanel = new FormPanel(UIText.DE("Zu suchender Inhalt"), true);
    
    private final ListSelectionField userList;
    private DefaultLNComboBoxModel userModel;
    private final LNCheckBox allUsersBox;
    private final DayField startDay;
    private final DayField endDay;
    private final LNLabel toLabel;
    private final LNButton todayButton;
    private final LNButton next14DaysButton;
    private final LNCheckBox wholeRangeBox;
    private final LNCheckBox remindersBox;
    private final StringField contentField;
    
    private final LNPanel mainPanel;
    
    /**
     * Starts as the container passed in and is replaced by loadFilter or commit, so a dialog
     * closed without a commit hands back the original object.
     */
    private MemoFilterContainer container;
    
    static ResultMap<String> showDialog(XWindow window, UIContext context, MemoFilterContainer container) {
        MemoFilterDialog filterDialog = new MemoFilterDialog(container);
        XOKCancelDialog dialog = ((OKCancelDialogBuilder) DialogBuilder.forOKCancel(context)
                .owner(window)
                .title(UIText.DE("Filter konfigurieren"))
                .content(filterDialog.mainPanel)
                .onCommit(filterDialog::commit)
                .focusedComponentOnShow(filterDialog.contentField))
                .create();
        dialog.show();
        // The container is stored whatever the canceled flag says; without a commit it is the one
        // originally passed in.
        ResultMap<String> map = new ResultMap<>(dialog.isCanceled());
        map.set("filter", filterDialog.getContainer());
        return map;
    }
    
    /**
     * Every widget is created here before init runs, because init wires the model, the layout and
     * the values into these widgets.
     */
    private MemoFilterDialog(MemoFilterContainer container) {
        userList = new ListSelectionField();
        allUsersBox = new LNCheckBox(UIText.DE("Alle Benutzer"), true);
        startDay = new DayField();
        endDay = new DayField();
        toLabel = new LNLabel(UIText.DE("bis"));
        todayButton = new LNButton(UIText.DE("Heute"));
        next14DaysButton = new LNButton(UIText.DE("Nächsten 14 Tage"));
        wholeRangeBox = new LNCheckBox(UIText.DE("Gesamter Zeitraum"), true);
        remindersBox = new LNCheckBox(UIText.DE("nur Wiedervorlagen"), true);
        contentField = new StringField();
        mainPanel = new LNPanel();
        init(container);
    }
    
    private void init(MemoFilterContainer container) {
        this.container = container;
        // Must run before loadFilter, which selects the stored user in userModel and would
        // otherwise meet a null model.
        initModel();
        buildLayout();
        loadFilter(container);
        // Runs last so that enablement matches the checkbox states that loadFilter has just set.
        updateEnabledState();
    }
    
    /**
     * Copies every filter value into the widgets and keeps the container; the range bounds are
     * cast to Date for the day fields.
     */
    void loadFilter(MemoFilterContainer container) {
        this.container = container;
        userModel.setSelectedItem(container.getUser());
        allUsersBox.setSelected(container.isAllUsers());
        
        startDay.setDayValue((Date) container.getDayRange().getStart());
        endDay.setDayValue((Date) container.getDayRange().getEnd());
        wholeRangeBox.setSelected(container.isTotalRange());
        
        remindersBox.setSelected(container.isOnlyReminders());
        contentField.setStringValue(container.getContent());
    }
    
    private void initModel() {
        userModel = new DefaultLNComboBoxModel();
        userModel.setItemList(loadUsers());
        userList.setModel(userModel);
    }
    
    private void commit(Runnable runnable) {
        // Builds a fresh container from the widgets and stores the user and day range even when
        // the all-users or whole-range box overrides them; the tree OID is carried over from the
        // previous container because no widget edits it.
        container = new MemoFilterContainer(allUsersBox.isSelected(),
                (IdentifiableView) userModel.getSelectedItem(),
                wholeRangeBox.isSelected(),
                DateInterval.valueOf(startDay.getDate(), endDay.getDate()),
                remindersBox.isSelected(),
                contentField.getStringValue(),
                container.getTreeOID());
        // Runs the continuation passed in by the dialog only after the new container is in place.
        runnable.run();
    }
    
    private void buildLayout() {
        mainPanel.setBackground(new Color(ColorStore.ALICE_BLUE.getRGB()));
        
        // A minimum height of zero means only the 150-pixel width is constrained.
        userList.setMinimumSize(new Dimension(150, 0));
        userPanel.add(0, 0, userList);
        userPanel.add(0, 1, allUsersBox);
        
        InnerFormPanel datePanel = new InnerFormPanel();
        FormLayout datePanelLayout = FormLayout.createEmbeddedDefault(datePanel);
        datePanelLayout.add(0, 0, startDay);
        datePanelLayout.add(1, 0, toLabel);
        datePanelLayout.add(2, 0, endDay);
        // Start, label and end take three cells of the first row, and the whole-range box spans
        // all three cells of the second row.
        datePanelLayout.add(0, 1, 3, 1, wholeRangeBox);
        
        // The date block takes column 0 over two rows, so the two shortcut buttons stack beside it
        // in column 1.
        periodPanel.add(0, 0, 1, 2, datePanel, FormPanel.NORTHWEST);
        periodPanel.add(1, 0, todayButton, FormPanel.HORIZONTAL_FILL);
        periodPanel.add(1, 1, next14DaysButton, FormPanel.HORIZONTAL_FILL);
        periodPanel.addColToFillIfSpaceAvailable(0);
        periodPanel.setColToCrunchIfNecessary(0, 20);
        
        contentField.setMinimumSize(new Dimension(300, 0));
        contentPanel.add(0, 0, remindersBox);
        contentPanel.add(0, 1, contentField);
        LNLabel hint = new LNLabel(UIText.DE("Mehrere zu suchende Inhalte durch Semikolon (&,) trennen"));
        contentPanel.add(0, 2, hint);
        
        VerticalFormFlowLayout layout = VerticalFormFlowLayout.createEmbeddedDefault(mainPanel);
        mainPanel.setPreferredSize(new Dimension(500, 500));
        layout.addRow(userPanel);
        layout.addRow(periodPanel);
        // Only the content panel is added as fillable, so it is the row that takes leftover
        // vertical space.
        layout.addFillableRow(contentPanel);
        
        // keep the start day never after the end day
        startDay.addPropertyChangeListener(e -> {
            // Moving the start past the end drags the end along; for example, a start set to the
            // 10th with the end on the 5th makes the end the 10th. An empty end is filled the same
            // way.
            if (endDay.getDate().isNIL() || endDay.getDate().isBefore(startDay.getDate())) {
                endDay.setDayValue(startDay.getDate());
            }
        });
        
        endDay.addPropertyChangeListener(e -> {
            // Mirror rule: an end moved before the start, or an empty start, pulls the start to
            // the end day.
            if (startDay.getDate().isNIL() || startDay.getDate().isAfter(endDay.getDate())) {
                startDay.setDayValue(endDay.getDate());
            }
        });
        
        todayButton.addActionListener(e -> {
            startDay.setDayValue(Date.today());
            endDay.setDayValue(Date.today());
        });
        
        next14DaysButton.addActionListener(e -> {
            // The start is set first, so its listener may pull the end to today before the end
            // becomes today plus 14 days; for example, the 1st gives the 15th.
            startDay.setDayValue(Date.today());
            endDay.setDayValue((Date) Date.today().add(Days.valueOf(14)));
        });
        
        // These two checkboxes are the only inputs that change enablement, so each click re-runs
        // the whole update.
        wholeRangeBox.addActionListener(e -> updateEnabledState());
        allUsersBox.addActionListener(e -> updateEnabledState());
    }
    
    private void updateEnabledState() {
        // A ticked box disables what it overrides: all-users locks the user list, and whole-range
        // locks both day fields, the label and both shortcut buttons.
        userList.setUsable(!allUsersBox.isSelected());
        startDay.setUsable(!wholeRangeBox.isSelected());
        toLabel.setEnabled(!wholeRangeBox.isSelected());
        endDay.setUsable(!wholeRangeBox.isSelected());
        todayButton.setUsable(!wholeRangeBox.isSelected());
        next14DaysButton.setUsable(!wholeRangeBox.isSelected());
    }
    
    private List<UserTreeDataNode> loadUsers() {
        UserTreeDataModel dm = DataModelAccess.get(UserDataModelGenerator.class);
        List<UserTreeDataNode> users = new ArrayList<>();
        // Drains the data model's user iterator into a new list, which becomes the combo box's
        // items.
        IteratorUtil.buildList(dm.getAllUsersIterator(true), users);
        return users;
    }
    
    MemoFilterContainer getContainer() {
        return container;
    }
}
