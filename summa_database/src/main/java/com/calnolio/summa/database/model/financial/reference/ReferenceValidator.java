/*
 * Static checks applied to a reference position. They throw IllegalUserActionException with a
 * user-facing message at the first broken rule, and ClassCastException for target types they do
 * not handle. validate checks, in order: the target type and whether the reference is direct,
 * individual transaction types, the transaction category of a statistic model, the
 * creatable-elements restriction, that no ancestor of the reference's parent is already
 * referenced, and that at least one value holder is referenced. checkReferenceTarget recurses down
 * through a referenced position's children, and checkParentNotReferenced recurses up through the
 * parent chain. validateReferencedTransactionTypes corrects the reference position instead of
 * throwing.
 */
package com.calnolio.summa.database.model.financial.reference;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategoryCapable;
import com.calnolio.summa.database.model.financial.CreatableElementsConfigurationOwner;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.database.model.financial.calculated.CalculatedPosition;
import com.calnolio.summa.database.model.position.Position;
import com.calnolio.summa.database.model.statistic.EmptyPosition;
import com.calnolio.summa.database.model.statistic.StatisticModel;
import com.calnolio.summa.shared.container.referencePosition.ReferencePositionContainer;
import com.calnolio.summa.shared.positionelement.PositionModelType;

import java.util.Collections;
import java.util.Iterator;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.text.TextBlock;

import org.jetbrains.annotations.NotNull;

class ReferenceValidator {

    private ReferenceValidator() {
    }

    static void validate(@NotNull ReferencePosition referencePosition) {
        ValueHolder valueHolder = referencePosition.getValueHolder();
        boolean isDirectReference = referencePosition.isDirectReference();

        // An account target is accepted only as a direct reference; the other accepted target, a
        // financial position, must pass the subtree check.
        if (valueHolder instanceof Account) {
            if (!isDirectReference) {
                throw new IllegalUserActionException((Data)UIText.DE("Konten können nicht indirekt referenziert werden!"));
            }
        } else {
            if (valueHolder instanceof FinancialPosition) {
                // The same holder is passed twice: the first argument stays fixed for the
                // messages, the second is the node being checked as the recursion descends.
                checkReferenceTarget(valueHolder, valueHolder);
            } else if (valueHolder instanceof CalculatedPosition) {
                UIText displayName = ((CalculatedPosition) valueHolder).getCalculationDelegate().createContainer().getDisplayName();
                throw new IllegalUserActionException(UIText.textDE("Positionen vom Type '%1' können nicht referenziert werden!")
                                                           .param("%1", (Data)displayName).build());
            } else if (valueHolder instanceof ReferencePosition) {
                throw new IllegalUserActionException((Data)UIText.DE("Referenzen können nicht referenziert werden!"));
            } else {
                // Any value holder type not handled above fails as a ClassCastException rather
                // than a user error.
                throw new ClassCastException(valueHolder.getClass().getName());
            }
        }

        if (!referencePosition.getTransactionTypes().isEmpty()) {
            // Individual transaction types are only allowed when the target is
            // TransactionCategoryCapable.
            if (!(valueHolder instanceof TransactionCategoryCapable)) {
                throw new IllegalUserActionException((Data)UIText.DE("Individuelle Bewegungsarten dürfen nur für Bilanz-Positionen oder -Konten angegeben werden!"));
            }
        }

        // These model rules come from the model of the reference's parent, not from the model of
        // the target.
        FinancialPositionModel positionModel = referencePosition.getParent().getPositionModel();

        if (positionModel instanceof StatisticModel) {
            checkTransactionCategory(valueHolder, (StatisticModel)positionModel);
        }
        if (positionModel instanceof CreatableElementsConfigurationOwner) {
            checkCreatableElements(valueHolder, (CreatableElementsConfigurationOwner)positionModel);
        }

        // Assumes the parent is a FinancialPosition; the check starts at the parent itself and
        // then walks upward.
        checkParentNotReferenced((FinancialPosition) referencePosition.getParent());

        // Checked last, so an empty reference list is reported only after every type and model
        // check has passed.
        if (referencePosition.getReferencedValueHolders().isEmpty()) {
            throw new IllegalUserActionException((Data)UIText.DE("Es werden keine Positionen oder Konten referenziert!"));
        }
    }

    private static void checkParentNotReferenced(FinancialPosition parentPosition) {
        Iterator<ValueHolder> dependencies = ReferencePositionManager.getReferencePositions(parentPosition);
        // All reference positions pointing at this ancestor are listed in the message, one name
        // per line prefixed with "- ".
        if (dependencies.hasNext()) {
            StringBuilder tmpBuffer = new StringBuilder();
            while (dependencies.hasNext()) {
                ReferencePosition tmpReference = (ReferencePosition) dependencies.next();
                tmpBuffer.append("- ").append(tmpReference.getNameAsString()).append("\n");
            }
            throw new IllegalUserActionException(UITextBlock.textGlobal("%1\n%2")
                    .param("%1", UIText.textDE("Die übergeordnete Position '%1' wird bereits von folgenden Referenzpositionen referenziert:")
                                       .param("%1", (Data)parentPosition.getName())
                                       .build())
                    .param("%2", (Data)TextBlock.safeValueOf(tmpBuffer.toString()))
                    .build());
        }
        // check upper financial positions (if exist)
        FinancialPosition parent = parentPosition.getParentFinancialPosition();
        // Recursion ends when getParentFinancialPosition returns null; the first ancestor that has
        // references throws.
        if (parent != null) {
            checkParentNotReferenced(parent);
        }
    }

    private static void checkReferenceTarget(ValueHolder referencedValueHolder, ValueHolder valueHolderToCheck) {
        // Accounts, calculated positions and empty positions end the recursion without error. For
        // example, referencing position A with child B whose child R is a reference position walks
        // A, B, R and throws naming A and R.
        if (!(valueHolderToCheck instanceof Account)) {
            if (valueHolderToCheck instanceof FinancialPosition) {
                final FinancialPosition tmpFinancialPosition = (FinancialPosition) valueHolderToCheck;
                for (Position tmpPosition : tmpFinancialPosition.getChildren()) {
                    if (tmpPosition instanceof ValueHolder) {
                        checkReferenceTarget(referencedValueHolder, (ValueHolder) tmpPosition);
                    }
                }
            } else if (valueHolderToCheck instanceof ReferencePosition) {
                throw new IllegalUserActionException(UITextBlock.textGlobal("%1\n")
                        .param("%1", UIText.textDE("Die der referenzierten Position ('%1') untergeordnete Position '%2' ist eine Referenzposition!")
                                           .param("%1", (Data)referencedValueHolder.getName())
                                           .param("%2", (Data)valueHolderToCheck.getName())
                                           .build())
                        .build());
            } else if (!(valueHolderToCheck instanceof CalculatedPosition)
                    && !(valueHolderToCheck instanceof EmptyPosition)) {
                throw new ClassCastException(valueHolderToCheck.getClass().getName());
            }
        }
    }

    private static void checkCreatableElements(ValueHolder chosenPosition, CreatableElementsConfigurationOwner positionModel) {
        if (positionModel.isReferenceSelectionRestricted()) {
            // Runs only when the model restricts reference selection, and compares against the
            // target's own position model.
            if (!positionModel.getCreatableElementsConfiguration().allowsReference(chosenPosition.getPositionModel())) {
                throw new IllegalUserActionException(UIText.textDE("Referenzen aus dem Arbeitsbereich '%1' dürfen nicht in '%2' eingefügt werden!")
                                                             .param("%1", (Data)chosenPosition.getPositionModel().getName())
                                                             .param("%2", (Data)positionModel.getName())
                                                             .build());
            }
        }
    }

    private static void checkTransactionCategory(ValueHolder chosenPosition, StatisticModel positionModel) {
        // Applies only to statistic models whose assignment-state config has type
        // TransactionCategory. Accounts and TransactionCategoryCapable financial positions supply
        // their own category OID, and other positions fall back to a fixed OID.
        if (positionModel.getPersistentAssignmentStateConfig().getType() == PositionModelType.TransactionCategory) {
            long transactionCategoryOID;
            if (chosenPosition instanceof Account) {
                transactionCategoryOID = ((Account) chosenPosition).getTransactionCategory().getObjectID();
            } else if (chosenPosition instanceof Position) {
                Position tmpPosition = (Position) chosenPosition;
                if (tmpPosition instanceof FinancialPosition && tmpPosition instanceof TransactionCategoryCapable) {
                    transactionCategoryOID = ((TransactionCategoryCapable) tmpPosition).getTransactionCategory().getObjectID();
                } else {
                    transactionCategoryOID = 1501L;
                }
            } else {
                throw new ClassCastException(chosenPosition.getClass().getName());
            }

            // The resolved OID must equal the category OID configured for the model, otherwise the
            // target is rejected.
            if (transactionCategoryOID != positionModel.getPersistentAssignmentStateConfig().getTransactionCategoryOID()) {
                throw new IllegalUserActionException(UITextBlock.textDE("Die Position '%1' kann nicht in den Arbeitsbereich '%2' eingefügt " +
                        "werden,\nda die Bewegungsartenkategorie der Position nicht mit der Bewegungsartenkategorie des Arbeitsbereichs übereinstimmt!")
                                                             .param("%1", (Data)chosenPosition.getName())
                                                             .param("%2", (Data)positionModel.getName())
                                                             .build());
            }
        }
    }

    public static void validateReferencedTransactionTypes(@NotNull ReferencePosition referencePosition) {
        FinancialPositionModel positionModel = referencePosition.getPositionModel();
        // Runs only when a model exists, its type is TransactionCategory and individual
        // transaction types are enabled; otherwise nothing changes.
        if (positionModel != null
                && positionModel.getPositionModelType() == PositionModelType.TransactionCategory
                && referencePosition.isIndividualTTs()) {

            // A fresh container is filled with the flag cleared and an empty type list, then
            // written back through setContainer rather than by changing fields directly.
            ReferencePositionContainer container = referencePosition.createContainer();
            container.setIndividualTTs(false);
            container.setTransActionTypeOIDs(Collections.emptyList());

            referencePosition.setContainer(container);
        }
    }

}
