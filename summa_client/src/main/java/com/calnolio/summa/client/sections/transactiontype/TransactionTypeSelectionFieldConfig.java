/*
 * Validates a transaction type tree node that a user has picked, and holds the settings for the
 * tree that offers those nodes: the show level, whether currency-difference types appear, and
 * whether a "no restriction" entry is added. The constants are preset combinations built through
 * the chained Config constructors. Each shorter constructor fills in defaults and passes
 * everything to the seven-argument one. checkSelection runs its tests in a fixed order: an allowed
 * null passes first, then the special object ID, and only then the delegate-class tests that can
 * reject the node.
 */
package com.calnolio.summa.client.sections.transactiontype;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.selection.SelectionException;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_util.StringUtil;

import org.jetbrains.annotations.NotNull;

public interface TransactionTypeSelectionFieldConfig {

    /**
     * Arguments run showCurrencyDifference, nullAllowed, showLevel, so ALL demands a selection and
     * ALL_NULL_ALLOWED also accepts null.
     */
    TransactionTypeSelectionFieldConfig ALL = new Config(true, false, TransactionTypeTreeViewModel.ShowLevel.EVERYTHING);
    TransactionTypeSelectionFieldConfig ALL_NULL_ALLOWED = new Config(true, true, TransactionTypeTreeViewModel.ShowLevel.EVERYTHING);
    /**
     * The five-argument constructor leaves groupsAllowed false, so a group node is rejected here.
     * A category node passes because categoriesRequired is true.
     */
    TransactionTypeSelectionFieldConfig ALL_WITHOUT_GROUPS = new Config(true, true, TransactionTypeTreeViewModel.ShowLevel.EVERYTHING,
            UIText.DE("Bitte wählen Sie eine Bewegungsart oder eine Bewegungsartenkategorie!"), true);
    TransactionTypeSelectionFieldConfig BOOKABLE_TRANSACTION_TYPES = new Config(true, false, TransactionTypeTreeViewModel.ShowLevel.ONLY_BOOKABLE_TRANSACTION_TYPES);
    TransactionTypeSelectionFieldConfig BOOKABLE_TRANSACTION_TYPES_NULL_ALLOWED = new Config(true, true, TransactionTypeTreeViewModel.ShowLevel.ONLY_BOOKABLE_TRANSACTION_TYPES);
    TransactionTypeSelectionFieldConfig BOOKABLE_TRANSACTION_TYPES_INCLUDE_CURRENCYDIFF = new Config(true, false, TransactionTypeTreeViewModel.ShowLevel.ONLY_BOOKABLE_TRANSACTION_TYPES);
    /**
     * Here groups are accepted, categories are rejected and the no-restriction option is on, so a
     * node with object ID -20918 also passes.
     */
    TransactionTypeSelectionFieldConfig BOOKABLE_TRANSACTION_TYPES_INCLUDING_GROUPS_AND_NO_RESTRICTION = new Config(true, false, TransactionTypeTreeViewModel.ShowLevel.ONLY_BOOKABLE_TRANSACTION_TYPES,
            UIText.DE("Bitte wählen Sie eine Bewegungsart oder eine Bewegungsartengruppe!"),
            false, true, true);
    TransactionTypeSelectionFieldConfig TRANSACTION_CATEGORIES_ONLY = new Config(false, false, TransactionTypeTreeViewModel.ShowLevel.TRANSACTION_CATEGORIES, UIText.DE("Bitte wählen Sie eine Bewegungsartenkategorie!"), true);
    TransactionTypeSelectionFieldConfig TRANSACTION_CATEGORIES_ONLY_NULL_ALLOWED = new Config(false, true, TransactionTypeTreeViewModel.ShowLevel.TRANSACTION_CATEGORIES, UIText.DE("Bitte wählen Sie eine Bewegungsartenkategorie!"), true);

    /**
     * @exception SelectionException thrown by this method if selection is invalid (e.g. nothing selected when a
     * selection is required)
     */
    void checkSelection(TreeDataNode node) throws SelectionException;

    boolean isShowCurrencyDifferenceTransactionTypes();

    TransactionTypeTreeViewModel.ShowLevel getShowLevel();

    /**
     * The default offers no such option; Config overrides it with its own flag.
     */
    default boolean addNoRestrictionOption() {
        return false;
    }

    class Config implements TransactionTypeSelectionFieldConfig {

        private final boolean showCurrencyDifference;
        private final boolean noRestrictionOption;
        private final TransactionTypeTreeViewModel.ShowLevel showLevel;
        private final boolean nullAllowed;
        /**
         * The same text is used for every rejection thrown by checkSelection.
         */
        private final UIText message;
        private final boolean categoriesRequired;
        private final boolean groupsAllowed;

        /**
         * Defaults: the generic "choose a transaction type" text, with categories, groups and the
         * no-restriction option all off.
         */
        public Config(boolean showCurrencyDifference, boolean nullAllowed, TransactionTypeTreeViewModel.ShowLevel showLevel) {
            this(showCurrencyDifference, nullAllowed, showLevel, UIText.DE("Bitte wählen Sie eine Bewegungsart!"), false);
        }

        public Config(boolean showCurrencyDifference, boolean nullAllowed, TransactionTypeTreeViewModel.ShowLevel showLevel, @NotNull UIText message, boolean categoriesRequired) {
            this(showCurrencyDifference, nullAllowed, showLevel, message, categoriesRequired, false, false);
        }

        public Config(boolean showCurrencyDifference, boolean nullAllowed, TransactionTypeTreeViewModel.ShowLevel showLevel, @NotNull UIText message, boolean categoriesRequired, boolean groupsAllowed, boolean noRestrictionOption) {
            this.showCurrencyDifference = showCurrencyDifference;
            this.nullAllowed = nullAllowed;
            this.showLevel = showLevel;
            this.message = message;
            this.categoriesRequired = categoriesRequired;
            this.groupsAllowed = groupsAllowed;
            this.noRestrictionOption = noRestrictionOption;
        }

        @Override
        public void checkSelection(TreeDataNode node) throws SelectionException {
            // A null node passes only when nullAllowed is set; otherwise it falls through to the
            // throw at the delegate-class check.
            if (node == null && nullAllowed) {
                return;
            }
            // the "no restriction" entry is valid when that option is offered
            if (noRestrictionOption && node != null && node.getObjectID() == -20918) {
                return;
            }
            if (node == null || node.getDelegateClass() == null) {
                throw new SelectionException((Data) message);
            }
            if (StringUtil.equalStrings(node.getDelegateClass(),
                    "com.calnolio.summa.database.model.businessevent.transactiontype.TransactionGroup")
                    && !groupsAllowed) {
                throw new SelectionException((Data) message);
            }
            // For example, TRANSACTION_CATEGORIES_ONLY has categoriesRequired true, so a category
            // passes, while ALL has it false, so the same node throws.
            if (StringUtil.equalStrings(node.getDelegateClass(),
                    "com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategory")
                    && !categoriesRequired) {
                throw new SelectionException((Data) message);
            }
            // A node with object ID 1500 is rejected under every configuration, because no earlier
            // test returns for it.
            if (node.getObjectID() == 1500) {
                throw new SelectionException((Data) message);
            }
        }

        @Override
        public boolean isShowCurrencyDifferenceTransactionTypes() {
            return showCurrencyDifference;
        }

        @Override
        public TransactionTypeTreeViewModel.ShowLevel getShowLevel() {
            return showLevel;
        }

        @Override
        public boolean addNoRestrictionOption() {
            return noRestrictionOption;
        }
    }
}
