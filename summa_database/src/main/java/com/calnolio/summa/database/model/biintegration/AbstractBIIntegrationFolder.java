/*
 * Shared base for folders of the BI integration tree: it fixes write access to the
 * MODIFY_BI_INTEGRATION permission, requires SHOW_BI_INTEGRATION to navigate to a folder, and keys
 * change notifications by the concrete class name. The constructors take a name, an XML element,
 * an ID with a name, a folder to copy, or a log or instance constructor element, and each passes
 * straight to AbstractFolder.
 */
package com.calnolio.summa.database.model.biintegration;

import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.identifiable.database.notification.ClassNotificationKey;
import com.calnolio.identifiable.shared.misc.ObjectIDNavigationPoint;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.sarah.database.model.AbstractFolder;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.sarah.shared.misc.SarahPermissions;

import java.util.Set;

import ln.base_data.permission.Permission;
import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/**
 * Base class for the folders of the BI integration tree.
 */
public abstract class AbstractBIIntegrationFolder extends AbstractFolder
		implements BIIntegrationTreeElement, DefaultObjectGraphMember {

	/**
	 * One shared immutable set, returned by every folder's getWriteAccessPermissions.
	 */
	private static Set<Permission> modifyPermissions = Set.of(SarahPermissions.BIIntegrationPermission.MODIFY_BI_INTEGRATION);
	private static int instanceCount = 0;

	protected AbstractBIIntegrationFolder(NameData nameData) {
		super(nameData);
	}

	protected AbstractBIIntegrationFolder(LNElement element) {
		super(element);
	}

	protected AbstractBIIntegrationFolder(long objectID, NameData nameData) {
		super(objectID, nameData);
	}

	protected AbstractBIIntegrationFolder(AbstractBIIntegrationFolder copyFrom) {
		super(copyFrom);
	}

	/**
	 * Every child is copied along when the folder is copied, whatever its type.
	 */
	@Override
	protected boolean isChildElementCopyable(FolderElement child) {
		return true;
	}

	@Override
	public AttributableDimensionType getAttributableDimensionType() {
		return null;
	}

	/**
	 * Final, so all subclasses navigate the same way: the point is built from the
	 * "businessIntelligenceIntegration_" prefix, the folder's name and its object ID, and is gated
	 * by SHOW_BI_INTEGRATION.
	 */
	@Override
	public final InternalNavigationPoint createNavigationPoint() throws NavigationException {
		return new ObjectIDNavigationPoint("businessIntelligenceIntegration_", getNameData(), getObjectID())
			.checkPermission(SarahPermissions.BIIntegrationPermission.SHOW_BI_INTEGRATION);
	}

	@Override
	public short getChangeEventCategoryID() {
		return 21;
	}

	/**
	 * Built from getClass(), so all instances of one subclass share a key, while different
	 * subclasses get different keys.
	 */
	@Override
	public NotificationKey getNotificationKey	() {
		return new ClassNotificationKey(getClass().getName());
	}

	@Override
	@NotNull
	public Set<Permission> getWriteAccessPermissions() {
		return modifyPermissions;
	}

 	/** constructor for log recovery */
	public AbstractBIIntegrationFolder(LogConstructorElement element) {
      super(element);
   }

 	public AbstractBIIntegrationFolder(InstanceConstructorElement element) {
 		super(element);
 	}
}
