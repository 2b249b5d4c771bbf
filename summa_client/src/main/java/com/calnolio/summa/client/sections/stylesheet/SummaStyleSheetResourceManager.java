/*
 * Supplies the style sheet editor with resources from the server: it tells whether an object is a
 * font resource, lists TrueType fonts as name and ID pairs, and turns stored objects into
 * styleable root nodes. The external style sheet list begins with a bundled default style sheet,
 * when that copies and parses, followed by the server's style sheets resolved one by one through
 * resolveStyleableRootNode. A server error in either list method shows an error message and gives
 * an empty list. A failure while resolving a single object gives null for that object.
 */
package com.calnolio.summa.client.sections.stylesheet;

import com.calnolio.common.dom.base.node.DOMImportExportHandler;
import com.calnolio.common.dom.base.style.StyleableDOMRootNode;
import com.calnolio.common.dom.stylesheet.StyleSheetResourceManager;
import com.calnolio.common.dom.stylesheet.elements.resources.font.FontConfigContainer;
import com.calnolio.common.dom.stylesheet.xml.StyleSheetXMLStreamHandler;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.license.legacy.LicenseException;
import com.calnolio.lisa.ui.UIController;
import com.calnolio.lisa.util.filehandling.DefaultTempFile;
import com.calnolio.lisa.widgets.dialogs.LNExceptionDialogCreator;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.misc.ResourceManager;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.CorporateDesignServlet;
import com.calnolio.summa.client.SummaDOMExternalAccessManager;
import com.calnolio.summa.client.sections.script.etlprocesses.AbstractScriptETLProcess;
import com.calnolio.summa.shared.communication.servlet.imdb.StyleSheetServlet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_io_old.IOService;

import org.jetbrains.annotations.NotNull;

public class SummaStyleSheetResourceManager implements StyleSheetResourceManager
{

	/**
	 * Reads identifiable views by object ID; isFontResource and getStyleableRootNode both use it.
	 */
	private final SummaDOMExternalAccessManager m_externalAccessManager;

	public SummaStyleSheetResourceManager(SummaDOMExternalAccessManager _externalAccessManager)
	{
		m_externalAccessManager = _externalAccessManager;
	}

	@Override
	public boolean isFontResource(long _resourceID)
	{
		// A missing view counts as not a font; otherwise only this exact delegate class name
		// matches.
		IdentifiableView view = m_externalAccessManager.readIdentifiableView(_resourceID);
		return
			view != null &&
			view.getDelegateClass().equals("com.calnolio.sarah.database.model.corporatedesign.elements.CorporateDesignFontResource");
	}

	@NotNull
	@Override
	public List<FontConfigContainer> getTrueTypeFonts()
	{
		try
		{
			// Each font view becomes a FontConfigContainer holding its name and object ID, in the
			// order the servlet returns them.
			CorporateDesignServlet servlet = ServletAccess.get(CorporateDesignServlet.class);
			List<IdentifiableView> fontViews = servlet.readTrueTypeFonts();
			List<FontConfigContainer> res = new ArrayList<>();
			for (IdentifiableView fontView : fontViews)
			{
				res.add(new FontConfigContainer(fontView.getName(), fontView.getObjectID()));
			}
			return res;
		} catch (ServerAccessException e)
		{
			// The message is shown with no parent context, and control falls through to the empty
			// list below.
			ServerAccessUIUtil.showErrorMessage(null, e);
		}
		return Collections.emptyList();
	}

	@Override
	public StyleableDOMRootNode getStyleableRootNode(long _objectId)
	{
		// A null lookup result passes straight through, and resolveStyleableRootNode returns null
		// for it.
		IdentifiableView dbObject = m_externalAccessManager.readIdentifiableView(_objectId);
		return resolveStyleableRootNode(dbObject);
	}

	@NotNull
	@Override
	public List<StyleableDOMRootNode> getExternalStyleSheetList(String _filterText)
	{
		try
		{
			StyleSheetServlet servlet = ServletAccess.get(StyleSheetServlet.class);
			List<IdentifiableView> styleSheetList = servlet.readStyleSheetList(_filterText);
			List<StyleableDOMRootNode> styleSheets = new ArrayList<>(styleSheetList.size());

			// The default sheet goes in first, so it precedes the server's sheets; three server
			// sheets give four entries when the default loads.
			addDefaultStyleSheet(styleSheets);

			for (IdentifiableView dbStyleSheet : styleSheetList)
			{
				// Each server sheet is resolved by its delegate class, and the servlet's order is
				// kept.
				styleSheets.add(resolveStyleableRootNode(dbStyleSheet));
			}
			return styleSheets;
		} catch (ServerAccessException e)
		{
			ServerAccessUIUtil.showErrorMessage(null, e);
		} catch (IOException e)
		{
			// ignore
		}
		// Reached only after a caught error, so callers get an empty list rather than a partial
		// one.
		return Collections.emptyList();
	}

	private void addDefaultStyleSheet(List<StyleableDOMRootNode> _styleSheets) throws IOException
	{
		//Copy the bundled default style sheet to a temp file and load it from there
		File defaultStyleFile;
		try
		{
			// The temp file has a fixed name, so each call writes the bundled content over the
			// same file.
			defaultStyleFile = DefaultTempFile.getOrCreateTempFile("CalnoLioDefaultStyle.lnstil");
			IOService.get()
				.copyAndCloseStreams(
					SummaStyleSheetResourceManager.this
						.getClass()
						.getClassLoader()
						.getResourceAsStream("com/calnolio/lisa/default/CalnoLioStyle.lnstil"),
					new FileOutputStream(defaultStyleFile));
		}
		catch (IOException ignored)
		{
			// If the copy fails, no default entry is added and the list keeps its current content.
			return;
		}

		DOMImportExportHandler domIOHandler = DOMImportExportHandler.createHandlerForDOMExecution();
		try
		{
			// The copied file is parsed with the style sheet XML handler and cast to a root node;
			// a load or license failure leaves the list unchanged.
			_styleSheets.add((StyleableDOMRootNode)domIOHandler.load(defaultStyleFile, new StyleSheetXMLStreamHandler()));
		}
		catch (IOException | LicenseException ignored)
		{
		}
	}

	/**
	 * Picks a resource creator from the delegate class: style sheet nodes, and the object with ID
	 * 4552, use the style sheet creator; script nodes and script hierarchy elements use the script
	 * creator; dashboards use the dashboard creator. A null object or any other class gives null.
	 * An IO failure shows a titled error dialog, while server-access and license failures give
	 * null without a message.
	 */
	private StyleableDOMRootNode resolveStyleableRootNode(IdentifiableView _dbObject)
	{
		try
		{
			if (_dbObject == null)
			{
				return null;
			}

			try
			{
				if(_dbObject.getDelegateClass().equals("com.calnolio.summa.database.model.stylesheet.StyleSheetNode") || _dbObject.getObjectID() == 4552L)
				{
					return (StyleableDOMRootNode) ResourceManager.getInstance().readResource(null, _dbObject, ResourceManager.STYLE_SHEET_RESOURCE_CREATOR);
				}
				else if(_dbObject.getDelegateClass().equals("com.calnolio.summa.database.model.script.ScriptNode") ||
					_dbObject.getDelegateClass().equals("com.calnolio.summa.database.model.script.ScriptHierarchyElement"))
				{
					return (StyleableDOMRootNode) ResourceManager.getInstance().readResource(null, _dbObject, AbstractScriptETLProcess.SCRIPT_RESOURCE_CREATOR);
				}
				else if(_dbObject.getDelegateClass().equals("com.calnolio.summa.database.model.dashboard.DashboardNode"))
				{
					return (StyleableDOMRootNode) ResourceManager.getInstance().readResource(null, _dbObject, ResourceManager.DASHBOARD_RESOURCE_CREATOR);
				}
			}
			catch (ServerAccessException e)
			{
				// The exception rethrown here is caught by the outer handler below, which returns
				// null.
				throw unwrapServerAccessException(e);
			}
		}
		catch (ServerAccessException e)
		{
			return null;
		}
		catch (IOException e)
		{
			// The dialog is attached to the UI context of the current UI container.
			LNExceptionDialogCreator.newDialog(UIController.getInstance().getCurrentUIContainer().getUIContext())
					.withTitle(UIText.DE("Stilvorlage"))
					.withMessage(LNException.getMessageDataFrom(e))
					.withThrowable(e)
					.show();
			return null;
		}
		catch (LicenseException e)
		{
			return null;
		}
		return null;
	}

	/**
	 * Returns the given exception unchanged.
	 */
	private static ServerAccessException unwrapServerAccessException(ServerAccessException _e)
	{
		return _e;
	}
}
