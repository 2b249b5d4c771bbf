package com.calnolio.sarah.servlet.communication.imdb.servlet;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.search.SearchElement;
import com.calnolio.identifiable.database.model.search.SearchElementStructureManager;
import com.calnolio.identifiable.database.model.search.Searchable;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.util.SearchContext;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.server.model.util.ModelSearchHandler;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.SectionSearchServlet;
import com.calnolio.sarah.shared.datamodel.user.UserTreeDataModel;
import com.calnolio.user.database.model.User;
import com.calnolio.user.database.model.UserModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ServiceLoader;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.Nullable;

/**
 * Searches the part of the model a section shows, given by the object ID of its root (a searchable
 * manager or the root element of a structure) or by a parameter the model's {@link ModelSearchHandler}
 * (found through ServiceLoader) turns into it, from the client's pivot node in the asked direction.
 */
public class SectionSearchServletImpl extends AbstractIMDBServlet implements SectionSearchServlet {

	/** The ID the user section (002's UserSectionGenerator) gives as its search root. */
	static final long USER_SECTION_OID = 200L;

	/** The path (from the section's root down) of the next matching element; none where nothing matches. */
	@Override
	public List<List<Long>> readSearchHits(SearchContext searchContext) throws ServerAccessException {
		long rootID = getSearchStartOID(searchContext.getSearchParameter());
		// the client's pivot is its view of a node: search from the model's object of the same ID
		SearchContext context = new SearchContext(searchContext.getSearchObject(), toModelObject(searchContext.getPivotNode()),
				searchContext.isSearchDescription(), searchContext.getSearchDirection(), searchContext.getSearchParameter());
		context.setModelLocaleKey(searchContext.getModelLocaleKey());
		if (rootID == USER_SECTION_OID) {
			// the user section's ID (its client-side overview node) is no object: its users, then its groups, in the tree's folders
			List<SearchElement> elements = new ArrayList<>();
			UserModel.current().getUserIterator().forEachRemaining(elements::add);
			elements.addAll(UserModel.current().getUserGroups());
			Object hit = elements.isEmpty() ? null
					: new SearchElementStructureManager(elements.get(0), elements.subList(1, elements.size()).toArray(new SearchElement[0])).search(context);
			return !(hit instanceof Identifiable) || !ServletObjects.isPermitted((Identifiable) hit, false) ? Collections.emptyList()
					: List.of(List.of(hit instanceof User ? UserTreeDataModel.USER_FOLDER_OID : UserTreeDataModel.USER_GROUP_FOLDER_OID, ((Identifiable) hit).getObjectID()));
		}
		Identifiable root = ServletObjects.findReadable(rootID);
		Object hit;
		if (root instanceof Searchable) {
			hit = ((Searchable) root).search(context);
		} else if (root instanceof SearchElement) {
			hit = new SearchElementStructureManager((SearchElement) root).search(context);
		} else {
			throw new ServerAccessException((Data) UIText.DE("In '" + root.getNameAsString() + "' kann nicht gesucht werden."));
		}
		if (!(hit instanceof Identifiable) || !ServletObjects.isPermitted((Identifiable) hit, false)) {
			return Collections.emptyList();
		}
		return Collections.singletonList(pathOf((Identifiable) hit, rootID));
	}

	/** The object ID of the section's root: the model's search handler turns the parameter into it, else only an object ID gives it. */
	private static long getSearchStartOID(@Nullable SearchContext.SearchParameter parameter) throws ServerAccessException {
		for (ModelSearchHandler handler : ServiceLoader.load(ModelSearchHandler.class, SectionSearchServletImpl.class.getClassLoader())) {
			return handler.getSearchStartOID(parameter);
		}
		if (!(parameter instanceof SearchContext.ObjectIDSearchParameter)) {
			throw new ServerAccessException((Data) UIText.DE("Der Server sucht nur in Bereichen, die durch ihre Wurzel gegeben sind, nicht nach "
					+ (parameter == null ? "keinem Bereich" : parameter.getClass().getSimpleName()) + "."));
		}
		return ((SearchContext.ObjectIDSearchParameter) parameter).getObjectID();
	}

	/** The element the element lies in: for a tree node its parent node or its tree, else its search parent. */
	@Nullable
	static Object parentOf(@Nullable Object element) {
		if (element instanceof Node) {
			Object parent = ((Node) element).getHierarchyParent();
			return parent != null ? parent : ((Node) element).getTree();
		}
		return element instanceof SearchElement ? ((SearchElement) element).getParent() : null;
	}

	@Nullable
	private static Object toModelObject(@Nullable Object pivot) {
		if (pivot instanceof IdentifiableView) {
			return IdentifiableManager.current().getIdentifiableOptional(((IdentifiableView) pivot).getObjectID()).orElse(null);
		}
		return pivot instanceof Identifiable ? pivot : null;
	}

	/** The object IDs from the section's root (or, where the element doesn't lie below it, the topmost parent) down to the element. */
	private static List<Long> pathOf(Identifiable hit, long rootID) {
		List<Long> path = new ArrayList<>();
		Object element = hit;
		while (element != null) {
			if (element instanceof Identifiable) {
				path.add(((Identifiable) element).getObjectID());
				if (((Identifiable) element).getObjectID() == rootID) {
					break;
				}
			}
			element = parentOf(element);
		}
		Collections.reverse(path);
		return path;
	}
}
