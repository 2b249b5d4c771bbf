/*
 * Shows a consolidation circle's members in a list editor whose model reads and writes the member
 * containers kept in the detail panel section's model under one list key. initDPSection must run
 * first: it sets up the unit selection field and creates the list model, and activate checks for
 * that model. Each edit of a quote or a parent flag, and each insertion, changes the data and then
 * fires a property change under that same key. The unit field is activated and deactivated with
 * the tab and is the editor of the empty row's unit cell.
 */
package com.calnolio.summa.client.sections.legalconsolidation.consolidationcircle.dpsections;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.util.PercentageNumber;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.field.PercentageNumberField;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.listeditor.AbstractPanelModelListEditorModel;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.organisationelement.OrganisationElementSelectionField;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.organisationelement.OrganisationElementSelectionFieldConfig;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.ConsolidationCircleMemberContainer;

import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

/**
 * The main tab of a consolidation circle: its members (the consolidation units with their quote)
 * and which of them is the parent unit. Quote and parent unit are edited in the list; exactly one
 * member is the parent unit once one is chosen. Members are removed in the list; an organisation
 * unit chosen in its empty row is added at 100 %.
 */
final class ConsolidationCircleMainTab extends DPSectionTab {

    /**
     * Names the list in the section model and is also the property fired after every change, so
     * reading and notifying use the same key.
     */
    private static final String MEMBER_LIST_KEY = "memberList";
    /**
     * Unit is the master column handed to the base model; the three indices match the column count
     * 3 passed there.
     */
    private static final int UNIT_COLUMN = 0;
    private static final int QUOTE_COLUMN = 1;
    private static final int PARENT_COLUMN = 2;

    private final FormPanel membersPanel = new FormPanel(UIText.DE("Mitglieder des Konsolidierungskreises"), true);
    private final ListEditor memberEditor = new ListEditor();
    private final OrganisationElementSelectionField unitField = new OrganisationElementSelectionField();
    /**
     * Null until initDPSection has run; activate checks for that.
     */
    private MemberListModel memberModel;

    ConsolidationCircleMainTab() {
        super(UIText.DE("Konsolidierungskreis"), true);
    }

    @Override
    protected void initDPSection(DPSection dpSection) {
        // Offers consolidation units plus a null choice; with null allowed, the empty row can be
        // left without a unit.
        unitField.initSelectionField(OrganisationElementSelectionFieldConfig.CONSOLIDATION_UNIT_OR_NULL_FILTERED);
        unitField.setNullAllowed(true);
        memberModel = new MemberListModel(dpSection.getDPSectionModel(), unitField);
        memberEditor.setModel(memberModel);
    }

    @Override
    protected void activate() {
        unitField.activate();
        if (memberModel != null) {
            // Fires a model change so the editor re-reads the member values on each activation.
            memberModel.refresh();
        }
    }

    @Override
    protected void deactivate() {
        unitField.deactivate();
    }

    @Override
    protected void initUI() {
        memberEditor.setAddAndRemoveAvailable(true);
        memberEditor.setPrintAvailable(true);
        membersPanel.add(0, 0, memberEditor, FormPanel.BOTH_FILL);
        membersPanel.addColToFillIfSpaceAvailable(0);
        membersPanel.addRowToFillIfSpaceAvailable(0);
        FormLayout layout = getContentPanelLayout();
        layout.add(0, 0, membersPanel, FormLayout.BOTH_FILL);
        layout.addColumnToFillIfSpaceAvailable(0);
        layout.addRowToFillIfSpaceAvailable(0);
    }

    /** The members: unit (read only), quote (percentage) and parent unit (check box). */
    private static final class MemberListModel extends AbstractPanelModelListEditorModel<ConsolidationCircleMemberContainer> {

        /**
         * Each format is its own clone; the constructor sets cell editors only on the quote and
         * empty row clones.
         */
        private final LNCellFormat unitFormat = LNCellFormatFactory.FORMAT_NONE_TRAVERSABLE_LEFT.cloneFormat();
        private final LNCellFormat quoteFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_RIGHT.cloneFormat();
        private final LNCellFormat parentFormat = LNCellFormatFactory.FORMAT_CHECKBOX_CENTER.cloneFormat();
        private final LNCellFormat emptyRowFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();

        MemberListModel(DPSectionModel model, OrganisationElementSelectionField unitField) {
            // Unit column as master, three columns, no copy and paste, and the member list found
            // under MEMBER_LIST_KEY.
            super(model, UNIT_COLUMN, 3, LNTableCellType.NO_COPY_PASTE_SUPPORTED, MEMBER_LIST_KEY);
            emptyRowFormat.setCellEditor(unitField);
            // Quotes are fractions limited to 0.0 to 1.0 and shown as percentages; a stored 1.0 is
            // the 100 % that insertRow gives a new member.
            quoteFormat.setCellEditor(new PercentageNumberField(new PercentageNumber(1.0, 7, true), 0.0, 1.0));
        }

        void refresh() {
            fireModelChanged();
        }

        private List<ConsolidationCircleMemberContainer> members() {
            return getList();
        }

        @Override
        public Object getValue(int row, int col) {
            ConsolidationCircleMemberContainer member = members().get(row);
            switch (col) {
            case UNIT_COLUMN:
                return member.getConsolidationUnit();
            case QUOTE_COLUMN:
                return new PercentageNumber(member.getQuote(), 7, true);
            default:
                // Every column other than unit and quote reads the parent flag.
                return member.isParentUnit();
            }
        }

        @Override
        public void setValue(int row, int col, Object value) {
            ConsolidationCircleMemberContainer member = members().get(row);
            // A quote that is not a Number, such as null, fails this test and ends in the final
            // branch: nothing changes and no event is fired.
            if (col == QUOTE_COLUMN && value instanceof Number) {
                member.setQuote(((Number) value).doubleValue());
            } else if (col == PARENT_COLUMN) {
                // Takes Boolean.TRUE or any value whose text is "true"; null becomes the text
                // "null" and so false.
                boolean parent = Boolean.TRUE.equals(value) || "true".equals(String.valueOf(value));
                // Clearing every member, the edited one included, before setting it keeps at most
                // one parent: with A as parent, checking B leaves only B set. Unchecking clears
                // only the edited member, so no parent may remain.
                if (parent) {
                    // only one member is the parent unit
                    for (ConsolidationCircleMemberContainer other : members()) {
                        other.setParentUnit(false);
                    }
                }
                member.setParentUnit(parent);
            } else {
                // The unit column is read only here: edits to it are dropped without an event.
                return;
            }
            // Reached only after a quote or parent flag was set.
            getPanelModel().firePropertyChange(MEMBER_LIST_KEY);
        }

        @Override
        public LNCellFormat getCellFormat(int row, int col) {
            // Any column past the quote gets the check box format.
            return col == UNIT_COLUMN ? unitFormat : col == QUOTE_COLUMN ? quoteFormat : parentFormat;
        }

        @Override
        public LNCellFormat getCellFormatForMasterColumnInEmptyRow() {
            return emptyRowFormat;
        }

        @Override
        public Data getColumnLabel(int col, int labelRow) {
            // The label row is not used; each column has a single label.
            return col == UNIT_COLUMN ? UIText.DE("Gesellschaft") : col == QUOTE_COLUMN ? UIText.DE("Quote") : UIText.DE("Konzernmutter");
        }

        /** A chosen organisation unit that is not a member yet. */
        @Override
        public boolean isMasterColumnValueInsertable(Object value) {
            // Null and non-view values fail the instanceof test, and a unit already listed is
            // found through equals on the views, so it can't be added twice.
            return value instanceof IdentifiableView && members().stream().noneMatch(member -> value.equals(member.getConsolidationUnit()));
        }

        @Override
        public void insertRow(int rowPosition, Object value) {
            // Inserted at the requested position with quote 1.0; the cast assumes the view type
            // that isMasterColumnValueInsertable requires.
            members().add(rowPosition, new ConsolidationCircleMemberContainer((IdentifiableView) value, 1.0));
            getPanelModel().firePropertyChange(MEMBER_LIST_KEY);
        }
    }
}
