package com.calnolio.sarah.client.tree;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.doc.editor.actions.CreatePDFDocumentConfig;
import com.calnolio.lisa.doc.editor.actions.CreatePDFDocumentUserAction;
import com.calnolio.lisa.locale.UILocale;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.sarah.client.misc.CreateBookDocumentSource;
import com.calnolio.sarah.shared.misc.NodeInfoContainer;

import ln.base_data.i18n.UIName;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Actions for chapters of a book tree: print or save the chapter (the selected node and all below
 * it) as a PDF document, once for each language the chapter is offered in.
 */
public abstract class ChapterAdditionalUserActionListController implements AdditionalUserActionListController {

	@NotNull
	@Override
	public UserActionList createUserActionList(@NotNull TreeDataNodeSelection selection, @Nullable NodeInfoContainer nodeInfo,
			@NotNull UIContext ctx) {
		TreeDataNode[] selectedNodes = selection.getSelectedNodes();
		return selectedNodes.length == 1 ? createPDFUserActionList(selection, nodeInfo, ctx, false) : UserActionList.EMPTY_USER_ACTION_LIST;
	}

	/**
	 * The print and save actions for the single selected node, for each of its languages.
	 *
	 * @param separatorAfter whether a separator follows the actions (for actions added after them)
	 */
	@NotNull
	protected UserActionList createPDFUserActionList(@NotNull TreeDataNodeSelection selection, @Nullable NodeInfoContainer nodeInfo,
			@NotNull UIContext ctx, boolean separatorAfter) {
		UserActionList list = new UserActionList();
		TreeDataNode node = selection.getSelectedNodes()[0];
		UILocale[] locales = getUILocales(node, ctx);
		CreateBookDocumentSource.DocumentTitleProvider titleProvider = createDocumentTitleProvider();
		for (UILocale locale : locales) {
			String suffix = locales.length > 1 ? " (" + locale.getName() + ")" : "";
			CreatePDFDocumentUserAction print = new CreatePDFDocumentUserAction(ctx, UIName.DE("Ab dieser Ebene als PDF-Dokument drucken" + suffix),
					new CreateBookDocumentSource(ctx, node, locale, titleProvider), CreatePDFDocumentConfig.createPrint16());
			print.setTargetLanguage(locale);
			list.add(print);
			CreatePDFDocumentUserAction save = new CreatePDFDocumentUserAction(ctx, UIName.DE("Ab dieser Ebene als PDF-Dokument speichern" + suffix),
					new CreateBookDocumentSource(ctx, node, locale, titleProvider), CreatePDFDocumentConfig.createSave16());
			save.setTargetLanguage(locale);
			list.add(save);
		}
		if (separatorAfter) {
			list.addSeparator();
		}
		return list;
	}

	/** The languages the documents of the node are made in; German by default. */
	@NotNull
	protected UILocale[] getUILocales(@NotNull TreeDataNode node, @NotNull UIContext ctx) {
		return new UILocale[] {UILocale.German};
	}

	/** Titles the documents; with the name of the chapter's node by default. */
	@NotNull
	protected CreateBookDocumentSource.DocumentTitleProvider createDocumentTitleProvider() {
		return new CreateBookDocumentSource.DefaultDocumentTitleProvider();
	}
}
