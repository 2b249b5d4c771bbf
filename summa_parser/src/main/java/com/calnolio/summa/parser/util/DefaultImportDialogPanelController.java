/*
 * Adapts a DefaultImportDialogPanel to the ImportDialogPanel interface and forwards the controller
 * calls to it. Each constructor builds the dialog panel first and then the inner PanelWrapper,
 * which nests that panel's component in its own FormPanel and passes activate and deactivate
 * through. Validation, building an import context and restoring one all go to the same dialog
 * panel, so the wrapped and unwrapped views share one state.
 */
package com.calnolio.summa.parser.util;

import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.summa.client.sections.importconfiguration.ImportDialogPanel;
import com.calnolio.summa.client.sections.importconfiguration.SuSaParserImportContext;
import com.calnolio.summa.shared.SuSaParserAssignmentTableContext;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * A controller that allows the use of a {@link com.calnolio.summa.parser.util.DefaultImportDialogPanel}.
 */
public class DefaultImportDialogPanelController extends AbstractSuSaParserImportDialogPanelController {

	/**
	 * A wrapper for the main class, which logically wraps the {@link com.calnolio.summa.parser.util.DefaultImportDialogPanel} because
	 * {@link com.calnolio.summa.client.sections.importconfiguration.ImportDialogPanel} is expected.
	 */
	private class PanelWrapper implements ImportDialogPanel {
		private FormPanel formPanel = new FormPanel( UIText.DE( "Konfiguration" ), true );

		/**
		 * Runs after the formPanel initialiser. It nests the dialog panel's component at (0,0)
		 * filling both directions, with column 0 set to fill free space and to crunch if needed.
		 */
		private PanelWrapper() {
			dialogPanel.setFormPanelType(FormPanel.FormPanelType.SUB_FORM_PANEL);
			formPanel.add(0, 0, dialogPanel.getJPanel(), FormPanel.BOTH_FILL);
			formPanel.addColToFillIfSpaceAvailable(0);
			formPanel.setColToCrunchIfNecessary(0, 10);
		}

		public void activate() {
			dialogPanel.activate();
		}

		public void deactivate() {
			dialogPanel.deactivate();
		}

		@Override
		public LNPanel getJPanel() {
			// Returns the outer FormPanel that holds the dialog panel, not the dialog panel's own
			// component.
			return formPanel;
		}
	}

	private DefaultImportDialogPanel dialogPanel;
	private final PanelWrapper wrappedPanel;

	public DefaultImportDialogPanelController( SuSaParserAssignmentTableContext atContext, int aFLag ) {
		// Builds a config from the flag and uses UIText.NIL as the upper text, as the other
		// constructors without a UIText do.
		this( UIText.NIL, atContext, new DefaultImportDialogPanelConfig( aFLag ) );
	}

	public DefaultImportDialogPanelController( SuSaParserAssignmentTableContext atContext, DefaultImportDialogPanelConfig config ) {
		this( UIText.NIL, atContext, config );
	}

	public DefaultImportDialogPanelController( SuSaParserAssignmentTableContext atContext, DefaultImportDialogPanelConfig config, String[] exceptedValues ) {
		this( UIText.NIL, atContext, config, exceptedValues );
	}

	public DefaultImportDialogPanelController( @NotNull UIText upperUIText, SuSaParserAssignmentTableContext atContext, DefaultImportDialogPanelConfig config ) {
		// The dialog panel must be assigned before the wrapper is created, because the
		// PanelWrapper constructor reads it and would otherwise throw a NullPointerException.
		dialogPanel = new DefaultImportDialogPanel( upperUIText, atContext, config );
		wrappedPanel = new PanelWrapper();
	}

	public DefaultImportDialogPanelController( @NotNull UIText upperUIText, SuSaParserAssignmentTableContext atContext, DefaultImportDialogPanelConfig config, String[] exceptedValues ) {
		dialogPanel = new DefaultImportDialogPanel( upperUIText, atContext, config, exceptedValues );
		wrappedPanel = new PanelWrapper();
	}

	@Override
	public ImportDialogPanel getImportDialogPanel() {
		return wrappedPanel;
	}

	public DefaultImportDialogPanel getUnwrappedPanel() {
		return dialogPanel;
	}

	public boolean checkReadyForParsing() {
		return dialogPanel.validateInput();
	}

	public SuSaParserImportContext getSuSaParserImportContext() {
		return dialogPanel.createImportContext();
	}

	public void initBySuSaParserImportContext( SuSaParserImportContext context ) {
		// The context must be a DefaultImportContext; any other type makes this cast throw a
		// ClassCastException.
		dialogPanel.applyContext( (DefaultImportContext) context );
	}
}
