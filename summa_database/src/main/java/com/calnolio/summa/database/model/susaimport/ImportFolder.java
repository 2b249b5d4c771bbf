/*
 * Models a folder in a tree of imports that may hold only subfolders of its own type and
 * SuSaImport entries, a rule that validate enforces. A folder without a parent acts as the root:
 * it gets a fixed German display name and no help ID. For scheduled auto-execution,
 * getAutoTaskExecutionContext walks the whole subtree through getSuSaImportIterator. It turns
 * every import found into a panel data map with parser settings added, and passes the array to the
 * refresh context together with the license and the display name.
 */
package com.calnolio.summa.database.model.susaimport;

import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.identifiable.database.model.folder.FolderElementIteratorTree;
import com.calnolio.identifiable.database.notification.ClassNotificationKey;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.misc.ObjectIDNavigationPoint;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.sarah.database.model.AbstractFolder;
import com.calnolio.sarah.database.model.autoexecute.AutoTaskable;
import com.calnolio.sarah.server.license.LicenseController;
import com.calnolio.sarah.shared.autoexecute.AutoExecutionClassContext;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.autoexecute.RefreshScheduledImportsAutoExecutionContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.NameData;
import ln.base_util.IteratorUtil;
import ln.base_util.Tree;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/**
 * Imports folder
 *
 */
public class ImportFolder extends AbstractFolder implements ImportElement, AutoTaskable, DefaultObjectGraphMember
{


	/**
	 * Shared by every instance, so all import folders report the same notification key.
	 */
	private static ClassNotificationKey notificationKey = new ClassNotificationKey(ImportFolder.class.getName());
	

	public ImportFolder(NameData p_name)
	{
		super(p_name);
	}

	/**
	 * Copy constructor, reached only through createFolderCopy.
	 */
	private ImportFolder(ImportFolder p_original)
	{
		super(p_original);
	}

	public ImportFolder(LNElement p_xml)
	{
		super(p_xml);
	}

	public ImportFolder(long p_id, NameData p_panelName) {
		super(p_id, p_panelName);
	}

	/**
	 * Collects the imports of the entire subtree, not just direct children, into a list first so
	 * the result array can be sized. Each entry is the import's panel data map with parserID and
	 * parserContext from its data source added. For example, one import held directly plus two in
	 * a subfolder yield three maps. An empty subtree yields an empty array.
	 */
	public Map[] getSuSaImportsMaps() {
		List<SuSaImport> imports = new ArrayList<SuSaImport>();
		Iterator<SuSaImport> iterator = getSuSaImportIterator();
		try
		{
			while (iterator.hasNext())
			{
				imports.add(iterator.next());
			}
		}
		catch (IllegalUserActionException p_e)
		{
			throw unwrapUserAction(p_e);
		}
		Map[] result = new Map[imports.size()];
		for (int p_i = 0; p_i < imports.size(); p_i++)
		{
			SuSaImport suSaImport = imports.get(p_i);
			result[p_i] = suSaImport.getPanelData();
			result[p_i].put("parserID", suSaImport.getDataSource().getParserID());
			result[p_i].put("parserContext", suSaImport.getDataSource().getParserContext());
		}
		return result;
	}

	@Override
	public AutoExecutionClassContext getAutoTaskExecutionContext()
	{
		return new RefreshScheduledImportsAutoExecutionContext(getSuSaImportsMaps(), LicenseController.getInstance().getLicense(), getNameAsString());
	}

	@Override
	@NotNull
	public NameData getNameData()
	{
		try
		{
			// A folder without a parent is the root, and it always shows the fixed name instead of
			// its stored one.
			if (getParent() == null)
			{
				return (NameData) UIName.DE("Datenimporte");
			}
		}
		catch (IllegalUserActionException p_e)
		{
			throw unwrapUserAction(p_e);
		}
		return super.getNameData();
	}

	@Override
	public String getNameAsString()
	{
		return DisplayDataFormatContextManager.toDisplayString(getNameData());
	}

	@Override
	public AttributableDimensionType getAttributableDimensionType()
	{
		return null;
	}

	@Override
	public NotificationKey getNotificationKey()
	{
		return notificationKey;
	}


	@Override
	public short getChangeEventCategoryID()
	{
		return 112;
	}
	
	@Override
	public final InternalNavigationPoint createNavigationPoint()
			throws NavigationException
	{
		// Navigation targets the folder by object ID and requires the SHOW_IMPORT permission.
		return new ObjectIDNavigationPoint("importCombinedSection_", getNameData(), getObjectID()).checkPermission(SummaPermissions.ImportPermissions.SHOW_IMPORT);
	}

	@Override
	protected HelpID getFolderElementHelpID()
	{
		try
		{
			// The root folder has no help page; every nested folder shares the ImportFolder help
			// ID.
			if (getParent() == null)
			{
				return null;
			}
		}
		catch (IllegalUserActionException p_e)
		{
			throw unwrapUserAction(p_e);
		}
		return HelpID.create("ImportFolder");
	}

	@Override
	protected ImportFolder createFolderCopy()
	{
		return new ImportFolder(this);
	}

	@Override
	protected boolean isChildElementCopyable(FolderElement p_fe)
	{
		// Reports every child as not copyable to the base folder's copy logic.
		return false;
	}

	@Override
	protected int getRootFolderListIndex()
	{
		return 0;
	}

	@Override
	protected void validate(FolderElement p_fe) throws IllegalUserActionException
	{
		try
		{
			// Only import folders and SuSaImport entries are accepted as children; any other
			// element is rejected with a user-facing message that names it.
			if (p_fe instanceof ImportFolder)
			{
				return;
			}
		}
		catch (IllegalUserActionException p_e)
		{
			throw unwrapUserAction(p_e);
		}
		try
		{
			if (p_fe instanceof SuSaImport)
			{
				return;
			}
		}
		catch (IllegalUserActionException p_e)
		{
			throw unwrapUserAction(p_e);
		}
		try
		{
			throw new IllegalUserActionException(UIText.textDE("Das Element '%1' kann nicht eingefügt werden, da es weder ein Import-Ordner, noch ein Import ist!").param("%1", (Data) p_fe.getName()).build());
		}
		catch (IllegalUserActionException p_e)
		{
			throw unwrapUserAction(p_e);
		}
	}

	@Override
	protected FolderElement createChildByXMLElement(LNElement p_xml)
	{
		// Every child element read from XML is rebuilt as a SuSaImport.
		return new SuSaImport(p_xml);
	}

	/**
	 * Left empty: no folder-specific data is added to a child's XML element.
	 */
	@Override
	protected void enrichChildXMLElement(LNElement p_xml, FolderElement p_fe)
	{
	}

	private static IllegalUserActionException unwrapUserAction(IllegalUserActionException p_e)
	{
		return p_e;
	}

	/**
	 * Walks every element below this folder through a tree iterator, keeps only SuSaImport entries
	 * and casts them, so callers get a typed iterator with subfolders skipped.
	 */
	private Iterator<SuSaImport> getSuSaImportIterator()
	{
		return new IteratorUtil.UnwrapIterator<SuSaImport, ImportElement>(new IteratorUtil.FilterIterator<ImportElement>(IteratorUtil.getTreeIterator((Tree) new FolderElementIteratorTree(this)))
		{
			@Override
			public boolean accept(ImportElement p_ie)
			{
				return p_ie instanceof SuSaImport;
			}
		})
		{
			@Override
			public SuSaImport unwrap(ImportElement p_ie)
			{
				return (SuSaImport) p_ie;
			}
		};
	}



	/**
	 * Both remaining constructors hand their construction element straight to the base class.
	 */
	public ImportFolder(LogConstructorElement p_arg)
	{
		super(p_arg);
	}
	public ImportFolder(InstanceConstructorElement p_arg)
	{
		super(p_arg);
	}
}
