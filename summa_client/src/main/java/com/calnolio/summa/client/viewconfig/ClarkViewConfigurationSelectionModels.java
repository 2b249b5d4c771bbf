/*
 * Binds selection widgets to properties of a shared ClarkAppFrameViewConfig. Each nested model
 * reads and writes one property chosen by a byte type code or an enum constant, such as the main
 * or compare grid, journal or currency. After activate, each model listens on the config's
 * property change facade for that property's name and passes changes on to its own listeners;
 * deactivate removes that listener, so the two calls must be paired.
 * PeriodRangeChooserSelectionModel also works out the allowed month ranges from the selected time
 * levels and access permissions, and recomputes them when two data models change.
 */
package com.calnolio.summa.client.viewconfig;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.beans.AbstractPropertyChangeModel;
import com.calnolio.lisa.selection.AbstractSelectionModel;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.PeriodFactory;
import com.calnolio.lisa.time.Periodicity;
import com.calnolio.lisa.widgets.combobox.TreeSelectionFieldTreePath;
import com.calnolio.lisa.widgets.periodrangechooser.DefaultRange;
import com.calnolio.lisa.widgets.periodrangechooser.PeriodRangeChooserModel;
import com.calnolio.lisa.widgets.periodrangechooser.PeriodRangeChooserModelState;
import com.calnolio.lisa.widgets.periodrangechooser.Range;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.shared.datamodel.DataModelEvent;
import com.calnolio.sarah.shared.datamodel.DataModelListener;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.communication.datamodel.FinancialViewConfigDMG;
import com.calnolio.summa.shared.container.financialviewconfig.FinancialViewConfig;
import com.calnolio.summa.shared.container.financialviewconfig.FinancialViewConfigNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.DisplayCurrencyTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Set;

import javax.swing.tree.TreePath;

import ln.base_data.i18n.UIName;
import ln.base_data.text.NameData;
import ln.base_util.IteratorUtil;

/**
 * Container class for all selection models that modify aspects of a
 * ClarkAppFrameViewConfig.
 */
public class ClarkViewConfigurationSelectionModels {

    /**
     * Maps a tree path selection widget onto one of four consolidation path properties, chosen by
     * the byte type. The config stores TreeDataNode arrays, while the widget sees
     * TreeSelectionFieldTreePath objects. getSelection, setSelection and propertyChange convert
     * between the two forms.
     */
    public static class ConsolidatableSelectionModel extends AbstractSelectionModel implements PropertyChangeListener {

        /**
         * Only these four codes are accepted. The constructor derives from them the property name
         * that activate listens for.
         */
        public static final byte TYPE_CONSOLIDATABLE = 1;
        public static final byte TYPE_COMPARE_CONSOLIDATABLE = 2;
        public static final byte TYPE_JOURNAL_CONSOLIDATABLE = 3;
        public static final byte TYPE_ACCOUNTOVERVIEW_CONSOLIDATABLE = 4;

        private ClarkAppFrameViewConfig viewConfig;
        private byte type;
        /**
         * This must equal the name the config fires its change events under, compared exactly.
         * Otherwise activate registers for events that never arrive.
         */
        private final String propertyName;

        public ConsolidatableSelectionModel(byte type, ClarkAppFrameViewConfig viewConfig) {
            this.type = type;
            this.viewConfig = viewConfig;

            // Unknown codes fail here, so the default branches of the later switches only ever see
            // TYPE_ACCOUNTOVERVIEW_CONSOLIDATABLE.
            switch (type) {
                case TYPE_CONSOLIDATABLE:
                    propertyName = "consolidatable";
                    break;
                case TYPE_COMPARE_CONSOLIDATABLE:
                    propertyName = "compareConsolidatable";
                    break;
                case TYPE_JOURNAL_CONSOLIDATABLE:
                    propertyName = "journalConsolidatable";
                    break;
                case TYPE_ACCOUNTOVERVIEW_CONSOLIDATABLE:
                    propertyName = "accountOverviewConsolidatable";
                    break;
                default:
                    throw new IllegalArgumentException("" + type);
            }
        }

        @Override
        public void activate() {
            // Registers for this single property only. Removal in deactivate goes by the same name
            // and listener instance, so the same object must be deactivated.
            viewConfig.getPropertyChangeFacade().addPropertyChangeListener(propertyName, this);
        }

        @Override
        public void deactivate() {
            viewConfig.getPropertyChangeFacade().removePropertyChangeListener(propertyName, this);

        }

        @Override
        public Object getSelection() {
            // A null path in the config comes back as TreeSelectionFieldTreePath.EMPTY, never as
            // null.
            switch (type) {
                case TYPE_CONSOLIDATABLE:
                    return toSelectionPath(viewConfig.getConsolidatablePath1());
                case TYPE_COMPARE_CONSOLIDATABLE:
                    return toSelectionPath(viewConfig.getConsolidatablePath2());
                case TYPE_JOURNAL_CONSOLIDATABLE:
                	return toSelectionPath(viewConfig.getJournalConsolidatablePath());
                // Reached only for TYPE_ACCOUNTOVERVIEW_CONSOLIDATABLE, because the constructor
                // rejected every other code.
                default:
                	return toSelectionPath(viewConfig.getAccountOverviewConsolidatablePath());
            }

        }

        @Override
        public void setSelection(Object selectedItem) {
            // The caller must pass a TreeSelectionFieldTreePath; any other object throws
            // ClassCastException here.
            TreeSelectionFieldTreePath p = (TreeSelectionFieldTreePath) selectedItem;
            TreeDataNode[] path;
            // An empty selection is never stored as empty. It becomes a one-element path holding a
            // data model root, so a later getSelection returns that root path rather than EMPTY.
            if (p.isEmpty() && type == TYPE_JOURNAL_CONSOLIDATABLE) {
                // for journal we don't want consolidation <<no selection>> like for period chooser
                path = new TreeDataNode[] { DimensionAccess.getInstance().getAccountingAreaDataModel()
                        .getRoot() };
            } else if (p.isEmpty()) {
                // Every type except journal falls back to the root of the filtered organisation
                // element model.
                path = new TreeDataNode[] { DimensionAccess.getInstance().getFilteredOrganisationElementDataModel()
                .getRoot() };
            }else {
                // Copies the Swing TreePath elements into a typed array in the same order. Every
                // element must be a TreeDataNode or the cast throws. Example: a path root, group,
                // company becomes a three-element array root, group, company.
                Object[] nodes = p.getTreePath().getPath();
                path = new TreeDataNode[nodes.length];
                for (int i = 0; i < path.length; i++) {
                    path[i] = (TreeDataNode) nodes[i];
                }
            }
            switch (type) {
                case TYPE_CONSOLIDATABLE:
                    viewConfig.setConsolidatablePath1(path);
                    break;
                case TYPE_COMPARE_CONSOLIDATABLE:
                    viewConfig.setConsolidatablePath2(path);
                    break;
                case TYPE_JOURNAL_CONSOLIDATABLE:
                	viewConfig.setJournalConsolidatablePath(path);
                	break;
                default:
                	viewConfig.setAccountOverviewConsolidatablePath(path);
                	break;
            }
        }

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // Both values are cast to TreeDataNode arrays and converted as in getSelection, so a
            // null old or new path reaches listeners as EMPTY. The event source here is this model
            // itself.
            fireSelectionModelEvent(this, toSelectionPath((TreeDataNode[]) evt.getOldValue()),
                    toSelectionPath((TreeDataNode[]) evt.getNewValue()));
        }

        /**
         * Null-to-EMPTY rule shared by getSelection and propertyChange, so both report the same
         * form for an unset path.
         */
        private TreeSelectionFieldTreePath toSelectionPath(TreeDataNode[] path) {
            if (path == null) {
                return TreeSelectionFieldTreePath.EMPTY;
            }
            // The whole array becomes one TreePath; the leading 0 is handed to
            // TreeSelectionFieldTreePath as it stands.
            return new TreeSelectionFieldTreePath(0, new TreePath(path));
        }
    }

    /**
     * Exposes the main or compare valuation level as an IdentifiableView selection. Values pass
     * between widget and config without conversion.
     */
    public static class ValuationLevelSelectionModel extends AbstractSelectionModel implements PropertyChangeListener {

        public static final byte TYPE_FINANCIAL_VALUATION_LEVEL = 1;
        public static final byte TYPE_FINANCIAL_VALUATION_LEVEL_COMPARE = 2;

        private ClarkAppFrameViewConfig viewConfig;
        private byte type;
        private final String propertyName;

        public ValuationLevelSelectionModel(ClarkAppFrameViewConfig viewConfig, byte type) {
            this.viewConfig = viewConfig;
            this.type = type;

            // Unknown codes are rejected here, which makes the throwing default branches of
            // getSelection and setSelection unreachable for instances built through this
            // constructor.
            switch (this.type) {
                case TYPE_FINANCIAL_VALUATION_LEVEL:
                    propertyName = "valuationLevel";
                    break;
                case TYPE_FINANCIAL_VALUATION_LEVEL_COMPARE:
                    propertyName = "compareValuationLevel";
                    break;
                default:
                    throw new IllegalArgumentException("" + type);
            }
        }

        @Override
        public void activate() {
            viewConfig.getPropertyChangeFacade().addPropertyChangeListener(propertyName, this);
        }

        @Override
        public void deactivate() {
            viewConfig.getPropertyChangeFacade().removePropertyChangeListener(propertyName, this);
        }

        @Override
        public Object getSelection() {
            switch (type) {
                case TYPE_FINANCIAL_VALUATION_LEVEL:
                    return viewConfig.getValuationLevel1();
                case TYPE_FINANCIAL_VALUATION_LEVEL_COMPARE:
                    return viewConfig.getValuationLevel2();
                default:
                    throw new IllegalArgumentException("" + type);
            }
        }

        @Override
        public void setSelection(Object selectedItem) {
            switch (type) {
                case TYPE_FINANCIAL_VALUATION_LEVEL:
                    // The selection must be an IdentifiableView, or null, for the cast to pass.
                    viewConfig.setValuationLevel1((IdentifiableView) selectedItem);
                    break;
                case TYPE_FINANCIAL_VALUATION_LEVEL_COMPARE:
                    viewConfig.setValuationLevel2((IdentifiableView) selectedItem);
                    break;
                default:
                    throw new IllegalArgumentException("" + type);
            }
        }

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // Old and new values are forwarded as received, and the view config, not this model,
            // is given as the event source.
            fireSelectionModelEvent(viewConfig, evt.getOldValue(), evt.getNewValue());
        }

    }

    /**
     * Same binding pattern as the byte-coded models, but each enum constant carries its own
     * property name and accessor pair. This removes the switches and leaves no invalid type value
     * to reject.
     */
    public static class LegalEntityPartnerSelectionModel extends AbstractSelectionModel implements PropertyChangeListener {

        /**
         * Each constant implements the abstract getter and setter for its own pair of config
         * properties. Adding a constant requires both methods and a property name matching what
         * the config fires.
         */
        public enum FinancialType {
            LEGALENTITYPARTNER("legalEntityPartner1") {
                @Override
                IdentifiableView getLegalEntityPartner(ClarkAppFrameViewConfig viewConfig) {
                    return viewConfig.getLegalEntityPartner1();
                }

                @Override
                void setLegalEntityPartner(IdentifiableView partner, ClarkAppFrameViewConfig viewConfig) {
                    viewConfig.setLegalEntityPartner1(partner);
                }
            },

            LEGALENTITYPARTNER_COMPARE("legalEntityPartner2") {
                @Override
                IdentifiableView getLegalEntityPartner(ClarkAppFrameViewConfig viewConfig) {
                    return viewConfig.getLegalEntityPartner2();
                }

                @Override
                void setLegalEntityPartner(IdentifiableView partner, ClarkAppFrameViewConfig viewConfig) {
                    viewConfig.setLegalEntityPartner2(partner);
                }
            };

            FinancialType(String propertyName) {
                this.propertyName = propertyName;
            }

            String getPropertyName() {
                return propertyName;
            }

            abstract IdentifiableView getLegalEntityPartner(ClarkAppFrameViewConfig viewConfig);

            abstract void setLegalEntityPartner(IdentifiableView partner, ClarkAppFrameViewConfig viewConfig);

            /**
             * Fixed per constant; activate and deactivate register and remove under this name.
             */
            private final String propertyName;
        }

        private final FinancialType financialType;
        private final ClarkAppFrameViewConfig viewConfig;

        /**
         * financialType must not be null, since activate, deactivate, getSelection and
         * setSelection all call methods on it.
         */
        public LegalEntityPartnerSelectionModel(ClarkAppFrameViewConfig viewConfig, FinancialType financialType) {
            this.viewConfig = viewConfig;
            this.financialType = financialType;
        }

        @Override
        public void activate() {
            viewConfig.getPropertyChangeFacade().addPropertyChangeListener(financialType.getPropertyName(), this);
        }

        @Override
        public void deactivate() {
            viewConfig.getPropertyChangeFacade().removePropertyChangeListener(financialType.getPropertyName(), this);
        }

        @Override
        public Object getSelection() {
            return financialType.getLegalEntityPartner(viewConfig);
        }

        @Override
        public void setSelection(Object selection) {
            // The selection must be an IdentifiableView or null; anything else throws
            // ClassCastException.
            financialType.setLegalEntityPartner((IdentifiableView) selection, viewConfig);
        }

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            fireSelectionModelEvent(viewConfig, evt.getOldValue(), evt.getNewValue());
        }
    }

    /**
     * Binds one of two display currency properties using the enum strategy pattern. The getter
     * side returns a plain TreeDataNode, while the setter side narrows to
     * DisplayCurrencyTreeDataNode. The widget must therefore hand over nodes of that narrower
     * type, or null.
     */
    public static class DisplayCurrencySelectionModel extends AbstractSelectionModel implements PropertyChangeListener {

        public enum Type {
            FINANCIAL_DISPLAY_CURRENCY1("displayCurrency1") {
                @Override
                TreeDataNode getDisplayCurrency(ClarkAppFrameViewConfig viewConfig) {
                    return viewConfig.getDisplayCurrency1();
                }
                
                @Override
                void setDisplayCurrency(Object displayCurrency, ClarkAppFrameViewConfig viewConfig) {
                    // Any other node type throws ClassCastException here before the config is
                    // touched.
                    viewConfig.setDisplayCurrency1((DisplayCurrencyTreeDataNode)displayCurrency);
                }
            },
            
            FINANCIAL_DISPLAY_CURRENCY2("displayCurrency2") {
                @Override
                TreeDataNode getDisplayCurrency(ClarkAppFrameViewConfig viewConfig) {
                    return viewConfig.getDisplayCurrency2();
                }
                @Override
                void setDisplayCurrency(Object displayCurrency, ClarkAppFrameViewConfig viewConfig) {
                    viewConfig.setDisplayCurrency2((DisplayCurrencyTreeDataNode)displayCurrency);
                }
            };
            
            /**
             * Private, but readable by the enclosing model because both sit inside the same
             * top-level class. activate and deactivate read it directly.
             */
            private String propertyName;
            Type(String propertyName) {
                this.propertyName = propertyName;
            }

            abstract TreeDataNode getDisplayCurrency(ClarkAppFrameViewConfig viewConfig);
            abstract void setDisplayCurrency(Object displayCurrency, ClarkAppFrameViewConfig viewConfig);
        }

        private ClarkAppFrameViewConfig viewConfig; 
        private Type type;
        
        public DisplayCurrencySelectionModel(ClarkAppFrameViewConfig viewConfig, Type type) {
            this.viewConfig = viewConfig;
            this.type = type;
        } 
        
        @Override
        public void activate() {
            // Listens under the constant's property name, so only changes to the chosen currency
            // slot are passed on.
            viewConfig.getPropertyChangeFacade().addPropertyChangeListener(type.propertyName, this);
        }

        @Override
        public void deactivate() {
            viewConfig.getPropertyChangeFacade().removePropertyChangeListener(type.propertyName, this);
        }

        @Override
        public Object getSelection() {
            return type.getDisplayCurrency(viewConfig);
        }

        @Override
        public void setSelection(Object o) {
            type.setDisplayCurrency(o, viewConfig);
        }
        
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            fireSelectionModelEvent(viewConfig, evt.getOldValue(), evt.getNewValue());
        } 
    }    
    /**
     * Mirrors DisplayCurrencySelectionModel for the two transaction currency properties. The
     * setter narrows selections to TransactionCurrencyTreeDataNode.
     */
    public static class TransactionCurrencySelectionModel extends AbstractSelectionModel implements PropertyChangeListener {

        public enum Type {
            FINANCIAL_TRANSACTION_CURRENCY1("transactionCurrency1") {
                @Override
                TreeDataNode getTransactionCurrency(ClarkAppFrameViewConfig viewConfig) {
                    return viewConfig.getTransactionCurrency1();
                }
                
                @Override
                void setTransactionCurrency(Object transactionCurrency, ClarkAppFrameViewConfig viewConfig) {
                    // A node of any other type throws ClassCastException; null passes the cast.
                    viewConfig.setTransactionCurrency1((TransactionCurrencyTreeDataNode) transactionCurrency);
                }
            },
            
            FINANCIAL_TRANSACTION_CURRENCY2("transactionCurrency2") {
                @Override
                TreeDataNode getTransactionCurrency(ClarkAppFrameViewConfig viewConfig) {
                    return viewConfig.getTransactionCurrency2();
                }
                @Override
                void setTransactionCurrency(Object transactionCurrency, ClarkAppFrameViewConfig viewConfig) {
                    viewConfig.setTransactionCurrency2((TransactionCurrencyTreeDataNode) transactionCurrency);
                }
            };
            
            /**
             * Read directly by activate and deactivate of the enclosing model.
             */
            private String propertyName;
            Type(String propertyName) {
                this.propertyName = propertyName;
            }

            abstract TreeDataNode getTransactionCurrency(ClarkAppFrameViewConfig viewConfig);
            abstract void setTransactionCurrency(Object transactionCurrency, ClarkAppFrameViewConfig viewConfig);
        }

        private ClarkAppFrameViewConfig viewConfig; 
        private Type type;
        
        public TransactionCurrencySelectionModel(ClarkAppFrameViewConfig viewConfig, Type type) {
            this.viewConfig = viewConfig;
            this.type = type;
        } 
        
        @Override
        public void activate() {
            viewConfig.getPropertyChangeFacade().addPropertyChangeListener(type.propertyName, this);
        }

        @Override
        public void deactivate() {
            viewConfig.getPropertyChangeFacade().removePropertyChangeListener(type.propertyName, this);
        }

        @Override
        public Object getSelection() {
            return type.getTransactionCurrency(viewConfig);
        }

        @Override
        public void setSelection(Object o) {
            type.setTransactionCurrency(o, viewConfig);
        }
        
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            fireSelectionModelEvent(viewConfig, evt.getOldValue(), evt.getNewValue());
        } 
    }



/**
 * Binds one of five time level properties, chosen by byte code, as an IdentifiableView selection.
 * The main and compare time levels bound here are also observed by
 * PeriodRangeChooserSelectionModel, which recomputes its ranges when they change.
 */
public static class TimeLevelSelectionModel extends AbstractSelectionModel implements PropertyChangeListener {

        public static final byte TYPE_FINANCIAL_TIME_LEVEL = 1;
        public static final byte TYPE_FINANCIAL_TIME_LEVEL_COMPARE = 2;
        public static final byte TYPE_JOURNAL_TIME_LEVEL = 3;
        public static final byte TYPE_CURRENCY_TIME_LEVEL = 4;
        public static final byte TYPE_CONSOLIDATED_STATEMENT_JOURNAL_TIME_LEVEL = 5;

        private ClarkAppFrameViewConfig viewConfig;
        private byte type;
        private final String propertyName;

        public TimeLevelSelectionModel(ClarkAppFrameViewConfig viewConfig, byte type) {
            this.viewConfig = viewConfig;
            this.type = type;

            // Unknown codes throw here, so the default branches below cannot be reached by a
            // constructed instance.
            switch (this.type) {
                case TYPE_FINANCIAL_TIME_LEVEL:
                    propertyName = "timeLevel";
                    break;
                case TYPE_FINANCIAL_TIME_LEVEL_COMPARE:
                    propertyName = "compareTimeLevel";
                    break;
                case TYPE_JOURNAL_TIME_LEVEL:
                    propertyName = "journalTimeLevel";
                    break;
                case TYPE_CURRENCY_TIME_LEVEL:
                    // Property names are matched exactly, including case, so this string must
                    // equal the name the config fires for the currency time level.
                    propertyName = "currencyTimelevel";
                    break;
                case TYPE_CONSOLIDATED_STATEMENT_JOURNAL_TIME_LEVEL:
                    propertyName = "consolidatedStatementsJournalTimeLevel";
                    break;
                default:
                    throw new IllegalArgumentException("" + type);
            }
        }

        @Override
        public void activate() {
            viewConfig.getPropertyChangeFacade().addPropertyChangeListener(propertyName, this);
        }

        @Override
        public void deactivate() {
            viewConfig.getPropertyChangeFacade().removePropertyChangeListener(propertyName, this);
        }

        @Override
        public Object getSelection() {
            switch (type) {
                case TYPE_FINANCIAL_TIME_LEVEL:
                    return viewConfig.getTimeLevel1();
                case TYPE_FINANCIAL_TIME_LEVEL_COMPARE:
                    return viewConfig.getTimeLevel2();
                case TYPE_JOURNAL_TIME_LEVEL:
                    return viewConfig.getJournalTimeLevel();
                case TYPE_CURRENCY_TIME_LEVEL:
                    return viewConfig.getCurrencyTimeLevel();
                case TYPE_CONSOLIDATED_STATEMENT_JOURNAL_TIME_LEVEL:
                    return viewConfig.getConsolidatedStatementJournalTimeLevel();
                default:
                    throw new IllegalArgumentException("" + type);
            }

        }

        @Override
        public void setSelection(Object selectedItem) {
            switch (type) {
                case TYPE_FINANCIAL_TIME_LEVEL:
                    // Each branch casts to IdentifiableView; a selection of another type throws
                    // ClassCastException.
                    viewConfig.setTimeLevel1((IdentifiableView) selectedItem);
                    break;
                case TYPE_FINANCIAL_TIME_LEVEL_COMPARE:
                    viewConfig.setTimeLevel2((IdentifiableView) selectedItem);
                    break;
                case TYPE_JOURNAL_TIME_LEVEL:
                    viewConfig.setJournalTimeLevel((IdentifiableView) selectedItem);
                    break;
                case TYPE_CURRENCY_TIME_LEVEL:
                    viewConfig.setCurrencyTimeLevel((IdentifiableView) selectedItem);
                    break;
                case TYPE_CONSOLIDATED_STATEMENT_JOURNAL_TIME_LEVEL:
                    viewConfig.setConsolidatedStatementJournalTimeLevel((IdentifiableView) selectedItem);
                    break;
                default:
                    throw new IllegalArgumentException("" + type);
            }
        }

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // The view config is the event source, and old and new values are passed on unchanged.
            fireSelectionModelEvent(viewConfig, evt.getOldValue(), evt.getNewValue());
        }
    }

    /**
     * Backs a period range chooser for one grid. It computes the maximum month range and the named
     * "Ist"/"Plan" ranges from the selected time levels, filtered by access permission. It keeps
     * the grid's selected month range clamped inside that maximum. Config property changes and
     * data model changes lead to one "periodRangeChooserModelStateChanged" event carrying before
     * and after states.
     */
    public static class PeriodRangeChooserSelectionModel extends AbstractPropertyChangeModel implements
            PeriodRangeChooserModel, DataModelListener, PropertyChangeListener {

        private ClarkAppFrameViewConfig viewConfig;
        /**
         * Decides which month range, 1 or 2, this instance reads, writes and observes.
         * refreshTimeLevels handles only FIRST_GRID and SECOND_GRID.
         */
        private FinancialViewConfig.DimensionGridType gridType;

        /**
         * Both stay null until the first refresh that gets past the time level lookup. An early
         * return in refreshTimeLevels keeps whatever values were there before.
         */
        private MonthRange maxMonthRange;
        private Range[] ranges;

        public PeriodRangeChooserSelectionModel(ClarkAppFrameViewConfig viewConfig, FinancialViewConfig.DimensionGridType gridType) {
            this.viewConfig = viewConfig;
            this.gridType = gridType;

            // Computed eagerly so getMaxMonthRange and getRanges have values before activation.
            // This call can already write a clamped month range into the config.
            refreshTimeLevels();
        }

        public void activate() {
            viewConfig.getPropertyChangeFacade().addPropertyChangeListener("periodicity", this);
            viewConfig.getPropertyChangeFacade().addPropertyChangeListener("financialViewConfig",
                    this);
            viewConfig.getPropertyChangeFacade().addPropertyChangeListener("viewType",
                    this);
            // Only this grid's own month range property is observed. Both time level properties
            // are observed by every grid, because both feed the set of time levels.
            if (gridType == FinancialViewConfig.DimensionGridType.SECOND_GRID) {
                viewConfig.getPropertyChangeFacade().addPropertyChangeListener(
                        "compareMonthRange", this);
            } else {
                viewConfig.getPropertyChangeFacade().addPropertyChangeListener("monthRange",
                        this);
            }
            viewConfig.getPropertyChangeFacade().addPropertyChangeListener("timeLevel", this);
            viewConfig.getPropertyChangeFacade().addPropertyChangeListener("compareTimeLevel",
                    this);
            // The time level model and the financial view config data group also trigger a
            // recompute through dataModelChanged, besides the config properties above.
            DataModelAccess.addDataModelListener(DimensionAccess.getInstance().getTimeLevelDataModel(), this);
            DataModelAccess.addDataModelListener(DataModelAccess.get(FinancialViewConfigDMG.class), this);

            // Recomputes on activation because nothing was listening while inactive, so the config
            // or data models may have changed meanwhile.
            refreshTimeLevels();
        }

        /**
         * Must remove exactly what activate added, including the grid-dependent month range name.
         */
        public void deactivate() {
            viewConfig.getPropertyChangeFacade().removePropertyChangeListener("periodicity", this);
            viewConfig.getPropertyChangeFacade().removePropertyChangeListener(
                            "financialViewConfig", this);
            viewConfig.getPropertyChangeFacade().removePropertyChangeListener(
                    "viewType", this);
            if (gridType == FinancialViewConfig.DimensionGridType.SECOND_GRID) {
                viewConfig.getPropertyChangeFacade().removePropertyChangeListener(
                        "compareMonthRange", this);
            } else {
                viewConfig.getPropertyChangeFacade().removePropertyChangeListener(
                        "monthRange", this);
            }
            viewConfig.getPropertyChangeFacade().removePropertyChangeListener("timeLevel", this);
            viewConfig.getPropertyChangeFacade().removePropertyChangeListener(
                    "compareTimeLevel", this);
            DataModelAccess.removeDataModelListener(DimensionAccess.getInstance().getTimeLevelDataModel(), this);
            DataModelAccess.removeDataModelListener(DataModelAccess.get(FinancialViewConfigDMG.class), this);
        }

        @Override
        public void setPeriodRangeChooserState(PeriodRangeChooserModelState state) {
            MonthRange range = state.getSelectedMonthRange();
            Periodicity periodicity = state.getPeriodicity();

            // The state's range and periodicity must be non-null, since equals is called on them.
            // The config is written only when either one differs. The range is set before the
            // periodicity; any event each setter fires reaches propertyChange and becomes its own
            // state change.
            if (!range.equals(getSelectedMonthRange()) || !periodicity.equals(getPeriodicity())) {
                if (gridType == FinancialViewConfig.DimensionGridType.SECOND_GRID) {
                    viewConfig.setMonthRange2(range);
                } else {
                    viewConfig.setMonthRange1(range);
                }

                viewConfig.setPeriodicity(periodicity);
            }
        }

        @Override
        public MonthRange getMaxMonthRange() {
            return maxMonthRange;
        }

        @Override
        public MonthRange getSelectedMonthRange() {
            if (gridType == FinancialViewConfig.DimensionGridType.SECOND_GRID) {
                return viewConfig.getMonthRange2();
            } else {
                return viewConfig.getMonthRange1();
            }
        }

        @Override
        public Periodicity getPeriodicity() {
            return viewConfig.getPeriodicity();
        }

        public Range[] getRanges() {
            return ranges;
        }

        /**
         * Rebuilds ranges and maxMonthRange, then clamps this grid's selected month range into the
         * new maximum. The plan range spans the permitted non-actual time levels. The actual range
         * runs from the actual level's first month up to the month before the plan starts.
         */
        private void refreshTimeLevels() {
            DimensionAccess dimAccess = DimensionAccess.getInstance();

            // Both selected time levels in the config must be non-null, as getObjectID is called
            // on them. The lookups return null for unknown IDs, which leads to the early return
            // below.
            TimeLevelTreeDataNode tln1 = dimAccess.getTimeLevel(viewConfig.getTimeLevel1().getObjectID());
            TimeLevelTreeDataNode tln2 = dimAccess.getTimeLevel(viewConfig.getTimeLevel2().getObjectID());
            TimeLevelTreeDataNode actTimeLevel = DimensionAccess.getInstance().getActualTimeLevel();
            if (tln1 == null || tln2 == null) {
                return;
            }
            FinancialViewConfig fvc = ((FinancialViewConfigNode) viewConfig.getFinancialViewConfig()).getConfig();
            Set<TimeLevelTreeDataNode> timeLevels;
            // When the view type equals 1, the levels come from the whole config; otherwise only
            // this grid's levels are used. The cast assumes the config's financial view config is
            // a FinancialViewConfigNode.
            if (viewConfig.getViewType() == 1) {
                timeLevels = fvc.getAllTimeLevels(tln1, tln2, DimensionAccess.getInstance()::getTimeLevel);
            } else {
                timeLevels = fvc.getTimeLevelsOfGrid(gridType, tln1, tln2, DimensionAccess.getInstance()::getTimeLevel);
            }
            // The actual time level is handled separately below, so it is taken out before the
            // remaining levels shape the plan range.
            timeLevels.remove(actTimeLevel);

            // filter time levels according to access permissions
            IteratorUtil.FilterIterator<TimeLevelTreeDataNode> it = new IteratorUtil.FilterIterator<TimeLevelTreeDataNode>(timeLevels.iterator()) {
                @Override
                public boolean accept(TimeLevelTreeDataNode t) {
                    return com.calnolio.permission.SecurityManager.current().hasPermission(
                            SummaPermissions.createTimeLevelAccessPermission(t.getObjectID(), false));
                }
            };
            // With no permitted level left, a single range labelled "Ist" covers the actual time
            // level's months, and it is also the maximum.
            if (!it.hasNext()) {
                ranges = new Range[] { new DefaultRange(actTimeLevel.getTimeLevelMonthRange(), (NameData) UIName.DE("Ist")) };
                maxMonthRange = actTimeLevel.getTimeLevelMonthRange();
            } else {
                Month firstMonth = null;
                Month lastMonth = null;
                while (it.hasNext()) {
                    TimeLevelTreeDataNode tln = it.next();
                    // Each level is looked up again by object ID before its month range is read.
                    tln = DimensionAccess.getInstance().getTimeLevel(tln.getObjectID());
                    Month first = tln.getTimeLevelMonthRange().getFirstMonth();
                    Month last = tln.getTimeLevelMonthRange().getLastMonth();
                    // Running minimum of first months and maximum of last months. Example: levels
                    // spanning months 5 to 12 and 7 to 15 give a plan range of 5 to 15.
                    if (firstMonth == null || first.before(firstMonth)) {
                        firstMonth = first;
                    }
                    if (lastMonth == null || last.after(lastMonth)) {
                        lastMonth = last;
                    }
                }
                MonthRange planRange = PeriodFactory.createMonthRange(firstMonth, lastMonth);

                firstMonth = actTimeLevel.getTimeLevelMonthRange().getFirstMonth();
                lastMonth = actTimeLevel.getTimeLevelMonthRange().getLastMonth();

                // The actual range is cut to end one month before the plan starts, so the two
                // ranges never overlap. Example: plan from month 5 and actual 1 to 9 gives a
                // potential last month of 4, which is before 9, so actual becomes 1 to 4.
                Month potentialLastMonth = planRange.getFirstMonth().createPeriod(-1);
                if (potentialLastMonth.before(lastMonth)) {
                    lastMonth = potentialLastMonth;
                }

                // If the cut leaves nothing, as with actual 6 to 9 and plan from month 5 where the
                // last month 4 is before 6, only the plan range is offered.
                if (lastMonth.before(firstMonth)) {
                    ranges = new Range[] { new DefaultRange(planRange, (NameData) UIName.DE("Plan")) };
                    maxMonthRange = planRange;
                } else {
                    MonthRange actRange = PeriodFactory.createMonthRange(firstMonth, lastMonth);
                    ranges = new Range[2];
                    ranges[0] = new DefaultRange(actRange, (NameData) UIName.DE("Ist"));
                    ranges[1] = new DefaultRange(planRange, (NameData) UIName.DE("Plan"));
                    // Continuing the example: "Ist" 1 to 4 and "Plan" 5 to 15 give a maximum of 1
                    // to 15.
                    maxMonthRange = actRange.join(planRange);
                }
            }

            // Runs after maxMonthRange is set, which clampToMaxRange needs. Writing the clamped
            // range can fire this grid's month range property, which this model observes while
            // active.
            switch (gridType) {
                case FIRST_GRID: {
                    // otherwise it could be a non-valid period range...
                    MonthRange newRange = clampToMaxRange(viewConfig.getMonthRange1());
                    viewConfig.setMonthRange1(newRange);
                    break;
                }
                case SECOND_GRID: {
                    MonthRange newRange = clampToMaxRange(viewConfig.getMonthRange2());
                    viewConfig.setMonthRange2(newRange);
                    break;
                }
                default:
                    // Any grid type other than the two handled ones throws here after ranges were
                    // already updated.
                    throw new IllegalArgumentException("snh - unexpected gridType " + gridType);
            }
        }

        @Override
        public void dataModelChanged(DataModelEvent event) {
            // The state is captured before refreshing, so the fired event holds the real before
            // and after values.
            PeriodRangeChooserModelState oldState = currentState();
            refreshTimeLevels();
            firePeriodRangeChanged(oldState);
        }

        private void firePeriodRangeChanged(PeriodRangeChooserModelState oldState) {
            firePropertyChange("periodRangeChooserModelStateChanged", oldState,
                    currentState());
        }

        /**
         * Keeps the overlap of range and maximum when there is one, otherwise collapses to the
         * nearest edge month. Example with maximum 1 to 15: range 3 to 20 becomes 3 to 15; a range
         * wholly after, 20 to 22, becomes the single month 15.
         */
        private MonthRange clampToMaxRange(MonthRange range) {
            assert maxMonthRange != null;
            MonthRange inter = range.getInterSection(maxMonthRange);
            if (inter != null) {
                return inter;
            } else if (range.before(maxMonthRange)) {
                // A range lying before the maximum collapses to the maximum's first month as a
                // one-month range.
                return maxMonthRange.getFirstMonth().toMonthRange();
            } else if (range.after(maxMonthRange)) {
                return maxMonthRange.getLastMonth().toMonthRange();
            } else {
                // Reached only when the two ranges neither intersect nor report before or after.
                throw new IllegalStateException("snh - unhandled condition");
            }
        }

        private PeriodRangeChooserModelState currentState() {
            return new PeriodRangeChooserModelState(this.getMaxMonthRange(), this.getSelectedMonthRange(), this.getPeriodicity());
        }

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // Month range and periodicity changes only re-announce the state; time level,
            // financial view config and view type changes fall through to a full recompute.
            if (!(evt.getPropertyName().equals("timeLevel") || evt.getPropertyName().equals(
                    "compareTimeLevel"))
                    && !evt.getPropertyName().equals("financialViewConfig") 
                            && !evt.getPropertyName().equals("viewType")) {
                if (evt.getPropertyName().equals("monthRange")
                        || evt.getPropertyName().equals("compareMonthRange")) {
                    // The old state is rebuilt from the event's old range with the current maximum
                    // and periodicity, so only the selected range differs between old and new.
                    firePeriodRangeChanged(new PeriodRangeChooserModelState(this.getMaxMonthRange(), (MonthRange) evt
                            .getOldValue(), this.getPeriodicity()));
                } else if (evt.getPropertyName().equals("periodicity")) {
                    // The old state uses the event's old periodicity and the current range, so
                    // only the periodicity differs.
                    firePeriodRangeChanged(new PeriodRangeChooserModelState(this.getMaxMonthRange(), this
                            .getSelectedMonthRange(), (Periodicity) evt.getOldValue()));
                }
                // No recompute here, as these properties do not affect which time levels are
                // available.
                return;
            }

            // These properties change the time level set, so the state is captured, recomputed and
            // announced, as in dataModelChanged.
            PeriodRangeChooserModelState oldState = currentState();
            refreshTimeLevels();
            firePeriodRangeChanged(oldState);
        }
    }

    /**
     * Binds the config's financial view config as an IdentifiableView selection.
     * PeriodRangeChooserSelectionModel also listens for this property and recomputes its ranges
     * when it changes.
     */
    public static class FinancialViewConfigSelectionModel extends AbstractSelectionModel implements PropertyChangeListener {

        private ClarkAppFrameViewConfig viewConfig;

        public FinancialViewConfigSelectionModel(ClarkAppFrameViewConfig viewConfig) {
            this.viewConfig = viewConfig;
        }

        @Override
        public void activate() {
            viewConfig.getPropertyChangeFacade()
                    .addPropertyChangeListener("financialViewConfig", this);
        }

        @Override
        public void deactivate() {
            viewConfig.getPropertyChangeFacade().removePropertyChangeListener(
                    "financialViewConfig", this);
        }

        @Override
        public Object getSelection() {
            return viewConfig.getFinancialViewConfig();
        }

        @Override
        public void setSelection(Object selectedItem) {
            // PeriodRangeChooserSelectionModel casts this value to FinancialViewConfigNode when
            // refreshing, so a selection of another IdentifiableView type fails there once its
            // time levels resolve.
            viewConfig.setFinancialViewConfig((IdentifiableView) selectedItem);
        }

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // The view config is the event source, and values are forwarded unchanged, as in the
            // other IdentifiableView models.
            fireSelectionModelEvent(viewConfig, evt.getOldValue(), evt.getNewValue());
        }
    }
}
