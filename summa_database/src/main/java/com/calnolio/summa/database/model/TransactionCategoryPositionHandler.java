/*
 * Enforces the transaction category rules for ledger positions arranged in a parent/child
 * hierarchy. The static checks compare a position's category with its parent's category and with
 * the model's default category, then either raise a user-facing error or apply the change through
 * AccountUtil. The validate hook rejects folders, a null category and a category that conflicts
 * with a non-folder parent whose own category is not the default. Once the model is initialised,
 * transactionCategoryChanged notifies saldo switch handling, reference positions and property
 * listeners, schedules an edit event and, when cascading, pushes the category to the children.
 * Vetoers are told about the modification in every case.
 */
package com.calnolio.summa.database.model;

import com.calnolio.changeevent.database.model.ChangeEventService;
import com.calnolio.changeevent.server.ChangeEventParameter;
import com.calnolio.identifiable.database.model.listener.DefaultPropertyChangeEvent;
import com.calnolio.identifiable.database.model.listener.IdentifiableDependencyManager;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.summa.database.model.account.AccountUtil;
import com.calnolio.summa.database.model.account.saldoswitch.LedgerSaldoSwitchHandler;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategory;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategoryCapable;
import com.calnolio.summa.database.model.changeevent.util.parameter.TransactionCategoryParameter;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.model.financial.ledger.LedgerPosition;
import com.calnolio.summa.database.model.financial.reference.ReferencePositionManager;
import com.calnolio.summa.database.model.position.Position;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_util.Util;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

/**
 * Category handler bound to LedgerPosition; validate and transactionCategoryChanged are the hooks
 * it fills in for AbstractTransactionCategoryHandler.
 */
public class TransactionCategoryPositionHandler extends AbstractTransactionCategoryHandler<LedgerPosition> implements DefaultObjectGraphMember {

	private static int counter = 0;

	public TransactionCategoryPositionHandler() {}

	/**
	 * Does nothing when the target's category equals the parent's or is the default. Example with
	 * parent A, target B and default D: because B differs from both A and D, a cascade applies B
	 * to the parent through checkAndDoSetTransactionCategory, and without cascade an
	 * IllegalUserActionException keyed "KEY_ParentPositionChangeError" is raised.
	 */
	public static <T extends FinancialPosition & TransactionCategoryCapable> void checkTransactionCategory(boolean isCascade, T targetFinancialPosition, T parentFinancialPosition, boolean isMigration) {

		TransactionCategory parentCategory = parentFinancialPosition.getTransactionCategory();
		TransactionCategory targetCategory = targetFinancialPosition.getTransactionCategory();

		// The default category is read from the current SummaRoot's transaction type model, so it
		// reflects that root at call time.
		TransactionCategory defaultCategory = SummaRoot.current().getTransactionTypeModel().getDefaultTransactionCategory();

		if (!targetCategory.equals(parentCategory) && !targetCategory.equals(defaultCategory)) {

			if (isCascade) {
				checkAndDoSetTransactionCategory(targetCategory, parentFinancialPosition, true, isMigration);

			}
			else {
				throw new IllegalUserActionException(
						UITextBlock.textDE("Die Position '%1' gehört einer anderen Bewegungsartenkategorie an als die Position '%2'.\nBeim Umgliedern der Position '%2' werden bei sämtlichen Buchungen auf Konten, " +
								"die dieser Position untergeordnet sind, die Bewegungsarten auf die Standardbewegungsarten gesetzt.\n" +
								"Möchten Sie die Position dennoch umgliedern?")//
								.param("%1",(Data) targetFinancialPosition.getName())//
								.param("%2",(Data) parentFinancialPosition.getName()).build(), "KEY_ParentPositionChangeError");

			}

		}

	}

	/**
	 * The parent is cast to TransactionCategoryCapable, so the position must have a parent that
	 * implements it. The checks run in order: the parent's category must equal the target or be
	 * the default; without cascade only the default may be set, and only on a position with no
	 * children; after that AccountUtil makes the change.
	 */
	public static <T extends FinancialPosition & TransactionCategoryCapable> void checkAndDoSetTransactionCategory(TransactionCategory targetCategory, T financialPosistion, boolean isCascade, boolean isMigration) {

		TransactionCategoryCapable parent = (TransactionCategoryCapable) financialPosistion.getParent();

		if(! parent.getTransactionCategory().equals(targetCategory) && ! parent.getTransactionCategory().equals(SummaRoot.current().getTransactionTypeModel().getDefaultTransactionCategory()) ){

			throw new IllegalUserActionException(
					UIText.textDE("Die Bewegungsartenkategorie kann für die Position '%1' nicht geändert werden, da sie mit der Kategorie " +
							"der Vaterposition (%2) übereinstimmen muss.").param("%1", (Data) financialPosistion.getName()).param("%2",(Data) parent.getTransactionCategory().getName()).build());

		}

		// Example: isCascade false and target equal to the default, on a position without
		// children, passes both of the next checks; any other target throws
		// IllegalArgumentException here.
		if(!isCascade && !SummaRoot.current().getTransactionTypeModel().getDefaultTransactionCategory().equals(targetCategory)){

			throw new IllegalArgumentException("ChildPositions have to adopt Category: " + targetCategory);

		}

		// if this account has children, has to be inserted recursively by doing transactions on all children
		if(!isCascade && !financialPosistion.getChildren().isEmpty()){

			throw new IllegalArgumentException("Associated Accounts have to adopt Category: " + targetCategory);

		}

		AccountUtil.changeTransactionCategory((TransactionCategoryCapable) financialPosistion, targetCategory, isCascade, isMigration);

	}


	/**
	 * Checks run from cheapest to most specific: folder first, then a null category, then the
	 * parent. The parent rule is skipped when there is no parent, the parent is a folder, it is
	 * not TransactionCategoryCapable or it holds the default category; otherwise the new category
	 * must equal the parent's.
	 */
	@Override
	protected void validate(TransactionCategory category, LedgerPosition transactionCategoryCapable, boolean cascade, boolean isMigration) {

		if (transactionCategoryCapable.isFolder()) {
			throw new IllegalUserActionException((Data) UIText.DE("Die Bewegungsartenkategorie darf nicht für Ordner gewählt werden!"));
		}

		if (category == null) {
			throw new IllegalUserActionException(UIText.textDE("Für die Position '%1' muss die Bewegungsartenkategorie definiert sein!")//
					.param("%1", (Data) transactionCategoryCapable.getName())//
					.build());
		}

		FinancialPosition parentPosition = transactionCategoryCapable.getParentPosition();
		if (parentPosition != null && !parentPosition.isFolder() && parentPosition instanceof TransactionCategoryCapable) {
			if (!((TransactionCategoryCapable)parentPosition).getTransactionCategory().isDefaultTransactionCategory() && !Util.equals(category, ((TransactionCategoryCapable)parentPosition).getTransactionCategory())) {
				throw new IllegalUserActionException(UIText.textDE("Für die Position '%1' kann die Bewegungsartenkategorie nicht geändert werden, da der übergeordneten Position" +
						" bereits eine Bewegungsartenkategorie zugeordnet ist!").param("%1", (Data) transactionCategoryCapable.getName()).build());
			}
		}
	}

	/**
	 * When the model is not yet initialised, only fireVetoerModified runs, so no listeners,
	 * reference positions or children are touched.
	 */
	@Override
	protected void transactionCategoryChanged(LedgerPosition fp, boolean cascade, boolean isMigration) {

		if (ModelRoot.isModelInitialized()) {
			if(LedgerSaldoSwitchHandler.getInstance().isSaldoSwitchPosition(fp)){

				LedgerSaldoSwitchHandler.getInstance().saldoSwitchPositionTransactionCategoryChanged(fp);
			}

			ReferencePositionManager.transactionCategoryChanged(fp, fp.getTransactionCategory());

			// The edit event carries null as the old value and the category now stored on the
			// position as the new one.
			IdentifiableDependencyManager.current().firePropertyChange(fp, DefaultPropertyChangeEvent.createEditEvent(fp, "property_transactionCategory", null, ((TransactionCategoryCapable)fp).getTransactionCategory()));
			fp.scheduleModelEditEvent();

			// Runs after the notifications above, so listeners see this position's change before
			// any child is updated.
			propagateCategoryToChildren(((TransactionCategoryCapable)fp).getTransactionCategory(), cascade, fp, isMigration);
		}

		// Outside the initialisation check, so vetoers are told about the change even before the
		// model is initialised.
		fp.fireVetoerModified();

	}

	/**
	 * Has an effect only when cascade is true; children that are not TransactionCategoryCapable
	 * are skipped. Each capable child receives the parent's current category with cascade set, and
	 * a change event with the category as its parameter is recorded for that child.
	 */
	private void propagateCategoryToChildren(TransactionCategory transactionCategory, boolean cascade, FinancialPosition financialPosition, boolean isMigration){

		if (cascade) {

			for (Position child : financialPosition.getChildren()) {

				if(child instanceof TransactionCategoryCapable){

					TransactionCategory category = ((TransactionCategoryCapable)financialPosition).getTransactionCategory();
					boolean isCascade = true;

					((TransactionCategoryCapable) child).setTransactionCategory(category, isCascade, isMigration);

					ChangeEventService.get().create(child, child, 1007, new ChangeEventParameter[] {new TransactionCategoryParameter(transactionCategory)});
				}
			}

		}
	}

	/**
	 * Forwards the element to the superclass; this class has no instance fields of its own to
	 * restore.
	 */
	public TransactionCategoryPositionHandler(LogConstructorElement element) {
		super(element);
	}

	public TransactionCategoryPositionHandler(InstanceConstructorElement element) {
		super(element);
	}
}
