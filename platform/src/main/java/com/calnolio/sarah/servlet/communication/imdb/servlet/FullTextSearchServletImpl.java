package com.calnolio.sarah.servlet.communication.imdb.servlet;

import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.Navigatable;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.lisa.applicationframe.navigation.SectionNavigationPoint;
import com.calnolio.lisa.applicationframe.section.SectionClass;
import com.calnolio.lisa.widgets.selectionsearch.DefaultSearchResult;
import com.calnolio.lisa.widgets.selectionsearch.Fields;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.workspace.WorkspaceElement;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.FullTextSearchServlet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.permission.Permission;
import ln.base_data.text.Text;
import ln.imdb.search.LNField;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Searches the indexed fields (see DefaultIdentifiable#getIndexableFields) of the model's objects that a section
 * shows and OK opens (e.g. tree nodes, accounts, positions, Belege). Hits whose field equals the text come first, then those starting
 * with it, then those containing it; ties by name.
 */
public class FullTextSearchServletImpl extends AbstractIMDBServlet implements FullTextSearchServlet {

	private record Hit(DefaultIdentifiable object, int rank) {
	}

	/**
	 * The section of the groups (Konzerne), which opens only where the user reads a group (its generator's HAS_GROUP_PERMISSION: a group
	 * its tree shows, as the user holds the group's access permission).
	 */
	private static final String GROUPS_SECTION = "_consolidatableElementHolderElement_";
	private static final String GROUP_CLASS = "com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.PersistentGroup";
	private static final String GROUP_ACCESS = "ConsolidationAreaAccessPermission";
	/** The areas of which the section Konzerne also needs one the user reads (its dimension FINANCIAL_AREA), with their access category. */
	private static final Map<String, String> AREA_ACCESS = Map.of(
			"com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentAccountingArea", "AccountingAreaAccessPermission",
			"com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentConsolidationAccountingArea", "AccountingAreaAccessPermission",
			"com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationarea.PersistentConsolidationArea", GROUP_ACCESS);

	@Override
	public List<DefaultSearchResult> readSearchResults(String text, List<String> fieldNames, List<Data> types, int max)
			throws ServerAccessException {
		String searched = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
		if (searched.isEmpty() || fieldNames == null || fieldNames.isEmpty()) {
			return new ArrayList<>();
		}
		Set<String> fields = new HashSet<>();
		for (String fieldName : fieldNames) {
			fields.add(fieldName.toUpperCase(Locale.ROOT));
		}
		boolean groupRead = false;
		boolean areaRead = false;
		for (Identifiable identifiable : IdentifiableManager.current().getAllIdentifiables()) {
			String type = identifiable.getClass().getName();
			String category = GROUP_CLASS.equals(type) ? GROUP_ACCESS : AREA_ACCESS.get(type);
			if (category != null && com.calnolio.permission.SecurityManager.current()
					.hasPermission(Permission.createHierarchyAccessPermission(identifiable.getObjectID(), false, category, false))) {
				groupRead |= GROUP_CLASS.equals(type);
				areaRead |= !GROUP_CLASS.equals(type);
			}
		}
		List<Hit> hits = new ArrayList<>();
		for (Identifiable identifiable : IdentifiableManager.current().getAllIdentifiables()) {
			if (isPleaseAbort()) {
				throw new ServerAccessException((Data) UIText.DE("Die Suche wurde abgebrochen."));
			}
			if (!(identifiable instanceof DefaultIdentifiable) || !hasType(identifiable, types) || !ServletObjects.isPermitted(identifiable, false)) {
				continue;
			}
			int rank = rank((DefaultIdentifiable) identifiable, fields, searched);
			if (rank >= 0 && opens((DefaultIdentifiable) identifiable, groupRead && areaRead)) {
				hits.add(new Hit((DefaultIdentifiable) identifiable, rank));
			}
		}
		hits.sort(Comparator.comparingInt(Hit::rank).thenComparing(hit -> hit.object().getName().toString(), String.CASE_INSENSITIVE_ORDER));
		List<DefaultSearchResult> results = new ArrayList<>();
		for (Hit hit : hits) {
			if (max > 0 && results.size() >= max) {
				break;
			}
			DefaultIdentifiable object = hit.object();
			results.add(new DefaultSearchResult(Long.toString(object.getObjectID()), object.getName(), pathOf(object),
					object.createIdentifiableView().getSymbol()));
		}
		return results;
	}

	/**
	 * 0: a field equals the text, 1: starts with it, 2: contains it; -1: no field holds it. The fields asked for are searched,
	 * and those no search dialog offers (e.g. an RFC's title, tags and content), which go with every search.
	 */
	private static int rank(@NotNull DefaultIdentifiable object, @NotNull Set<String> fields, @NotNull String searched) {
		int best = -1;
		for (LNField field : object.getIndexableFields()) {
			String name = field.getName().toUpperCase(Locale.ROOT);
			if (field.getValue() == null || !fields.contains(name) && Arrays.stream(Fields.values()).anyMatch(offered -> offered.name().equals(name))) {
				continue;
			}
			String value = field.getValue().toLowerCase(Locale.ROOT);
			int rank = value.equals(searched) ? 0 : value.startsWith(searched) ? 1 : value.contains(searched) ? 2 : -1;
			if (rank >= 0 && (best < 0 || rank < best)) {
				best = rank;
			}
		}
		return best;
	}

	/**
	 * Whether OK on the hit shows it: the object names the section whose tree shows it as a node, and points to itself
	 * there (workspace elements and the manager of a section's tree are shown as no node of it), in a section that opens (the user may open
	 * its workspace element). The dialog opens no negative object id (e.g. the import section's configuration roots, which
	 * its tree shows only under their licence modules).
	 */
	private static boolean opens(@NotNull DefaultIdentifiable object, boolean groupRead) {
		if (object.getObjectID() < 0 || !(object instanceof Navigatable) || !(object.createIdentifiableView() instanceof TreeDataNode)) {
			return false;
		}
		try {
			InternalNavigationPoint point = ((Navigatable) object).createNavigationPoint();
			if (point == null || point.getInternalURL().getObjectID() != object.getObjectID()) {
				return false;
			}
			String section = point instanceof SectionNavigationPoint ? ((SectionNavigationPoint) point).getSectionKey() : null;
			// every workspace element of the section, also one that is no Workspace (Konzerne)
			for (WorkspaceElement element : ModelRoot.current().getWorkspaceManager().getAllWorkspaces(WorkspaceElement.class)) {
				SectionClass sectionClass = element.getSectionClass();
				if (sectionClass != null && (sectionClass.getKey().equals(section) || Long.toString(element.getObjectID()).equals(section))
						&& !(ServletObjects.isPermitted(element, false) && sectionClass.isAccessable())) {
					return false;
				}
			}
			return groupRead || !GROUPS_SECTION.equals(section);
		} catch (NavigationException e) {
			return false;
		}
	}

	/** Whether the object is of one of the types (null: any); the type of a tree node is its facet type, other objects have none. */
	private static boolean hasType(@NotNull Identifiable identifiable, @Nullable List<Data> types) {
		if (types == null) {
			return true;
		}
		if (!(identifiable instanceof Node)) {
			return false;
		}
		Data facetType = ((Node) identifiable).getFacetType();
		for (Data type : types) {
			if (type != null && (type.equals(facetType) || String.valueOf(type).equals(String.valueOf(facetType)))) {
				return true;
			}
		}
		return false;
	}

	/** The names of the elements the object lies in, outermost first, e.g. "Arbeitsbereiche / Tree / Folder". */
	@NotNull
	private static Data<?> pathOf(@NotNull Identifiable object) {
		List<String> names = new ArrayList<>();
		for (Object parent = SectionSearchServletImpl.parentOf(object); parent != null; parent = SectionSearchServletImpl.parentOf(parent)) {
			if (parent instanceof Identifiable) {
				names.add(0, ((Identifiable) parent).getName().toString());
			}
		}
		return Text.safeValueOf(String.join(" / ", names));
	}
}
