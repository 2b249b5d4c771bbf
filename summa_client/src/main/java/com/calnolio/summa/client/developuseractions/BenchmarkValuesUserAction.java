/*
 * Development action that times one batch read of account values from the server. The keys for
 * that read come from one of two sources. Built without options, the action asks the user for a
 * .val file and reads the keys from it. Built with options, it generates every combination of the
 * enabled value holders, valuation levels, financial areas and transaction currencies. The read
 * runs inside a please-wait dialog, and the elapsed milliseconds are then shown in an information
 * message.
 */
package com.calnolio.summa.client.developuseractions;

import com.calnolio.base.string.Text;
import com.calnolio.document.attribute.FileExtensionFilter;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.development.DevelopmentServiceUtil;
import com.calnolio.lisa.util.filehandling.LisaFileSupport;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.dialogs.pleasewait.PleaseWaitFactory;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.workspace.WorkspaceElementTreeDataNode;
import com.calnolio.summa.client.fi.fi_currency2.CurrencyClientUtil;
import com.calnolio.summa.client.misc.AccountManager;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.AccountValueKey;
import com.calnolio.summa.shared.AccountValueKeyRecorder;
import com.calnolio.summa.shared.communication.servlet.imdb.ValuesServlet;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;
import com.calnolio.summa.shared.positionelement.PositionTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.ValuationLevelGroupTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.ValuationLevelTreeDataNode;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_log.Logger;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("SpellCheckingInspection")
class BenchmarkValuesUserAction extends ClientUserAction {

    /**
     * Limits the open-file chooser to files with the .val extension.
     */
    private static final FileExtensionFilter valueFileFilter = FileExtensionFilter.of(Text.of("Wertanfrage"), ".val");
    /**
     * Null selects file mode in doExecute; a non-null set means keys are generated from the
     * enabled options.
     */
    private final EnumSet<Options> selectedOptions;


    public BenchmarkValuesUserAction(UIContext uiContext) {
        super(uiContext, ln.base_data.text.Text.valueOf("Wertanfrage laden..."), Symbol.SIGN_DIVISION_16);
        // Leaves the options null, so executing this action always asks for a key file.
        selectedOptions = null;
    }

    public BenchmarkValuesUserAction(UIContext uiContext, Options... options) {
        // The action's label is the options' labels joined with spaces.
        super(uiContext, joinOptionNames(options), Symbol.SIGN_DIVISION_16);
        // Only the options variant restricts access to the development environment.
        setAccessPermitted(DevelopmentServiceUtil.isDevelopmentEnvironment());
        selectedOptions = EnumSet.noneOf(Options.class);
        selectedOptions.addAll(Arrays.asList(options));
    }

    @NotNull
    private static Name joinOptionNames(Options[] options) {
        StringBuilder names = new StringBuilder();
        for (Options option : options) {
            names.append(option.toString()).append(" ");
        }
        return Name.safeValueOf(names.toString());
    }

    @Override
    protected void doExecute(ActionEvent e) {
        final List<AccountValueKey> accountValueKeys;
        if (selectedOptions != null) {
            accountValueKeys = collectAccountValueKeys();
        } else {
            File file = LisaFileSupport.displayOpenFileChooser(valueFileFilter, ln.base_data.text.Text.valueOf("Wertanfragedatei laden..."),
                    getUIContext().getUiContainer().getXWindow());
            // Cancelling the chooser ends the action without contacting the server.
            if (file == null) {
                return;
            }
            try {
                accountValueKeys = new AccountValueKeyRecorder(file).readFromFile();
            } catch (FileNotFoundException fileNotFoundException) {
                // A missing file is logged as fatal and the action ends without a request.
                Logger.fatal(fileNotFoundException);
                return;
            }
        }

        // The dialog text shows the key count. The lambda performs the timed read and reports its
        // duration.
        PleaseWaitFactory.showDialog(getUIContext(), ln.base_data.text.Text.safeValueOf("Getting Values for: " + accountValueKeys.size() + " keys"),
                () -> {
                    try {
                        // Only the readValues call is timed; the values it returns are not used.
                        final long start = System.currentTimeMillis();
                        ServletAccess.get(ValuesServlet.class).readValues(accountValueKeys);
                        final long diffTime = System.currentTimeMillis() - start;
                        LNOptionPane.showInformationMessage(getUIContext().getUiContainer(),
                                ln.base_data.text.Text.valueOf("Getting Values (" + accountValueKeys.size() + ")"),
                                ln.base_data.text.Text.valueOf("took: " + diffTime + " ms."));
                    } catch (ServerAccessException e1) {
                        ServerAccessUIUtil.showErrorMessage(getUIContext(), e1);
                    }
                }, null);
    }

    private List<AccountValueKey> collectAccountValueKeys() {
        final List<AccountValueKey> accountValueKeys = new ArrayList<>();
        final List<WorkspaceElementTreeDataNode> generalLedgers =
                StatisticsUtil.createLedgerList(StatisticsUtil.LedgerFinancialPositionModelType.GENERAL_LEDGER);
        // Exactly one general ledger is expected. Its account list and position model supply the
        // value holders.
        assert generalLedgers.size() == 1 : "snh: expected generalLedgers.size() == 1, effective generalLedgers.size() " + generalLedgers.size();
        final WorkspaceElementTreeDataNode sampleGeneralLedger = generalLedgers.get(0);
        // Iterates the children of the ledger's position-model root; the iterator is consumed only
        // when ALL_POSITIONS is set.
        final TreeDataNode.ChildIterator accountChildIterator = new TreeDataNode.ChildIterator(StatisticsUtil.getPositionModel(sampleGeneralLedger.getObjectID()).getRoot());

        final Set<TreeDataNode> financialAreas = new HashSet<>();
        // The two option flags decide which accounting and consolidation areas are put into
        // financialAreas.
        DimensionAccess.getInstance().getFilteredOrganisationElementDataModel().getFinancialAreas(financialAreas,
                selectedOptions.contains(Options.ALL_ACCOUNTING_AREAS), selectedOptions.contains(Options.ALL_CONSOLIDATION_ACCOUNTING_AREAS), false);
        final Set<TreeDataNode> valueLevels = new HashSet<>();
        final TreeDataNode.ChildIterator valuationLevelIterator = new TreeDataNode.ChildIterator(DimensionAccess.getInstance().getValuationLevelTreeDataModel().getRoot());
        // Each direct child of the valuation-level root is checked. Groups are added with
        // ALL_VALUATION_LEVEL_GROUPS, and plain levels with ALL_VALUATION_LEVEL_DELTA. The
        // explicit group check keeps a group node out of the second branch when the groups option
        // is off.
        while (valuationLevelIterator.hasNext()) {
            TreeDataNode next = valuationLevelIterator.next();
            if (next instanceof ValuationLevelGroupTreeDataNode && selectedOptions.contains(Options.ALL_VALUATION_LEVEL_GROUPS)) {
                valueLevels.add(next);
            } else if (next instanceof ValuationLevelTreeDataNode &&
                    !(next instanceof ValuationLevelGroupTreeDataNode) && selectedOptions.contains(Options.ALL_VALUATION_LEVEL_DELTA)) {
                valueLevels.add(next);
            }
        }

        final List<TreeDataNode> valueHolderList = new ArrayList<>();
        if (selectedOptions.contains(Options.ALL_ACCOUNTS)) {
            valueHolderList.addAll(AccountManager.getInstance().getAccounts(sampleGeneralLedger.getObjectID()));
        }

        if (selectedOptions.contains(Options.ALL_POSITIONS)) {
            while (accountChildIterator.hasNext()) {
                final TreeDataNode childAccount = accountChildIterator.next();
                if (childAccount instanceof PositionTreeDataNode) {
                    valueHolderList.add(childAccount);
                }
            }
        }

        // A single parameter holder is reused. The fixed fields are set once, and the per-key
        // fields are overwritten before each create call.
        final AccountValueKey.ParameterHolder parameterHolder = new AccountValueKey.ParameterHolder();
        parameterHolder.setYearToDateOID(4001L);
        parameterHolder.setLegalEntityPartnerValueProviderOID(4203L);
        parameterHolder.setTransactionTypeOIDs(new long[]{-9999L});
        parameterHolder.setTimeLevelOID(1201L);

        // One key per combination of holder, level, area and currency. Example: 10 accounts, 2
        // levels, 3 areas and 4 currencies give 240 keys. If any of these sets is empty, no keys
        // are produced.
        for (TreeDataNode valueHolder : valueHolderList) {
            for (TreeDataNode valuationLevel : valueLevels) {
                for (TreeDataNode consAccArea : financialAreas) {
                    for (Iterator<?> iterator = CurrencyClientUtil.getTransactionCurrencyIterator(false, false);
                         iterator.hasNext(); ) {
                        final TransactionCurrencyTreeDataNode transactionCurrencyTreeDataNode =
                                (TransactionCurrencyTreeDataNode) iterator.next();
                        parameterHolder.setValueHolderOID(valueHolder.getObjectID());
                        parameterHolder.setConsolidatableOID(consAccArea.getObjectID());
                        parameterHolder.setValuationLevelOID(valuationLevel.getObjectID());
                        parameterHolder.setTransactionCurrencyOID(transactionCurrencyTreeDataNode.getObjectID());
                        // The display currency comes from the same transaction-currency node, so
                        // each key pairs a currency with its own display currency.
                        parameterHolder.setDisplayCurrencyOID(transactionCurrencyTreeDataNode.getDisplayCurrencyOID());

                        accountValueKeys.add(AccountValueKey.create(parameterHolder));
                    }
                }
            }
        }
        return accountValueKeys;
    }

    /**
     * Options that decide which dimensions collectAccountValueKeys expands. Their labels also form
     * the action's name.
     */
    public enum Options {
        ALL_ACCOUNTING_AREAS("Gesellschaften"),
        ALL_CONSOLIDATION_ACCOUNTING_AREAS("Konsolidierungsgesellschaften"),
        ALL_VALUATION_LEVEL_GROUPS("Bewertungsebenengruppen"),
        ALL_VALUATION_LEVEL_DELTA("Bewertungsebenen"),
        ALL_ACCOUNTS("Accounts"),
        ALL_POSITIONS("Positions");

        private final String label;

        Options(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }
}
