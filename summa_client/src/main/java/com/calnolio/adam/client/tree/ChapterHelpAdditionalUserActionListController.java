/*
 * Builds the context actions for one selected node in a help chapter tree. It starts from the
 * inherited PDF action list, then appends help-topic reports, link tools and a paste action.
 * Before the other actions are appended, each PDF creation action in the list gets a template tab
 * provider. That provider is built from the PDF template configuration of a help project node
 * found on the selection's path to the root. For help topic and help topic root nodes, the locale
 * list and the document titles come from the help servlet; all other nodes use the inherited
 * behaviour. A server error is shown to the user, and the code then carries on with defaults.
 */
package com.calnolio.adam.client.tree;

import com.calnolio.adam.client.sections.help.HelpTopicNodeObserveContentChangesReportAction;
import com.calnolio.adam.client.sections.help.HelpTopicNodeShowMissingTranslationsAction;
import com.calnolio.adam.client.sections.help.HelpTopicNodeToDosReportAction;
import com.calnolio.adam.client.sections.help.HelpTopicNodesInProgressReportAction;
import com.calnolio.adam.client.sections.help.HelpTopicPDFTemplateConfigurationPanel;
import com.calnolio.adam.client.sections.help.HelpTopicShowAllLinksUserAction;
import com.calnolio.adam.shared.PdfTemplateConfigContainer;
import com.calnolio.adam.shared.communication.servlet.imdb.AdamHelpServlet;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.misc.TranslationUtil;
import com.calnolio.lisa.applicationframe.UIContainer;
import com.calnolio.lisa.doc.editor.actions.CreatePDFDocumentUserAction;
import com.calnolio.lisa.doc.editor.actions.PdfTemplatesTabProvider;
import com.calnolio.lisa.doc.pdf.AdditionalPdfPageProvider;
import com.calnolio.lisa.locale.UILocale;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.UserAction;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.misc.CreateBookDocumentSource;
import com.calnolio.sarah.client.tree.ChapterAdditionalUserActionListController;
import com.calnolio.sarah.client.tree.TreeDataNodeSelection;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.misc.LinkTreeDataNode;
import com.calnolio.sarah.shared.misc.NodeInfoContainer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import ln.base_data.locale.LanguageTag;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

public final class ChapterHelpAdditionalUserActionListController extends ChapterAdditionalUserActionListController
{

	@Override
	public UserActionList createUserActionList(TreeDataNodeSelection selection, NodeInfoContainer nodeInfo, UIContext ctx)
	{
		TreeDataNode[] selectedNodes = selection.getSelectedNodes();
		// A multi-selection gets the shared empty list. An empty selection is not guarded, so
		// selectedNodes[0] below needs at least one selected node.
		if (selectedNodes.length > 1)
		{
			return UserActionList.EMPTY_USER_ACTION_LIST;
		}

		// The PDF actions are created first so that addPdfTemplateTabs can find the
		// CreatePDFDocumentUserAction entries among them. The actions appended after that call are
		// never touched by it.
		UserActionList userActionList = createPDFUserActionList(selection, nodeInfo, ctx, true);

		TreeDataNode selectedNode = selectedNodes[0];
		
		// This runs before a link node is replaced by its owner, so the project lookup walks the
		// path of the node exactly as it was selected.
		addPdfTemplateTabs(ctx, userActionList, selectedNode);

		// For a link node, every action added after this point works on the node that owns the
		// link.
		if (selectedNode instanceof LinkTreeDataNode)
		{
			selectedNode = ((LinkTreeDataNode) selectedNode).getOwner();
		}

		userActionList.add(new HelpTopicNodeToDosReportAction(ctx, selectedNode));

		userActionList.add(new HelpTopicNodesInProgressReportAction(ctx, selectedNode));

		userActionList.add(new HelpTopicNodeObserveContentChangesReportAction(ctx, selectedNode));
		userActionList.add(new HelpTopicNodeShowMissingTranslationsAction(ctx, selectedNode));

		userActionList.addSeparator();

		userActionList.add(new HelpTopicShowAllLinksUserAction(ctx, selectedNode));

		// Only the variant with the false flag is added here;
		// HelpAdditionalUserActionListController adds both variants.
		userActionList.add(new IllegalLinkReportAction(ctx, selectedNode, false));
		userActionList.add(new PasteWithLinkCorrectionAction(ctx, selectedNode, selection.isPasteActionEnabled()));

		return userActionList;
	}

	@Override
	protected UILocale[] getUILocales(TreeDataNode node, UIContext ctx)
	{
		// For example, a help topic node gets German plus the foreign translatable locales when
		// the secondary language is enabled. A node of any other kind gets the locales of the
		// superclass.
		if (isHelpTopicOrRootNode(node))
		{
			return getTranslatableUILocales(node, ctx);
		}
		else
		{
			return super.getUILocales(node, ctx);
		}
	}

	@Override
	protected CreateBookDocumentSource.DocumentTitleProvider createDocumentTitleProvider()
	{
		return new HelpTopicDocumentTitleProvider();
	}

	private static boolean isHelpTopicOrRootNode(TreeDataNode candidate)
	{
		// The node's delegate class name must match one of these two fully qualified names
		// exactly; any other delegate class, including other help model classes, counts as false.
		return Util.equals(candidate.getDelegateClass(), "com.calnolio.adam.database.model.help.HelpTopicRootNode") || Util.equals(candidate.getDelegateClass(), "com.calnolio.adam.database.model.help.HelpTopicNode");
	}

	private UILocale[] getTranslatableUILocales(TreeDataNode help, UIContext ctx)
	{
		// German is always the first entry. If the secondary language is off, or the server query
		// fails, German is the only entry. With two foreign locales, the array has length 3:
		// German at index 0 and the foreign locales at indexes 1 and 2, in the order
		// TranslationUtil returns them.
		if (!isSecondaryLanguageEnabled(help, ctx))
		{
			return new UILocale[] { UILocale.German };
		}
		UILocale[] foreignTranslatableUILocales = TranslationUtil.getForeignTranslatableUILocales();
		UILocale[] uiLocales = new UILocale[foreignTranslatableUILocales.length + 1];
		uiLocales[0] = UILocale.German;
		System.arraycopy(foreignTranslatableUILocales, 0, uiLocales, 1, foreignTranslatableUILocales.length);
		return uiLocales;
	}

	private boolean isSecondaryLanguageEnabled(TreeDataNode helpNode, UIContext ctx)
	{
		try
		{
			// If the server query fails, the error is shown and the method returns false, so the
			// caller falls back to German only.
			return ServletAccess.get(AdamHelpServlet.class).readIsSecondaryLanguageEnabled(helpNode.getObjectID());
		}
		catch (ServerAccessException ae)
		{
			ServerAccessUIUtil.showErrorMessage(ctx, ae);
		}
		return false;
	}

	private void addPdfTemplateTabs(UIContext ctx, UserActionList userActionList, TreeDataNode selectedNode)
	{
		// The path is copied into an ArrayList because the list must be mutable before it can be
		// reversed. After the reversal, findFirst returns the HelpProjectNode that comes last in
		// the order getPathToRoot delivers. If there is no project node, the result is -1.
		List<TreeDataNode> pathToRoot = new ArrayList<>(Arrays.asList(selectedNode.getPathToRoot()));
		Collections.reverse(pathToRoot);
		final long projectId = pathToRoot.stream()
				.filter(l -> l.getDelegateClass().equals("com.calnolio.adam.database.model.help.HelpProjectNode"))
				.map(IdentifiableView::getObjectID).findFirst().orElse(-1l);
		// With no project (-1), or with an ID of 0, nothing is attached and the PDF actions keep
		// their default template handling.
		if (projectId > 0)
		{
			final PdfTemplateConfigContainer pdfTemplateConfig;
			try
			{
				pdfTemplateConfig = ServletAccess.get(AdamHelpServlet.class).readPdfTemplateConfig(projectId);
				// The predicate is handed to applyToActions and tested again inside the consumer,
				// so the cast below only ever applies to a CreatePDFDocumentUserAction.
				final Predicate<UserAction> filter = action -> action instanceof CreatePDFDocumentUserAction;
				userActionList.applyToActions(filter, action -> {
					if (filter.test(action))
					{
						// Each PDF action gets its own provider, because a provider caches a
						// single panel built for one target language.
						final HelpPdfTemplatesTabProvider pdfTemplatesTabProvider = new HelpPdfTemplatesTabProvider(pdfTemplateConfig, ctx.getUiContainer());
						final CreatePDFDocumentUserAction createPDFDocumentUserAction = (CreatePDFDocumentUserAction) action;
						pdfTemplatesTabProvider.setLanguageTag(createPDFDocumentUserAction.getTargetLanguage().getLanguageTag());
						createPDFDocumentUserAction.setPdfTemplatesTabProvider(pdfTemplatesTabProvider);
					}
				});
			}
			catch (ServerAccessException ae)
			{
				ServerAccessUIUtil.showErrorMessage(ctx, ae);
			}
		}
	}

	private static class HelpTopicDocumentTitleProvider extends CreateBookDocumentSource.DefaultDocumentTitleProvider
	{
		@Override
		public String getDocumentTitle(UIContext ctx, TreeDataNode documentRootNode, UILocale locale)
		{
			if (isHelpTopicOrRootNode(documentRootNode))
			{
				try
				{
					// The title is the node's name translated for the locale key. If the read
					// fails, the error is shown and the code falls through to the default title.
					return ServletAccess.get(AdamHelpServlet.class).readTranslatedName(documentRootNode.getObjectID(), locale.getKey());
				}
				catch (ServerAccessException ae)
				{
					ServerAccessUIUtil.showErrorMessage(ctx, ae);
				}
			}

			return super.getDocumentTitle(ctx, documentRootNode, locale);
		}
	}
	
	private static class HelpPdfTemplatesTabProvider implements PdfTemplatesTabProvider
	{
		private final PdfTemplateConfigContainer templateConfig;
		private final UIContainer uiContainer;
		/**
		 * This must be set before the first getter call. The panel is built once, with whatever
		 * tag is stored at that moment, and later calls to setLanguageTag do not rebuild it.
		 */
		private LanguageTag languageTag;
		/**
		 * One lazily built panel serves as both the extra tab and the additional page provider;
		 * whichever getter is called first creates it.
		 */
		private HelpTopicPDFTemplateConfigurationPanel configurationPanel;
		
		private HelpPdfTemplatesTabProvider(@NotNull PdfTemplateConfigContainer templateConfig, @NotNull UIContainer uiContainer)
		{
			this.templateConfig = templateConfig;
			this.uiContainer = uiContainer;
		}
		
		@NotNull
		@Override
		public LNPanel getAdditionalTab()
		{
			if (configurationPanel == null)
			{
				configurationPanel = createConfigurationPanel();
			}
			return configurationPanel;
		}
		
		@NotNull
		private HelpTopicPDFTemplateConfigurationPanel createConfigurationPanel()
		{
			return new HelpTopicPDFTemplateConfigurationPanel(uiContainer, templateConfig, languageTag);
		}
		
		public void setLanguageTag(@NotNull LanguageTag languageTag)
		{
			this.languageTag = languageTag;
		}
		
		@NotNull
		@Override
		public AdditionalPdfPageProvider getAdditionalPageProvider()
		{
			if (configurationPanel == null)
			{
				configurationPanel = createConfigurationPanel();
			}
			return configurationPanel;
		}
	}

}
