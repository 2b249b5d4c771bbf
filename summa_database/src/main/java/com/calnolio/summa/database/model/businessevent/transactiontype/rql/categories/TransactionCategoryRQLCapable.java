/*
 * Exposes either an ordinary transaction category or the transaction type model root as a REST
 * resource. Domain IDs and the parent resource both come from the category rest manager of the
 * current SummaRoot, and the path segment is the encoded domain ID. read fills the command one way
 * for the root and another way for a category. update and deleteResource refuse the root with an
 * IllegalUserActionException. Any throwable raised inside them leaves unchanged through
 * rethrowUnchecked.
 */
package com.calnolio.summa.database.model.businessevent.transactiontype.rql.categories;

import com.calnolio.identifiable.server.model.DomainIdentifiable;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.rest.DefaultIdentifableBasedResource;
import com.calnolio.sarah.database.model.skin.SkinUtil;
import com.calnolio.sarah.database.model.workspace.rql.RQLParameterUpdateHelper;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategory;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionStructureResource;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionTypeModel;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionTypeModelElement;
import com.calnolio.summa.database.model.businessevent.transactiontype.rql.RQLTransactionTypeCategoryOrGroup;
import com.calnolio.summa.database.model.businessevent.transactiontype.rql.RQLTransactionTypeUtil;
import com.calnolio.summa.database.model.businessevent.transactiontype.rql.RQLTransactionTypeWorkspaceNode;
import com.calnolio.summa.database.model.businessevent.transactiontype.rql.categories._message._TransactionCategoryRQLCapable;
import com.calnolio.summa.database.model.businessevent.transactiontype.rql.types.PostingTransactionTypeRQLCapable;

import java.util.Map;

import ln.base_data.Data;
import ln.base_data.i18n.AnyName;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.base_data.text.URIPathSegment;
import ln.base_util.Castable;
import ln.base_util.IteratorUtil;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Delete;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.annotations.Update;
import calnolio.api.rest.exceptions.ResourceException;

public interface TransactionCategoryRQLCapable extends RQLTransactionTypeCategoryOrGroup,
		Castable<TransactionCategoryRQLCapable>, DomainIdentifiable, DefaultIdentifableBasedResource,
		TransactionStructureResource {

	/**
	 * Delegates to the category rest manager of the current SummaRoot with the casted instance;
	 * createDomainID and removeDomainID below use the same manager.
	 */
	@Override
	default void registerDomainID() {
		SummaRoot.current().getTransactionCategoryRestManager().registerDomainID(getCastedInstance());
	}

	@Override
	default int createDomainID() {
		return SummaRoot.current().getTransactionCategoryRestManager().createDomainID(getCastedInstance());
	}

	@Override
	default void removeDomainID() {
		SummaRoot.current().getTransactionCategoryRestManager().removeDomainID(getCastedInstance());
	}

	@Override
	default URIPathSegment getPathSegment() {
		// The URI segment is built from the encoded domain ID, not from the name.
		return URIPathSegment.valueOf(AbstractDynamicRQLResourceManager.encode(this.getDomainID()));
	}

	@Override
	default Resource getParentResource() {
		return SummaRoot.current().getTransactionCategoryRestManager();
	}

	@Read
	default void read(final _TransactionCategoryRQLCapable.Read readCommand) throws ResourceException {
		final TransactionCategoryRQLCapable castedInstance = this.getCastedInstance();
		// The root and ordinary categories share this interface, so read branches on whether the
		// instance is the workspace root model.
		if (RQLTransactionTypeUtil.isTransactionTypeWorkspaceRoot(castedInstance)) {
			// A workspace root must also be a TransactionTypeModel, or this cast throws
			// ClassCastException.
			final TransactionTypeModel transactionTypeModel = (TransactionTypeModel) castedInstance;
			// The root's display values come from its panel data map under the keys name, symbol
			// and rowFormatID; a missing name entry fails with NullPointerException when
			// translateToName is called on it.
			final Map<String, Object> panelData = transactionTypeModel.getPanelData();
			readCommand.setName(((NameData) panelData.get("name"))
					.translateToName());
			readCommand.setAnyName(AnyName.valueOf(transactionTypeModel.getNameData()));
			readCommand.setNameAndAttributes(RQLUtil.createNameAndAttributesIfAttributable(castedInstance));
			// The root sits at level 0 with no parent, while each category reports level 1 with
			// the model as its parent.
			readCommand.setParent(null);
			readCommand.setLevel(0);
			readCommand.setIcon((Symbol) panelData.get("symbol"));
			readCommand.setRowFormat(RQLUtil.getRowFormat((Integer) panelData
					.get("rowFormatID")));
			// The root's children are its categories, and it has no groups of its own, so the
			// group iterator is empty.
			readCommand.setChildrenIterator(transactionTypeModel.getTransactionCategories().iterator());
			readCommand.setTransactionTypeGroupsIterator(IteratorUtil.getEmptyIterator());
			readCommand.fillRowData();
		} else {
			final TransactionCategory transactionCategory = (TransactionCategory) castedInstance;
			// The display name is the user-defined one, while AnyName and NameAndAttributes both
			// come from one created NameAndAttributes, which is cast to NameData for AnyName.
			readCommand.setName(SkinUtil.getUserDefinedName(transactionCategory));
			final NameAndAttributes nameAndAttributes = SkinUtil.createNameAndAttributes(transactionCategory);
			readCommand.setAnyName(AnyName.valueOf((NameData) nameAndAttributes));
			readCommand.setNameAndAttributes(nameAndAttributes);
			readCommand.setParent(SummaRoot.current().getTransactionTypeModel());
			readCommand.setLevel(1);
			readCommand.setIcon(transactionCategory.getSymbol());
			readCommand.setRowFormat(RQLUtil.getRowFormat(transactionCategory.createIdentifiableView().getRowFormatID()));
			readCommand.setIsDefaultTransactionTypeCategory(transactionCategory.isDefaultTransactionCategory());
			// The addition and separation transaction types are exposed as the default debit and
			// credit posting rules; these casts require both to be
			// PostingTransactionTypeRQLCapable.
			readCommand.setDefaultPostingRulesDebitPosting((PostingTransactionTypeRQLCapable) transactionCategory
					.getAdditionTransactionType());
			readCommand.setDefaultPostingRulesCreditPosting((PostingTransactionTypeRQLCapable) transactionCategory
					.getSeparationTransactionType());
			// Groups are listed separately, and children come from the category's child elements,
			// each cast to a workspace node by the unwrap iterator.
			readCommand.setTransactionTypeGroupsIterator(transactionCategory.getTransactionGroups().iterator());
			readCommand
					.setChildrenIterator(new IteratorUtil.UnwrapIterator<RQLTransactionTypeWorkspaceNode, TransactionTypeModelElement>(
							transactionCategory.getChildElementsAsIterator()) {
						@Override
						public RQLTransactionTypeWorkspaceNode unwrap(final TransactionTypeModelElement elementToUnwrap) {
							return (RQLTransactionTypeWorkspaceNode) elementToUnwrap;
						}
					});
			readCommand.fillRowData();
		}
	}

	@Update
	default void update(final _TransactionCategoryRQLCapable.Update updateCommand) throws ResourceException {
		try {
			final TransactionCategoryRQLCapable castedInstance = this.getCastedInstance();
			// The helper always throws, so editing the root is refused and the cast below is
			// reached only for ordinary categories.
			if (RQLTransactionTypeUtil.isTransactionTypeWorkspaceRoot(castedInstance)) {
				RQLTransactionTypeUtil.throwDontTouchTheTransactionTypeCategroyRootException(castedInstance);
			}
			final TransactionCategory transactionCategory = (TransactionCategory) castedInstance;
			// Each command getter is passed the category's current value as its argument.
			RQLUtil.updateNameAndAttributes(transactionCategory,
					updateCommand.getNameAndAttributes(SkinUtil.createNameAndAttributes(transactionCategory)));
			final Symbol symbol = updateCommand.getIcon(transactionCategory.getSymbol());
			// The symbol is written through the update helper, which receives the setter as a
			// callback.
			RQLParameterUpdateHelper.updateSymbol(symbol, () -> transactionCategory.setSymbol(symbol));
			final PostingTransactionTypeRQLCapable defaultPostingRulesDebitPosting = updateCommand
					.getDefaultPostingRulesDebitPosting((PostingTransactionTypeRQLCapable) transactionCategory
							.getAdditionTransactionType());
			// Both posting types are required, and a null one fails with a German user message
			// naming the category; the debit type is stored before the credit type is checked, so
			// a null credit type throws after the debit change has been applied.
			if (defaultPostingRulesDebitPosting == null) {
				throw new IllegalUserActionException(UIText.textDE(
						"Für die Bewegungsartenkategorie '%1' muss die Bewegungsart für Buchungen im Soll definiert sein!")
						.param("%1", (Data) this.getName()).build());
			}
			transactionCategory.setAdditionTransactionType(defaultPostingRulesDebitPosting);
			final PostingTransactionTypeRQLCapable defaultPostingRulesCreditPosting = updateCommand
					.getDefaultPostingRulesCreditPosting((PostingTransactionTypeRQLCapable) transactionCategory
							.getSeparationTransactionType());
			if (defaultPostingRulesCreditPosting == null) {
				throw new IllegalUserActionException(UIText.textDE(
						"Für die Bewegungsartenkategorie '%1' muss die Bewegungsart für Buchungen im Haben definiert sein!")
						.param("%1", (Data) this.getName()).build());
			}
			transactionCategory.setSeparationTransactionType(defaultPostingRulesCreditPosting);
		} catch (Throwable thrown) {
			// rethrowUnchecked never returns, and the throw keyword only satisfies flow analysis;
			// checked exceptions pass through without being wrapped.
			throw rethrowUnchecked(thrown);
		}
	}

	@Delete
	default void deleteResource() {
		try {
			// The root cannot be deleted; the helper throws, so the return is never reached.
			if (RQLTransactionTypeUtil.isTransactionTypeWorkspaceRoot(this.getCastedInstance())) {
				RQLTransactionTypeUtil.throwDontTouchTheTransactionTypeCategroyRootException(this.getCastedInstance());
				return;
			}
			// Only instances that are TransactionCategory are killed; any other implementation is
			// left as it is, without an error.
			if (this instanceof TransactionCategory) {
				this.getCastedInstance().kill();
			}
		} catch (Throwable thrown) {
			throw rethrowUnchecked(thrown);
		}
	}

	/**
	 * Rethrows the given throwable unchanged without requiring it to be declared.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		// The cast to the type parameter is unchecked and erased at runtime, so the original
		// throwable propagates as it is, even when it is a checked exception.
		throw (T) thrown;
	}

}
