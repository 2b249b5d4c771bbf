/*
 * Turns a list of VotingOptionContainer rows into a table model whose columns depend on the voting
 * state. Each table call picks the ColumnDefinition at the requested column index and hands it the
 * container at the requested row, taken from the base class's getList. The columns are fixed in
 * the constructor: name and description are always present, followed by a vote count in RESULT
 * state or a voted checkbox in VOTE state. In VOTE state the VotedColumn remembers which option
 * names were ticked, and propertyChange copies those ticks back onto the containers before passing
 * the event to the base class.
 */
package com.calnolio.adam.client.sections.voting;

import com.calnolio.adam.shared.VotingOptionContainer;
import com.calnolio.lisa.widgets.field.StringField;
import com.calnolio.lisa.widgets.listeditor.AbstractPanelModelListEditorModel;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

/**
 * List editor model for voting options.
 */
public class VotingOptionListEditorModel extends AbstractPanelModelListEditorModel<VotingOptionContainer> {

    /** The column definitions.  */
    private final List<ColumnDefinition> columns = new ArrayList<ColumnDefinition>();

    /**
     * Shared with the VotedColumn, which asks it whether votes remain.
     */
    private final VotingDPSectionModel sectionModel;

    /**
     * Set only in VOTE state; while it is null, propertyChange skips re-applying votes.
     */
    private VotedColumn votedColumn;

    /**
     * Constructor.
     * @param sectionModel the section model
     * @param state the voting state - e.g. config, vote, result
     */
    public VotingOptionListEditorModel(final VotingDPSectionModel sectionModel, final VotingPanel.VotingState state) {
        super(sectionModel, 0, "VotingOption");
        this.sectionModel = sectionModel;
        // Must run after sectionModel is assigned, because VOTE state hands that field to the new
        // VotedColumn.
        initColumns(state);
    }

    /**
     * Only turns flags on: an option whose name is in the voted set but whose container reads
     * unvoted is marked voted, and no container is ever unvoted here. The re-apply finishes before
     * the base handler runs.
     */
    @Override
    public void propertyChange(final PropertyChangeEvent pEvt) {
        // re-apply the votes recorded in the voted column
        if (votedColumn != null) {
            for (final VotingOptionContainer voc : getList()) {
                final boolean votedOption = votedColumn.isVotedOption(voc.getVotingOptionName());

                if (votedOption && !voc.isVoted()) {
                    voc.setVoted(true);
                }
            }
        }

        super.propertyChange(pEvt);
    }

    /**
     * The new row takes the item as its option name, with a null description and a count of 0.
     * pItem must be a String, or the cast throws ClassCastException.
     */
    @Override
    public void insertRow(final int pRow, final Object pItem) {
        getList().add(pRow, new VotingOptionContainer((String) pItem, null, 0));
        fireModelChanged();
    }

    /**
     * The row index picks the container and the column index picks the definition; for example,
     * column 2 returns the count in RESULT state and the voted flag in VOTE state.
     */
    @Override
    public Object getValue(final int pRow, final int pColumn) {
        final VotingOptionContainer voc = (VotingOptionContainer) getList().get(pRow);
        return columns.get(pColumn).getValue(voc);
    }

    @Override
    public void setValue(final int pRow, final int pColumn, final Object pValue) {
        final VotingOptionContainer voc = (VotingOptionContainer) getList().get(pRow);

        // Listeners are notified only when the column reports a change, so VoteCountColumn, which
        // always returns false, never triggers a fire.
        if (columns.get(pColumn).setValue(voc, pValue)) {
            fireModelChanged();
        }
    }

    @Override
    public LNCellFormat getCellFormat(final int pRow, final int pColumn) {
        final VotingOptionContainer voc = (VotingOptionContainer) getList().get(pRow);
        return columns.get(pColumn).getCellFormat(voc);
    }

    @Override
    public LNCellFormat getCellFormatForMasterColumnInEmptyRow() {
        // There is no row here, so null is passed; the name and description columns return their
        // fixed format whatever the argument.
        return columns.get(getMasterColumnIndex()).getCellFormat(null);
    }

    @Override
    public @NotNull Data getColumnLabel(final int pColumn, final int pBorderId) {
        return columns.get(pColumn).getColumnLabel();
    }

    @Override
    public int getColumnCount() {
        return columns.size();
    }

    @Override
    public LNTableCellType getCellType(final int pRow, final int pColumn) {
        return columns.get(pColumn).getCellType();
    }

    /**
     * Initialize the column definitions.
     * @param state the voting state
     */
    private void initColumns(final VotingPanel.VotingState state) {
        // Insertion order sets the indices: 0 is the name, 1 the description, and 2 the count or
        // the voted flag; CONFIG state ends with two columns.
        columns.add(new OptionNameColumn(state));
        columns.add(new OptionDescriptionColumn(state));
        switch(state){
            case RESULT: columns.add(new VoteCountColumn());
                         break;
            case VOTE: votedColumn = new VotedColumn(sectionModel);
                       columns.add(votedColumn);
                         break;
            case CONFIG: break;
            // Reached only for a state other than the three handled cases.
            default: throw new RuntimeException("the voting state is not valid, and should be checked doubled: " + " " + state.name());
        }

    }

    /**
     * Interface for a column definition.
     *
     */
    private interface ColumnDefinition {
        Object getValue(VotingOptionContainer pVoc);
        /**
         * Returns true when the container reports that its value changed, which drives
         * fireModelChanged.
         */
        boolean setValue(VotingOptionContainer pVoc, Object pValue);
        LNCellFormat getCellFormat(VotingOptionContainer pVoc);
        @NotNull Data getColumnLabel();
        LNTableCellType getCellType();
    }

    /**
     * Column definition: Voting option name column.
     */
    private static class OptionNameColumn implements ColumnDefinition {
        /**
         * A per-instance clone, so setting the editor does not alter the factory's shared format.
         */
        private final LNCellFormat cellFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
        private OptionNameColumn(final VotingPanel.VotingState state){
            // Only CONFIG state gets a StringField editor; every other state clears the editor so
            // the cell cannot be edited.
            if(state == VotingPanel.VotingState.CONFIG){
                cellFormat.setCellEditor(new StringField());
            }else{
                cellFormat.setCellEditor(null);
            }
        }

        @Override
        public Object getValue(final VotingOptionContainer pVoc) {
            return pVoc.getVotingOptionName();
        }

        @Override
        public boolean setValue(final VotingOptionContainer pVoc, final Object pValue) {
            // The result of the container's setter decides whether the model fires a change.
            return pVoc.setVotingOptionName((String) pValue);
        }

        @Override
        public LNCellFormat getCellFormat(final VotingOptionContainer pVoc) {
            return cellFormat;
        }

        @Override
        public LNTableCellType getCellType() {
            return LNTableCellType.STRING_CELL_TYPE;
        }

        @Override
        public Data getColumnLabel() {
            return UIText.DE("Wahlmöglichkeit");
        }
    }

    /**
     * Column definition: Voting option description column.
     */
    private static class OptionDescriptionColumn implements ColumnDefinition {
        private final LNCellFormat cellFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
        private OptionDescriptionColumn(final VotingPanel.VotingState state){
            // Same rule as the name column: the description is editable only in CONFIG state.
            if(state == VotingPanel.VotingState.CONFIG){
                cellFormat.setCellEditor(new StringField());
            }else{
                cellFormat.setCellEditor(null);
            }
        }

        @Override
        public Object getValue(final VotingOptionContainer pVoc) {
            return pVoc.getVotingOptionDescription();
        }

        @Override
        public boolean setValue(final VotingOptionContainer pVoc, final Object pValue) {
            return pVoc.setVotingOptionDescription((String) pValue);
        }

        @Override
        public LNCellFormat getCellFormat(final VotingOptionContainer pVoc) {
            return cellFormat;
        }

        @Override
        public LNTableCellType getCellType() {
            return LNTableCellType.STRING_CELL_TYPE;
        }

        @Override
        public Data getColumnLabel() {
            return UIText.DE("Bemerkung");
        }
    }

    /**
     * Column definition: Counted votes for a voting option.
     */
    private static class VoteCountColumn implements ColumnDefinition {
        @Override
        public Object getValue(final VotingOptionContainer pVoc) {
            // Read-only: setValue below ignores the value and reports no change.
            return pVoc.getVotingOptionCount();
        }

        @Override
        public boolean setValue(final VotingOptionContainer pVoc, final Object pValue) {
            return false;
        }

        @Override
        public LNCellFormat getCellFormat(final VotingOptionContainer pVoc) {
            return null;
        }

        @Override
        public LNTableCellType getCellType() {
            return LNTableCellType.INTEGER_CELL_TYPE;
        }

        @Override
        public Data getColumnLabel() {
            return UIText.DE("Stimmen");
        }
    }

    /**
     * Column definition: Voted for this voting option.
     */
    private static class VotedColumn implements ColumnDefinition {
        /**
         * Static, so one read-only checkbox format is shared by every VotedColumn; the static
         * block clears its editor once.
         */
        private static final LNCellFormat readOnlyFormat = LNCellFormatFactory.FORMAT_CHECKBOX_CENTER.cloneFormat();

        /** The set of voting option names voted for. */
        private final Set<String> votedOptionNames = new HashSet<String>();

        private final VotingDPSectionModel sectionModel;

        static {
            readOnlyFormat.setCellEditor(null);
        }


        public VotedColumn(final VotingDPSectionModel sectionModel) {
            this.sectionModel = sectionModel;
        }

        @Override
        public Object getValue(final VotingOptionContainer pVoc) {
            return pVoc.isVoted();
        }

        @Override
        public boolean setValue(final VotingOptionContainer pVoc, Object pValue) {
            // A null value counts as unticked.
            if (pValue == null) {
                pValue = Boolean.FALSE;
            }

            final boolean boolValue = (Boolean) pValue;

            // The name set is updated before the container; duplicate option names share one
            // entry, so unticking one of them removes the name for all.
            if (boolValue) {
                votedOptionNames.add(pVoc.getVotingOptionName());
            } else {
                votedOptionNames.remove(pVoc.getVotingOptionName());
            }

            return pVoc.setVoted(boolValue);
        }

        @Override
        public LNCellFormat getCellFormat(final VotingOptionContainer pVoc) {
            // Example: with no votes remaining, an unticked option gets the read-only format,
            // while a ticked one stays editable so it can be unticked to free a vote.
            if (!sectionModel.hasRemainingVotes() && !pVoc.isVoted()) {
                return readOnlyFormat;
            }
            // Returns the factory's own format, not a clone.
            return LNCellFormatFactory.FORMAT_CHECKBOX_CENTER;
        }

        @Override
        public LNTableCellType getCellType() {
            return LNTableCellType.BOOLEAN_CELL_TYPE;
        }

        @Override
        public Data getColumnLabel() {
            return Text.NIL;
        }

        /**
         * Called by propertyChange to decide which containers to re-mark as voted.
         */
        boolean isVotedOption(final String pString) {
            return votedOptionNames.contains(pString);
        }
    }

}
