package com.calnolio.sarah.servlet.communication.imdb.datamodel;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.identifiable.database.notification.IdentifiableEditEvent;
import com.calnolio.identifiable.database.notification.ModelEvent;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.database.model.tree.multidimension.DimensionKey;
import com.calnolio.sarah.database.model.tree.multidimension.InnerMultidimensionalTree;
import com.calnolio.sarah.database.model.tree.multidimension.MultidimensionalTree;
import com.calnolio.sarah.shared.communication.datamodel.MultidimensionalTreeDMG;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.sarah.shared.misc.DimensionsDataModelGeneratorParameter;
import com.calnolio.sarah.shared.misc.TreeDimension;

import java.util.EnumMap;
import java.util.Map;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The inner tree of a multidimensional tree for the dimension elements of the parameter. The client's root
 * stands for the multidimensional tree (its object ID, so the client first fetches the inner tree before it
 * creates or pastes there) and shows the children of the inner tree's root; while the elements have no
 * inner tree yet it shows none, until one is made.
 */
public class MultidimensionalTreeDMGImpl extends TreeDMGImpl implements MultidimensionalTreeDMG {

	@Override
	protected void checkReadable(@Nullable Identifiable object) throws ServerAccessException {
		// A null object (no identifiable under the ID) fails this instanceof test as well, so it
		// gets the same error as a wrong type.
		if (!(object instanceof MultidimensionalTree)) {
			throw new ServerAccessException(UIText.DE("Das Element ist keine mehrdimensionale Verzeichnisstruktur."));
		}
		if (!com.calnolio.permission.SecurityManager.current().hasPermission(((MultidimensionalTree) object).getPermission(false))) {
			throw new ServerAccessException(UIText.DE("Keine Berechtigung für diese Verzeichnisstruktur."));
		}
	}

	@Override
	protected TreeDataModel createTreeDataModel() {
		MultidimensionalTree tree = getMultidimensionalTree();
		// Registering the multidimensional tree's key is what routes its edit events to
		// modelChanged below, where a newly made inner tree is noticed.
		registerNotificationKey(tree.getNotificationKey());
		// The client's root gets the multidimensional tree's object ID, name, class and URI path,
		// not those of the inner root.
		TreeDataNode standIn = new TreeDataNode(tree.getObjectID(), tree.getNameData(), tree.getClass().getName(), IdentifiableUtil.getURIPath(tree));
		standIn.setSymbol(tree.getSymbol());
		InnerMultidimensionalTree inner = tree.getTree(getDimensionKey());
		return createTreeDataModel(inner == null ? null : inner.getRoot(), standIn, tree.getObjectID());
	}

	@Override
	public void modelChanged(@NotNull ModelEvent event) {
		if (event instanceof IdentifiableEditEvent && ((IdentifiableEditEvent) event).getIdentifiable() instanceof MultidimensionalTree) {
			MultidimensionalTree tree = (MultidimensionalTree) ((IdentifiableEditEvent) event).getIdentifiable();
			// Events of other multidimensional trees are dropped here, because the class key may
			// deliver them too.
			if (tree.getObjectID() == getMultidimensionalTree().getObjectID()) {
				InnerMultidimensionalTree inner = tree.getTree(getDimensionKey());
				// After the first attachment rootOID differs from clientRootOID, so later edits of
				// the tree reach attachRoot but it returns at once.
				if (inner != null) {
					attachRoot(inner.getRoot(), event.getEventCallback());
				}
			}
			// The tree's own edit is fully handled here; node events go on to the inherited
			// handling.
			return;
		}
		super.modelChanged(event);
	}

	@NotNull
	private MultidimensionalTree getMultidimensionalTree() {
		// Looks the tree up anew on each call instead of holding a reference.
		return IdentifiableManager.current().getIdentifiableThrowRuntimeException(
				((DimensionsDataModelGeneratorParameter) dataModelGeneratorParameter).getObjectID());
	}

	@NotNull
	private DimensionKey getDimensionKey() {
		DimensionsDataModelGeneratorParameter parameter = (DimensionsDataModelGeneratorParameter) dataModelGeneratorParameter;
		// An EnumMap iterates in the enum's declaration order, whatever order the parameter lists
		// its dimensions in.
		Map<TreeDimension, Long> elements = new EnumMap<>(TreeDimension.class);
		for (TreeDimension dimension : parameter.getDimensions()) {
			elements.put(dimension, parameter.getDimensionElement(dimension));
		}
		return new DimensionKey(elements);
	}
}
