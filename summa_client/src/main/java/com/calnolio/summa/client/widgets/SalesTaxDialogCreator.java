/*
 * Generates the sales tax explorer-detail section in the constructor and builds a dialog around it
 * only when that succeeds. If the section generator throws InsufficientSectionAccessException, an
 * error message is shown and the section is null. The constructor then returns without building a
 * dialog, and the sectionCreated flag makes showDialog do nothing.
 */
package com.calnolio.summa.client.widgets;

import com.calnolio.lisa.application.viewconfig.AppFrameViewConfig;
import com.calnolio.lisa.applicationframe.section.DefaultExplorerDetailSection;
import com.calnolio.lisa.applicationframe.section.InsufficientSectionAccessException;
import com.calnolio.lisa.applicationframe.section.SectionGeneratorConfig;
import com.calnolio.lisa.panelwidgets.DefaultExplorerDetailSectionDialogCreator;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.sarah.client.misc.DialogSectionClass;
import com.calnolio.summa.client.misc.SectionGenerators;

import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.ui_x.XComponent;

import org.jetbrains.annotations.NotNull;

/**
 * Creates a modeless dialog allowing to edit the sales tax configuration.
 */
public class SalesTaxDialogCreator extends DefaultExplorerDetailSectionDialogCreator {

	private static final int PREFERRED_WIDTH = 1000;
	private static final int PREFERRED_HEIGHT = 600;

	/**
	 * Set once in the constructor; showDialog reads it to skip a dialog that was never built.
	 */
	private final boolean sectionCreated;

	public SalesTaxDialogCreator(@NotNull XComponent dialogParent, @NotNull UIContext uiContext, @NotNull AppFrameViewConfig appFrameViewConfig) {
		super(uiContext);
		DefaultExplorerDetailSection section = createSection(uiContext, appFrameViewConfig);
		sectionCreated = section != null;
		// A null section means the access error was already shown in createSection.
		if (section == null) {
			return;
		}

		// Passes this creator to the builder; the dialog it builds has no cancel button.
		DefaultExplorerDetailSectionDialogCreator.newBuilder(dialogParent.getXWindow(), this, UIText.DE("Umsatz-/Vorsteuerkonfiguration"))
				.notModal()
				.setSection(section)
				.setPreferredSize(PREFERRED_WIDTH, PREFERRED_HEIGHT)
				.cancelButtonHidden()
				.create();
	}

	/** Shows nothing when access was denied: the error was shown instead. */
	@Override
	public void showDialog() {
		if (sectionCreated) {
			super.showDialog();
		}
	}

	private DefaultExplorerDetailSection createSection(@NotNull UIContext uiContext, @NotNull AppFrameViewConfig appFrameViewConfig) {
		SectionGeneratorConfig generationConfig =
				new SectionGeneratorConfig(uiContext.getXWindow(), uiContext.getUiContainer(), appFrameViewConfig);

		try {
			// The generator's result is cast, so it must return a DefaultExplorerDetailSection.
			DefaultExplorerDetailSection section =
					(DefaultExplorerDetailSection)
							new SectionGenerators.SalesTaxSectionGenerator()
									.generate(generationConfig,
											new DialogSectionClass("salesTax", UIName.DE("Umsatz-/Vorsteuerkonfiguration"), Symbol.SALESTAX_16, -1L));
			// Opens the detail panel before the section is placed in the dialog.
			section.setDetailPanelVisible(true);
			return section;
		} catch (InsufficientSectionAccessException taExc) {
			// Shown on the caller's window; the null return tells the constructor to stop.
			LNOptionPane.showErrorMessage(uiContext.getXWindow(), UIText.DE("Fehler beim Laden des Arbeitsbereichs"), LNException.getMessageDataFrom(taExc));
			return null;
		}
	}
}
