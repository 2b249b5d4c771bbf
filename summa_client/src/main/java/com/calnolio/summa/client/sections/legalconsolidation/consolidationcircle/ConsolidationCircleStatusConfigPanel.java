/*
 * Edits a list of consolidation status checks that lives in a section model under one property
 * key. The upper table shows one row per element: its type, then a position or a category name,
 * then the check kind. The lower table shows the account list of the focused individual-accounts
 * element and is hidden for any other row. Both tables read and write the section model's
 * container directly, and each edit fires a property change on the key. The constructor only
 * builds widgets and layout, so setModelAndContextAndInit must run before any data is shown or
 * edited.
 */
package com.calnolio.summa.client.sections.legalconsolidation.consolidationcircle;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.combobox.DefaultLNComboBoxModel;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.field.StringField;
import com.calnolio.lisa.widgets.layout.HorizontalFormFlowLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.listeditor.AbstractListEditorModel;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.listeditor.SimpleListEditorModel;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.client.widgets.AccountSelectionField;
import com.calnolio.summa.client.widgets.AccountSelectionFieldConfig;
import com.calnolio.summa.client.widgets.accountselectionfieldvalidator.AccountSelectionFieldValidatorFactory;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.ConsolidationProcessStatusConfigContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.ConsolidationProcessStatusConfigElementContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.IndividualAccountsConsolidationProcessStatusConfigElementContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.PositionConsolidationProcessStatusConfigElementContainer;

import java.util.ArrayList;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_locale.BaseLocaleManager;

import org.jetbrains.annotations.NotNull;

public class ConsolidationCircleStatusConfigPanel extends InnerFormPanel implements Usable {
    /**
     * Key of the ConsolidationProcessStatusConfigContainer in the section model; both table models
     * fire property changes on this same key.
     */
    private final String propertyKey;
    private final InnerFormPanel listPanel;
    private final InnerFormPanel individualAccountsPanel;
    /**
     * Null until setModelAndContextAndInit; init and the config model's cell editor setup both
     * read it.
     */
    private DPSectionModel sectionModel;
    private DetailPanelContext detailContext;

    /**
     * Cell type of the check column (column 2) in the config table.
     */
    private static final LNTableCellType checkTypeCellType = new LNTableCellType("checkTypeCell");
    /**
     * Cell type of the type column (column 0); it is also the default cell type passed to the
     * config model's super constructor.
     */
    private static final LNTableCellType typeCellType = new LNTableCellType("typeCell");
    /**
     * Cell type of column 1 for position rows; nameCellType below is used for individual-accounts
     * rows.
     */
    private static final LNTableCellType positionCellType = new LNTableCellType("positionSelection");
    private static final LNTableCellType nameCellType = new LNTableCellType("nameSelection");

    private final LNLabel infoLabel;
    /**
     * Upper table, bound to configModel in init; its focused row decides what the accounts table
     * shows.
     */
    private final ListEditor configEditor;        
    private final ListEditor accountsEditor;
    private final LNLabel accountsHeadline;
    private final AccountSelectionField positionSelectionField;
    private final AccountSelectionField accountSelectionField;
    /**
     * Item list is filled in ConfigElementModel.configureCellEditors with the two check kinds.
     */
    private final DefaultLNComboBoxModel checkTypeModel;
    private final ListSelectionField checkTypeSelectionField;

    /**
     * Created in init, because its cell format needs the account selection field, which init sets
     * up.
     */
    private AccountListModel accountListModel;
    private ConfigElementModel configModel;
    /**
     * Starts false; it only changes through setUsable.
     */
    private boolean usable = false;

    /**
     * No model is bound here; the editors stay without models until setModelAndContextAndInit
     * calls init.
     */
    public ConsolidationCircleStatusConfigPanel(String propertyKey) {
        listPanel = new InnerFormPanel();
        individualAccountsPanel = new InnerFormPanel();
        positionSelectionField = new AccountSelectionField();
        accountSelectionField = new AccountSelectionField();
        checkTypeModel = new DefaultLNComboBoxModel();
        checkTypeSelectionField = new ListSelectionField();
        infoLabel = new LNLabel();
        accountsHeadline = LNLabel.createInnerHeadline(Text.NIL);
        accountsEditor = new ListEditor();
        configEditor = new ListEditor();

        this.propertyKey = propertyKey;
        buildLayout();
    }

    /**
     * Sets the model and context for this panel and initializes data
     */
    public void setModelAndContextAndInit(DPSectionModel dpSectionModel, DetailPanelContext detailPanelContext) {
        // Both fields must be set before init, because init and the config model's constructor
        // read them.
        sectionModel = dpSectionModel;
        detailContext = detailPanelContext;
        init();
    }

    /**
     * Activates the widgets of this panel
     */
    public void activate() {
        // Only the two account selection fields are switched; the other widgets have no activate
        // step here.
        positionSelectionField.activate();
        accountSelectionField.activate();
    }

    /**
     * Deactivates the widgets of this panel
     */
    public void deactivate() {
        positionSelectionField.deactivate();
        accountSelectionField.deactivate();
    }

    public void setUsable(boolean value) {
        usable = value;

        // The stored flag is applied to this panel and its widgets through the framework helper;
        // isUsable reports the stored value.
        LNSwingUtilities.updateUsability(this, null, usable);
    }

    public boolean isUsable() {
        return usable;
    }

    private void init() {
        // The constructor of ConfigElementModel reads sectionModel and detailContext, so it can
        // only be built after both are set.
        configModel = new ConfigElementModel();
        configEditor.setModel(configModel);
        // Each focus change in the upper table refreshes the info text, the headline and the
        // accounts table.
        configEditor.addListEditorFocusedRowEditorListener(e -> updateFocusedRow());

        LNCellFormat format = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();

        // The account editor takes its ledger restriction from the long[] stored under
        // "relatedLedgerOIDs"; a value of another type would fail the cast here.
        accountSelectionField.initSelectionField((ClarkAppFrameViewConfig) detailContext.getAppFrameViewConfig(),
                AccountSelectionFieldConfig.create((long[])sectionModel.get("relatedLedgerOIDs"), true, true),
                AccountSelectionFieldValidatorFactory.createAccountsValidator());
        format.setCellEditor(accountSelectionField);

        accountListModel = new AccountListModel(format);
        accountsEditor.setModel(accountListModel);
        // Hidden until a row of the individual-accounts type gets focus.
        accountsEditor.setVisible(false);

        // A change to the property from elsewhere only repaints the table through
        // notifyModelChanged; calling fireModelChanged instead would fire the same property again
        // from inside its own listener.
        sectionModel.getPropertyChangeFacade().addPropertyChangeListener(propertyKey, evt -> {
            ConsolidationCircleStatusConfigPanel.ConfigElementModel configElementModel =
                    ConsolidationCircleStatusConfigPanel.this.configModel;
            configElementModel.notifyModelChanged();
        });
    }

    private void updateFocusedRow() {
        // The info text is set again on every refresh, whichever row has focus.
        infoLabel.setText(UIText.DE("Bitte legen Sie fest, welche Überprüfungen für diesen Bereich vorgenommen werden sollen."));
        // An empty list forces -1 without asking the editor, so a focus index left over from
        // removed rows is never used. For example, if the editor still reported 0 for an empty
        // list, get(0) would throw.
        final int focusedRowIndex = configModel.getList().isEmpty() ? -1 : configEditor.getFocusedRowIndex();
        
        if (focusedRowIndex > -1) {
            final ConsolidationProcessStatusConfigElementContainer focusedRow =
                    configModel.getList().get(focusedRowIndex);

            final boolean isFocusedRowOfIndividual = 
                    focusedRow instanceof IndividualAccountsConsolidationProcessStatusConfigElementContainer;
            // Table and headline are shown only for individual-accounts rows and hidden for
            // position rows.
            accountsEditor.setVisible(isFocusedRowOfIndividual);
            accountsHeadline.setVisible(isFocusedRowOfIndividual);

            if (isFocusedRowOfIndividual) {
                final NameData name = focusedRow.getName();
                // The headline reads the category label followed by the element's name in single
                // quotes.
                accountsHeadline.setText(UIText.textGlobal("%1 %2")
                        .param("%1", UIText.DE("Individuelle Konten der Kategorie"))
                        .param("%2", UIText.textGlobal("'%1'")
                                .param("%1", name)
                                .build())
                        .build());
                // The accounts table is bound to the focused element's own list, so account edits
                // change that container directly.
                accountListModel.setAccountList((IndividualAccountsConsolidationProcessStatusConfigElementContainer) focusedRow);
            }
        } else if (focusedRowIndex == -1) {
            // With no focused row, the accounts area is hidden.
            accountsEditor.setVisible(false);
            accountsHeadline.setVisible(false);
        }
    }

    private void buildLayout() {
        // The upper table fills the width of listPanel.
        final HorizontalFormFlowLayout horizFF = HorizontalFormFlowLayout.createEmbeddedDefault(listPanel);
        horizFF.addFillableColumn(configEditor);
        horizFF.setCrunchableColumn(configEditor, 100);

        final VerticalFormFlowLayout accountsFFs = VerticalFormFlowLayout.createEmbeddedDefault(individualAccountsPanel);
        accountsFFs.addRow(accountsHeadline);
        accountsFFs.addCrunchableAndFillableRow(accountsEditor, 100);

        final VerticalFormFlowLayout layout = VerticalFormFlowLayout.createDefault(this);
        layout.addRow(infoLabel);
        // The list panel gets crunch weight 85, while the accounts panel below keeps its natural
        // row height.
        layout.addCrunchableRow(listPanel, 85);
        layout.addRow(individualAccountsPanel);
    }

    /**
     * Single-column table of accounts, labelled as accounts. It starts with an empty list, which
     * setAccountList later replaces with a container's list.
     */
    private final class AccountListModel extends SimpleListEditorModel<IdentifiableView> {
        private AccountListModel(LNCellFormat format) {
            super(new ArrayList<>(), UIText.DE("Konto"), format, new LNTableCellType("consolidatableCircleAccount"));
        }

        @Override
        protected void fireModelChanged() {
            // The section model is told first, so an edit to the accounts counts as a change of
            // the whole config before the table repaints.
            sectionModel.firePropertyChange(propertyKey);
            super.fireModelChanged();
        }

        private void setAccountList(IndividualAccountsConsolidationProcessStatusConfigElementContainer container) {
            final List<IdentifiableView> newList = container.getAccountList();
            // Reference comparison: when the same list instance is already shown, the table is not
            // reset.
            if (newList != getList()) {
                setList(newList);
            }
        }
    }

    /**
     * Three-column model over the live element list. Column 0 holds the type, column 1 the
     * position or the name, and column 2 the check kind.
     */
    private final class ConfigElementModel extends AbstractListEditorModel<ConsolidationProcessStatusConfigElementContainer> {
        private final static int NUM_OF_COLUMNS = 3;
        /**
         * Each column gets its own cloned format, because configureCellEditors attaches a
         * different editor to each.
         */
        private final LNCellFormat checkTypeFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
        private final LNCellFormat positionFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
        private final LNCellFormat nameFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
        private final LNCellFormat emptyCheckFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();

        private ConfigElementModel() {
            // configureCellEditors needs the outer panel's sectionModel and detailContext, which
            // is why the model is built only in init.
            super(0, NUM_OF_COLUMNS, typeCellType);

            configureCellEditors();
        }

        /**
         * Returns false when any element equals the given value; an empty list always allows the
         * insert.
         */
        public boolean isMasterColumnValueInsertable(Object value) {
            for (ConsolidationProcessStatusConfigElementContainer container : this.getList()) {
                if (container.equals(value)) {
                    return false;
                }
            }

            return true;
        }

        /**
         * Inserts a default container of the chosen type at the given index, using List.add
         * semantics, so the index may range from 0 to the size. A value that is neither type enum
         * throws.
         */
        public void insertRow(int position, Object configElementType) {
            if (configElementType == ConfigElementType.TYPE_INDIVIDUAL_ACCOUNTS) {
                this.getList().add(position, IndividualAccountsConsolidationProcessStatusConfigElementContainer.getDefaultContainer());
            } else if (configElementType == ConfigElementType.TYPE_POSITION) {
                this.getList().add(position, PositionConsolidationProcessStatusConfigElementContainer.getDefaultContainer());
            } else {
                throw new IllegalArgumentException("Wrong configElementType: " + configElementType.toString());
            }

            this.fireModelChanged();
        }

        /**
         * Converts an element into cell values. A position element with check type 2 yields
         * TYPE_POSITION, then its position, then CHECK_BEN_EQUALS_PARENT.
         */
        public Object getValue(int row, int column) {
            ConsolidationProcessStatusConfigElementContainer container = this.getList().get(row);
            switch(column) {
            case 0:
                if (container instanceof IndividualAccountsConsolidationProcessStatusConfigElementContainer) {
                    return ConfigElementType.TYPE_INDIVIDUAL_ACCOUNTS;
                }

                if (container instanceof PositionConsolidationProcessStatusConfigElementContainer) {
                    return ConfigElementType.TYPE_POSITION;
                }

                throw new IllegalArgumentException("Unknown configElementType: " + container);
            case 1:
                if (container instanceof IndividualAccountsConsolidationProcessStatusConfigElementContainer) {
                    return container.getName();
                } else if (container instanceof PositionConsolidationProcessStatusConfigElementContainer) {
                    return ((PositionConsolidationProcessStatusConfigElementContainer)container).getPosition();
                } else {
                    throw new IllegalArgumentException("Unknown configElementType: " + container);
                }
            case 2:
                // Only check types 1 and 2 are mapped; a stored 0 or any other byte throws.
                if (container.getCheckType() == 1) {
                    return ConfigElementType.CHECK_ZERO_IN_BEN;
                } else if (container.getCheckType() == 2) {
                    return ConfigElementType.CHECK_BEN_EQUALS_PARENT;
                } else {
                    throw new IllegalArgumentException("Unknow checkType found: " + container.getCheckType());
                }
            default:
                throw new IllegalStateException("snh");
            }
        }

        public void setValue(int row, int column, Object value) {
            // The list comes from getList, so every change below writes straight into the section
            // model's container.
            ConsolidationProcessStatusConfigElementContainer container = this.getList().get(row);
            switch(column) {
            case 0:
                // only a switch to the other element type replaces the container
                if (container instanceof IndividualAccountsConsolidationProcessStatusConfigElementContainer && value == ConfigElementType.TYPE_POSITION || container instanceof PositionConsolidationProcessStatusConfigElementContainer && value == ConfigElementType.TYPE_INDIVIDUAL_ACCOUNTS) {
                    // Switching replaces the row with a default container, so the old element's
                    // name, position, check type and accounts leave the list.
                    ConsolidationProcessStatusConfigElementContainer newContainer;
                    if (value == ConfigElementType.TYPE_INDIVIDUAL_ACCOUNTS) {
                        newContainer = IndividualAccountsConsolidationProcessStatusConfigElementContainer.getDefaultContainer();
                    } else {
                        newContainer = PositionConsolidationProcessStatusConfigElementContainer.getDefaultContainer();
                    }

                    this.getList().set(row, newContainer);
                    this.fireModelChanged();
                } else if (!(container instanceof IndividualAccountsConsolidationProcessStatusConfigElementContainer && value == ConfigElementType.TYPE_INDIVIDUAL_ACCOUNTS || container instanceof PositionConsolidationProcessStatusConfigElementContainer && value == ConfigElementType.TYPE_POSITION)) {
                    throw new IllegalArgumentException("snh: config-element-value \'" + value.toString() + "\' doesn´t match container-class \'" + container.getClass().getSimpleName() + "\'!");
                }
                break;
            case 1:
                if (container instanceof IndividualAccountsConsolidationProcessStatusConfigElementContainer) {
                    // The current name is formatted to a string and compared with the typed text,
                    // and it is replaced only when they differ. A null value always becomes
                    // Name.NIL.
                    if (!container.getName().format(BaseLocaleManager.getDataFormatContext()).stringValue().equals(value)) {
                        container.setName(value == null ? Name.NIL : Name.safeValueOf((String)value));
                    }
                } else {
                    if (!(container instanceof PositionConsolidationProcessStatusConfigElementContainer)) {
                        throw new IllegalArgumentException("Unknown configElement: " + container);
                    }

                    // The position is compared by reference, but the name is always reset from the
                    // position's name data, so it follows the chosen position. Clearing the
                    // position gives Name.NIL.
                    if (((PositionConsolidationProcessStatusConfigElementContainer)container).getPosition() != value) {
                        ((PositionConsolidationProcessStatusConfigElementContainer)container).setPosition((IdentifiableView)value);
                    }
                    container.setName(value == null ? Name.NIL : ((IdentifiableView)value).getNameData());
                }
                // Fires even when nothing changed, which also refreshes the focused row and its
                // headline.
                this.fireModelChanged();
                break;
            case 2:
                // A null selection is stored as check type 1, the same as CHECK_ZERO_IN_BEN.
                if (value == null || value == ConfigElementType.CHECK_ZERO_IN_BEN) {
                    if (container.getCheckType() != 1) {
                        container.setCheckType((byte)1);
                    }
                } else if (value == ConfigElementType.CHECK_BEN_EQUALS_PARENT) {
                    if (container.getCheckType() != 2) {
                        container.setCheckType((byte)2);
                    }
                } else {
                    throw new IllegalArgumentException("Wrong checkType: " + value);
                }
                this.fireModelChanged();
                break;
            default:
                throw new IllegalStateException("snh");
            }
        }

        /**
         * Column 1 depends on the row: position rows get the account picker, and
         * individual-accounts rows get a free-text name field.
         */
        public LNCellFormat getCellFormat(int row, int column) {
            switch(column) {
            case 0:
                return checkTypeFormat;
            case 1:
                ConsolidationProcessStatusConfigElementContainer container =
                        this.getList().get(row);
                if (container instanceof PositionConsolidationProcessStatusConfigElementContainer) {
                    return positionFormat;
                } else if (container instanceof IndividualAccountsConsolidationProcessStatusConfigElementContainer) {
                    return nameFormat;
                } else {
                    throw new IllegalArgumentException("Wrong containerType: " + container);
                }
            case 2:
                return emptyCheckFormat;
            default:
                throw new IllegalArgumentException("snh: invalid column-index!");
            }
        }

        @NotNull
        public Data getColumnLabel(int row, int column) {
            switch(row) {
            case 0:
                return UIText.DE("Typ");
            case 1:
                return UIText.DE("Position / Name der Kategorie");
            case 2:
                return UIText.DE("Überprüfung");
            default:
                throw new IllegalStateException("snh: invalid column-index!");
            }
        }

        /**
         * In the empty insert row the type selector is offered, so a new row starts by choosing
         * its type and insertRow then builds the matching container.
         */
        public LNCellFormat getCellFormatForMasterColumnInEmptyRow() {
            return checkTypeFormat;
        }

        /**
         * Follows getCellFormat column by column: the type and check columns are fixed, and column
         * 1 depends on the row's container class.
         */
        public LNTableCellType getCellType(int row, int column) {
            switch(column) {
            case 0:
                return typeCellType;
            case 1:
                ConsolidationProcessStatusConfigElementContainer container =
                        this.getList().get(row);
                if (container instanceof PositionConsolidationProcessStatusConfigElementContainer) {
                    return positionCellType;
                } else if (container instanceof IndividualAccountsConsolidationProcessStatusConfigElementContainer) {
                    return nameCellType;
                } else {
                    throw new IllegalArgumentException("Wrong containerType: " + container);
                }
            case 2:
                return checkTypeCellType;
            default:
                throw new IllegalArgumentException("snh: invalid column-index!");
            }
        }

        protected List<ConsolidationProcessStatusConfigElementContainer> getList() {
            // The container is looked up on each call rather than cached, so a replaced property
            // value is picked up at once. The property must hold a
            // ConsolidationProcessStatusConfigContainer, and a null value fails here.
            final ConsolidationProcessStatusConfigContainer cpsccc =
                    (ConsolidationProcessStatusConfigContainer) sectionModel.get(propertyKey);
            return cpsccc.getList();
        }

        protected void fireModelChanged() {
            // Order: the section model is notified, then the table repaints, and finally the
            // focused row is refreshed, so the accounts panel follows type and name changes.
            ConsolidationCircleStatusConfigPanel.this.sectionModel.firePropertyChange(ConsolidationCircleStatusConfigPanel.this.propertyKey);
            super.fireModelChanged();
            ConsolidationCircleStatusConfigPanel.this.updateFocusedRow();
        }

        /**
         * Repaint only, with no property event; the listener registered in init uses this.
         */
        private void notifyModelChanged() {
            super.fireModelChanged();
        }

        private void configureCellEditors() {
            // This local combo model is for the type column and is separate from the outer
            // configModel field.
            final DefaultLNComboBoxModel configModel = new DefaultLNComboBoxModel();
            final ListSelectionField configSelectionField = new ListSelectionField();
            final List<ConfigElementType> configElementTypes = new ArrayList<>();
            configElementTypes.add(ConfigElementType.TYPE_POSITION);
            configElementTypes.add(ConfigElementType.TYPE_INDIVIDUAL_ACCOUNTS);
            configModel.setItemList(configElementTypes);
            configSelectionField.setModel(configModel);
            checkTypeFormat.setCellEditor(configSelectionField);

            // The position picker shares the ledger restriction of the account picker but uses a
            // validator for bookable positions that rejects an empty value.
            positionSelectionField.initSelectionField(
                    (ClarkAppFrameViewConfig) detailContext.getAppFrameViewConfig(),
                    AccountSelectionFieldConfig.create(
                            (long[]) sectionModel.get("relatedLedgerOIDs"),
                            false, true),
                    AccountSelectionFieldValidatorFactory.createBookablePositionsValidatorNotNull());
            positionFormat.setCellEditor(positionSelectionField);

            // Category names of individual-accounts rows are entered as free text.
            final StringField nameField = new StringField();
            nameFormat.setCellEditor(nameField);

            final List<ConfigElementType> checkTypes = new ArrayList<>();
            checkTypes.add(ConfigElementType.CHECK_ZERO_IN_BEN);
            checkTypes.add(ConfigElementType.CHECK_BEN_EQUALS_PARENT);
            // The check-kind combo reuses the outer panel's checkTypeModel and
            // checkTypeSelectionField.
            checkTypeModel.setItemList(checkTypes);
            checkTypeSelectionField.setModel(checkTypeModel);
            emptyCheckFormat.setCellEditor(checkTypeSelectionField);
        }
    }

    /**
     * A single enum covers both the type column values (TYPE_*) and the check column values
     * (CHECK_*). getValue and setValue compare them by identity.
     */
    private enum ConfigElementType {
        TYPE_POSITION(UIText.DE("Position")),
        TYPE_INDIVIDUAL_ACCOUNTS(UIText.DE("Individuelle Konten")),
        CHECK_ZERO_IN_BEN(UIText.DE("Nullsaldo im Konzern")),
        CHECK_BEN_EQUALS_PARENT(UIText.DE("Saldo Konzern = Mutter"));

        private final UIText label;

        private ConfigElementType(@NotNull UIText label) {
            this.label = label;
        }

        @Override
        public String toString() {
            // Renders the UI label through the display format context, so the enum shows its label
            // text.
            return DisplayDataFormatContextManager.toDisplayString(label);
        }
    }
}
