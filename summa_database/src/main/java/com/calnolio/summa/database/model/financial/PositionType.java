/*
 * Three ways of checking a row key against a FinancialPositionModel and of choosing the position
 * and account name spaces for that key. FINANCIAL and STATISTIC accept every model and return
 * fixed name spaces from NameSpaceHandler, ignoring the key. MNEMONIC treats the key as a
 * workspace mnemonic, resolves it through findModelByMnemonic, and derives both validity and name
 * spaces from that model.
 */
package com.calnolio.summa.database.model.financial;

import com.calnolio.identifiable.database.model.NameManager;
import com.calnolio.identifiable.server.modelaccess.NameNotUniqueException;
import com.calnolio.summa.database.model.account.NameSpaceHandler;
import com.calnolio.summa.database.model.financial.ledger.AbstractLedger;
import com.calnolio.summa.database.model.financial.ledger.GeneralLedger;
import com.calnolio.summa.database.model.statistic.StatisticModel;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;

import calnolio.service.excel.ExcelException;

/**
 * Type information for positions.
 */
public enum PositionType {
    FINANCIAL {
        @Override
        public boolean isFinancialPositionValid(FinancialPositionModel model, String key) {
            return true;
        }

        @Override
        public String[] getPositionNameSpaces(String key) {
            return NameSpaceHandler.getFinancialPositionNameSpaces();
        }

        @Override
        public String[] getAccountNameSpaces(String key) {
            return NameSpaceHandler.getFinancialAccountNameSpaces();
        }
    },
    STATISTIC {
        @Override
        public boolean isFinancialPositionValid(FinancialPositionModel model, String key) {
            return true;
        }

        @Override
        public String[] getPositionNameSpaces(String key) {
            return NameSpaceHandler.getStatisticPositionNameSpaces();
        }

        @Override
        public String[] getAccountNameSpaces(String key) {
            return NameSpaceHandler.getStatisticAccountNameSpaces();
        }
    },
    MNEMONIC {
        @Override
        public boolean isFinancialPositionValid(FinancialPositionModel model, String key) throws ExcelException {
            // The lookup runs before the model's own mnemonic is compared. A key that resolves to
            // no ledger or statistic model therefore throws ExcelException even when it matches
            // the current model's mnemonic.
            FinancialPositionModel positionMnemonic = findModelByMnemonic(key);

            // The direct match ignores case, so key 'abc' matches mnemonic 'ABC'.
            if (model.getMnemonic().equalsIgnoreCase(key)) {
                return true;

            } else if (positionMnemonic instanceof GeneralLedger) {
                // For a resolved general ledger the key must equal its GS mnemonic exactly, case
                // included, and a null GS mnemonic rejects the row.
                String gsMnemonic = ((GeneralLedger) positionMnemonic).getGsMnemonic();
                return gsMnemonic != null && gsMnemonic.equals(key);

            } else {
                // Otherwise the row is valid only if the key resolves to the current model itself,
                // compared by object ID.
                return positionMnemonic.getObjectID() == model.getObjectID();
            }
        }

        @Override
        public String[] getPositionNameSpaces(String key) throws ExcelException {
            // Returns a one-element array holding the name space of the model the key resolves to.
            return new String[]{
                    findModelByMnemonic(key).getPositionNamespace()
            };
        }

        @Override
        public String[] getAccountNameSpaces(String key) throws ExcelException {
            return new String[]{
                    findModelByMnemonic(key).getAccountNamespace()
            };
        }

        private FinancialPositionModel findModelByMnemonic(String key) throws ExcelException {
            try {
                FinancialPositionModel mnemonic = NameManager.search(key, FinancialPositionModel.class, null, true);

                // A null search result also fails both instanceof checks, so an unknown key ends
                // in the same ExcelException as a model of another kind.
                if (mnemonic instanceof StatisticModel || mnemonic instanceof AbstractLedger) {
                    return mnemonic;

                } else {
                    throw new ExcelException(UIText.textDE("Es existiert kein Arbeitsbereich mit dem Kürzel '%1'!")
                            .param("%1", (Data) Text.safeValueOf(key))
                            .build());
                }

            } catch (NameNotUniqueException e) {
                // An ambiguous key is wrapped in ExcelException, so callers handle only that one
                // exception type.
                throw new ExcelException(e);
            }
        }
    };

    /**
     * Check if the given key is valid for the current {@link FinancialPositionModel}.
     * @param model The current {@link FinancialPositionModel} of the provided row.
     * @param key The row key.
     * @return {@code true} if this row is valid for the current {@code model}.
     */
    public abstract boolean isFinancialPositionValid(FinancialPositionModel model, String key) throws ExcelException;

    public abstract String[] getPositionNameSpaces(String key) throws ExcelException;

    public abstract String[] getAccountNameSpaces(String key) throws ExcelException;
}
