/*
 * Builds the OK/Cancel dialog for creating a transaction category and reports how many groups the
 * new category should get. The base creator supplies the name entry, through a localizable-name
 * model for the transaction-type dimension, and a help ID; this subclass adds one checkbox row.
 * showDialog constructs the creator, seeds it with attribute values, shows it through the base
 * helper and returns the result map. updateResult adds "selectedGroupCount" to that map: 2 when
 * the checkbox is ticked, otherwise 1.
 */
package com.calnolio.summa.client.sections.transactiontype.dialogs;

import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.sarah.client.dialogs.AbstractNewElementOKCancelDialogCreator;
import com.calnolio.sarah.client.sections.attribute.DialogLocalizableNameModel;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;

import java.util.Map;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.ui_x.dialog.result.ResultMap;

import org.jetbrains.annotations.NotNull;

public class NewTransactionCategoryDialogCreator extends AbstractNewElementOKCancelDialogCreator {

    private final LNCheckBox splitIntoTwoGroupsCheckBox;

    private NewTransactionCategoryDialogCreator(UIContext context, @NotNull Data narrationPart) {
        // No symbol is passed (Symbol.NIL), and the help ID is supplied through a lambda, so it is
        // only created when the base class asks for it.
        super(context, narrationPart, Symbol.NIL, new DialogLocalizableNameModel(AttributableDimensionType.TRANSACTIONTYPE), () ->
        {
            return HelpID.create("NewTransactionCategoryDialog");
        });
        // The checkbox is assigned after the super call and before buildLayout, because
        // buildLayout adds this field to the form and would otherwise receive null.
        this.splitIntoTwoGroupsCheckBox = new LNCheckBox(UIText.DE("Bewegungsartenkategorie in 2 Bewegungsartengruppen unterteilen (Anlagenspiegel)"));
        this.buildLayout();
    }

    public static ResultMap<String> showDialog(UIContext context, @NotNull Data title, Map<String, Object> attributeValueMap) {

        NewTransactionCategoryDialogCreator creator = new NewTransactionCategoryDialogCreator(context, title);
        // The attribute values must be set before the dialog is shown, so the dialog opens with
        // them.
        creator.setAttributeValueMap(attributeValueMap);
        // The base helper returns a raw ResultMap, which is cast here to the String-keyed type
        // without a check.
        return (ResultMap)showDialog(context, creator);
    }

    private int selectedGroupCount() {
        return this.splitIntoTwoGroupsCheckBox.isSelected() ? 2 : 1;
    }

    /**
     * The base fills the map first, and the group count is added afterwards, so callers read both
     * the base entries and "selectedGroupCount" from one map.
     */
    protected void updateResult(ResultMap<String> resultMap) {
        super.updateResult(resultMap);
        resultMap.set("selectedGroupCount", this.selectedGroupCount());
    }

    private void buildLayout() {
        this.addComponentRow(2, 1, this.splitIntoTwoGroupsCheckBox, FormAlignment.WEST, true);
    }
}
