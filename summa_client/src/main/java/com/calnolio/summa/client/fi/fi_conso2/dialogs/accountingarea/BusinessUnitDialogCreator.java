/*
 * Shows an OK/Cancel dialog for choosing the standard business unit, with the window, name model
 * and help link supplied by the shared new-element dialog base class. The static showDialog builds
 * a private instance and passes it to the base class, which displays it and returns its ResultMap.
 * The constructor must store showWarning before building the components, because the second
 * label's visibility is read from it. One label always explains the purpose, and a bold red label
 * about existing bookings appears only when showWarning is true.
 */
package com.calnolio.summa.client.fi.fi_conso2.dialogs.accountingarea;

import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.MultiLineLabel;
import com.calnolio.sarah.client.dialogs.AbstractNewElementOKCancelDialogCreator;
import com.calnolio.sarah.client.sections.attribute.DialogLocalizableNameModel;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;

import java.awt.Dimension;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.ui_x.dialog.result.ResultMap;

/**
 * Dialog for choosing the standard business unit.
 *
 */
public final class BusinessUnitDialogCreator extends AbstractNewElementOKCancelDialogCreator {

    // Whether the warning about existing bookings is shown.
    private final boolean showWarning;

    /**
     * Creates the dialog and returns the base class's ResultMap, which holds the user's input and
     * whether the dialog was cancelled.
     */
    public static ResultMap<String> showDialog(UIContext ctx, boolean showWarning) {
        BusinessUnitDialogCreator creator = new BusinessUnitDialogCreator(ctx, showWarning);
        return AbstractNewElementOKCancelDialogCreator.showDialog(ctx, creator);
    }

    private BusinessUnitDialogCreator(UIContext ctx, boolean showWarning) {
        // The name model is bound to the consolidation-units dimension, there is no preset symbol
        // (Symbol.NIL), and the help ID is supplied lazily through a lambda.
        super(ctx, UIText.DE("Standardkostenstelle"), Symbol.NIL,
                new DialogLocalizableNameModel(AttributableDimensionType.CONSOLIDATIONUNITS),
                () -> HelpID.create("BusinessUnitDialog"));

        this.showWarning = showWarning;
        // Must run after showWarning is assigned, since buildComponents reads it for the warning
        // label.
        buildComponents();
    }

    private void buildComponents() {
        final MultiLineLabel label;
        label = new MultiLineLabel(UIText.DE("Belegzeilen ohne Kostenstellen werden der Standardkostenstelle zugeordnet."));
        // A minimum width of 450 with zero height keeps the dialog wide enough for the explanatory
        // text.
        label.setMinimumSize(new Dimension(450, 0));
        final MultiLineLabel label2;
        label2 = new MultiLineLabel(UIText.DE("Da bereits Buchungen für den Buchungskreis existieren, wird diese Aktion erst wirksam, nachdem die Datenbank exportiert und wieder importiert wurde."));
        label2.setForeground(LookAndFeel.COLOR_FOREGROUND_RED);
        label2.setFont(LookAndFeel.FONT_STANDARD_BOLD);
        // The warning label is always added to the layout, but it is hidden unless showWarning is
        // true.
        label2.setVisible(this.showWarning);

        // Both labels span two columns in their own rows.
        addComponentRow(2, 1, label, FormPanel.HORIZONTAL_FILL, true);
        addComponentRow(2, 1, label2, FormPanel.NORTH_FILL, true);
    }


}
