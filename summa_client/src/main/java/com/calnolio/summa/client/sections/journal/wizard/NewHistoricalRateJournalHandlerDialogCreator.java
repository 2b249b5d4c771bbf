/*
 * Asks the user to name a new user-generated historical rate journal handler. queryNewName builds
 * a creation context from the booking tree model: its financial area, its time level, and the
 * area's default transaction currency. It then creates the dialog creator with the
 * GENERATED_BY_USER type's description and symbol, shows the dialog, and returns the entered name,
 * or null if the dialog was cancelled.
 */
package com.calnolio.summa.client.sections.journal.wizard;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.sarah.client.dialogs.AbstractNewElementOKCancelDialogCreator;
import com.calnolio.summa.client.fi.fi_currency2.CurrencyClientUtil;
import com.calnolio.summa.client.sections.BEInfoTableConfig;
import com.calnolio.summa.client.sections.journal.BookingTreeViewModel;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.HistoricalRateJournalHandlerType;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class NewHistoricalRateJournalHandlerDialogCreator extends AbstractBEDialogCreator {

	private NewHistoricalRateJournalHandlerDialogCreator(BusinessEventCreationContext creationContext, @NotNull UIText text, @NotNull Symbol symbol){
		// The dialog model is set right after the base constructor, from the same creation context
		// passed to it.
		super(creationContext, text, symbol, () -> null);
		applyModel(creationContext);
	}

	@Override
	protected BEInfoTableConfig getBEInfoTableConfig() {
		// Four fixed flags for the info table, followed by four null arguments.
		return new BEInfoTableConfig(
				false, true, true, false,
				null, null, null, null
		);
	}

	@Nullable
	public static Name queryNewName(final UIContext uiContext, final BookingTreeViewModel treeViewModel) {
		final NewHistoricalRateJournalHandlerDialogCreator creator = create(treeViewModel, uiContext);
		// The name is read from the creator only when the dialog was not cancelled, so callers
		// must handle null.
		return AbstractNewElementOKCancelDialogCreator.showDialog(uiContext, creator).wasDialogCanceled() ? null : creator.getNewElementName();
	}

	private static NewHistoricalRateJournalHandlerDialogCreator create(final BookingTreeViewModel treeViewModel, final UIContext uiContext) {
		final BusinessEventCreationContext creationContext = createBasics(treeViewModel, uiContext);
		final UIText typeDescription = HistoricalRateJournalHandlerType.GENERATED_BY_USER.getTypeDescription();
		final Symbol symbol = HistoricalRateJournalHandlerType.GENERATED_BY_USER.getSymbol();

		return new NewHistoricalRateJournalHandlerDialogCreator(creationContext, typeDescription, symbol);
	}

	private static BusinessEventCreationContext createBasics(final BookingTreeViewModel bookingTreeViewModel, final UIContext uiContext) {
		final FinancialAreaTreeDataNode faNode = bookingTreeViewModel.getFinancialArea();
		final TimeLevelTreeDataNode timeLevelNode = bookingTreeViewModel.getTimeLevel();
		// The transaction currency is the financial area's default one, looked up by its OID.
		final TransactionCurrencyTreeDataNode defTRCurr = CurrencyClientUtil.findTransactionCurrency(faNode.getDefaultTransactionCurrencyOID());

		return new BusinessEventCreationContext.BusinessEventCreationContextBuilder(faNode, timeLevelNode, defTRCurr)
			.setUIContext(uiContext)
			.build();
	}

	private void applyModel(BusinessEventCreationContext creationContext) {
		setModel(new DialogModel(creationContext));
	}

}
