/*
 * Builds an expense-category explorer section, hides the nodes the caller passes in, and shows the
 * section in a dialog whose result goes back to the caller. Before a commit is accepted, the
 * selected explorer nodes are checked one by one. The first node that is not an
 * ExpenseCategoryDataContainer, is not activated, or is drawn in the gray row format yields a
 * message. That message is shown in an error box and the commit is refused.
 */
package com.calnolio.adam.client.sections.project;

import com.calnolio.adam.shared.ExpenseCategoryDataContainer;
import com.calnolio.lisa.application.viewconfig.AppFrameViewConfig;
import com.calnolio.lisa.applicationframe.section.DefaultExplorerDetailSection;
import com.calnolio.lisa.applicationframe.section.SectionGeneratorConfig;
import com.calnolio.lisa.panelwidgets.DefaultExplorerDetailSectionDialogCreator;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.Resources;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.sarah.client.misc.DialogSectionClass;

import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.other.Symbol;
import ln.ui_x.XComponent;

import org.jetbrains.annotations.NotNull;

class ExpenseCategoryDialogCreator extends DefaultExplorerDetailSectionDialogCreator{
	
	static DefaultExplorerDetailSectionDialogCreator.Result showDialog(@NotNull XComponent parent, @NotNull UIContext context,
																		@NotNull AppFrameViewConfig viewConfig, @NotNull List explorerNodes){
		// The section has to exist before its explorer's view model can be reached and used to
		// hide nodes.
		DefaultExplorerDetailSection detailSection = createCategorySection(context, viewConfig);
		
		//Uebergebene Knoten ausblenden
		ExpenseCategoryTreeViewModel categoryViewModel = (ExpenseCategoryTreeViewModel) detailSection.getExplorer().getViewModel();
		// The cast assumes the generated explorer uses an ExpenseCategoryTreeViewModel; any other
		// view model throws a ClassCastException here.
		categoryViewModel.showNot(explorerNodes);
		
		//Dialog mit Sektion anzeigen
		return newBuilder(context.getUiContainer().getXWindow(), new ExpenseCategoryDialogCreator(context), UIText.DE("Spesenkategorien"))
					.setSection(detailSection)
					.setMinimumSize(350, 550)
					.createAndShow();
	}
	
	private ExpenseCategoryDialogCreator(@NotNull UIContext context){
		super(context);
	}
	
	private static DefaultExplorerDetailSection createCategorySection(UIContext context, AppFrameViewConfig viewConfig){
		SectionGeneratorConfig config = new SectionGeneratorConfig(context.getXWindow(), context.getUiContainer(), viewConfig);
		DialogSectionClass dSectionClass = new DialogSectionClass("expenseCategory", UIName.DE("Spesen"), Symbol.NIL, -1L);
		ExpenseCategorySectionGenerator sectionGenerator = new ExpenseCategorySectionGenerator();
		// The generator's result is cast directly, so the generator must produce a
		// DefaultExplorerDetailSection for this dialog to work.
		DefaultExplorerDetailSection detailSection = (DefaultExplorerDetailSection) sectionGenerator.generate(config, dSectionClass);
		
		// With the detail panel hidden, only the category tree is visible in the dialog.
		detailSection.setDetailPanelVisible(false);
		detailSection.setDividerLocation(190);
		return detailSection;
	}
	
	protected boolean shouldCommit(){
		Data errorMessage = findInvalidNode();
				
		// NIL means every selected node passed the checks; any other value is the message text,
		// and returning false refuses the commit.
		if(!errorMessage.isNIL()){
			LNOptionPane.showErrorMessage(notNullDialog(), UIText.DE("Spesenkategorie hinzufügen"), errorMessage);
			return false;
		}
		return true;
	}

	@Override
	protected Object[] getSelectedNodes(){
		// Reads the selection from this dialog's own section explorer, which is the tree built by
		// createCategorySection.
		return getSelectedNodes(getSection().getExplorer());
	}
	
	private Data findInvalidNode(){
		// Checks run in selection order and stop at the first offending node. With a selection of
		// root then an inactive category, only the root message is returned. An empty selection
		// returns UIText.NIL and lets the commit through.
		for(Object object : getSelectedNodes()){
			if(!(object instanceof ExpenseCategoryDataContainer)){
				return UITextBlock.DE("Der Wurzelknoten kann nicht hinzugefügt werden.\nBitte wählen Sie eine Spesenkategorie.");
			}
			else if(!((ExpenseCategoryDataContainer) object).isActivated()){
				return UIText.textDE("Die Spesenkategorie %1 ist nicht aktiv.").param("%1", ((ExpenseCategoryDataContainer)object).getNameData()).build();
			}
			else if(((ExpenseCategoryDataContainer) object).getRowFormatID() == Resources.FORMAT_CONTENT_GRAY){
				return UIText.textDE("Die Spesenkategorie %1 ist bereits in der Spesenabrechnung enthalten.").param("%1", ((ExpenseCategoryDataContainer)object).getNameData()).build();
			}
		}
		return UIText.NIL;		
	}
}
