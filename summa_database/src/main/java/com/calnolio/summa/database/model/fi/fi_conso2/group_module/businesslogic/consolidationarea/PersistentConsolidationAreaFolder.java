/*
 * Models a folder in a consolidation-area tree, whose behaviour depends on where it sits. A folder
 * whose parent is a PersistentGroup counts as a fix folder: its attributes are not updatable, the
 * panel data marks its general properties as not editable, and a NIL name is replaced by a German
 * default. A folder without a parent is a root and refuses deletion with a message, while other
 * folders leave the reasons to the superclass. Copying a folder is not supported.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationarea;

import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.AbstractConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport.ChildParentSupportHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport.DefaultChildParentSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.ConsolidationAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationAreaFolder;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.ConsolidationAreaElementWorkspaceDelegate;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.PersistentGroup;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.group.ConsolidationAreaElementMetaData;

import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

public class PersistentConsolidationAreaFolder extends AbstractConsolidatableElement<ConsolidationAreaElement> implements ConsolidationAreaFolder, DefaultObjectGraphMember {

	// normal constructor
	public PersistentConsolidationAreaFolder(final NameData nameData, final boolean sortAlphabetically) {
		super(nameData, sortAlphabetically);
		// Domain ID handling runs for new and XML-built folders; the persistence constructors at
		// the end do not call it.
		this.handleDomainID();
	}

	// deserialization constructor

	public PersistentConsolidationAreaFolder(final LNElement xml) {
		super(xml);
		this.handleDomainID();
	}

	@Override
	public boolean isAttributableUpdatable() {
		// Nothing is updatable before the model is initialized, and a fix folder is never
		// updatable.
		if (!ModelRoot.isModelInitialized() || this.isFixFolder()) {
			return false;
		}

		return true;
	}

	@NotNull
	@Override
	public Map<String, Object> getPanelData() {
		final Map<String, Object> result = super.getPanelData();
		// The two flags come from isFixFolder and isAttributableUpdatable. A fix folder reports
		// non-editable general properties and disabled attributes, while a non-fix folder before
		// model initialization sets only the disabled-attributes flag.
		result.put("folderChildrenReport", this.getChildParentSupport().createFolderElementReport());
		result.put("isFolderGeneralPropertiesEditable", !this.isFixFolder());
		result.put("isFolderWithDisableAttributes", !this.isAttributableUpdatable());
		return result;
	}

	@NotNull
	@Override
	public DefaultChildParentSupport<ConsolidationAreaElement> createChildParentSupport(@NotNull ChildParentSupportHolder<ConsolidationAreaElement> holder) {
		return new DefaultChildParentSupport<>(holder);
	}

	@NotNull
	@Override
	public NameData getNameData() {
		final NameData result = super.getNameData();
		// The stored name is kept unless this is a fix folder with a NIL name; only that case
		// falls back to the German default.
		if (!this.isFixFolder() || !result.isNIL()) {
			return result;
		}

		return UIName.DE("Konsolidierungskreise");
	}

	@NotNull
	@Override
	public ConsolidationAreaElement createCopy(@NotNull ConsolidationAreaElement parent, Set<OptionalStructureChangeHint> hints) {
		// Any attempt to copy a folder throws, naming the concrete class.
		throw new UnsupportedOperationException("Not supported for " + this.getClass().getName());
	}

	public boolean isFixFolder() {
		// Decided from the current parent on each call, so moving a folder under or away from a
		// PersistentGroup changes its fix status.
		return this.getChildParentSupport().getParent() instanceof PersistentGroup;
	}

	public short getChangeEventCategoryID() {
		return 91;
	}

	@Override
	public ConsolidationAreaElementMetaData getMetaData() {
		return ConsolidationAreaElementMetaData.CONSOLIDATION_AREA_FOLDER;
	}

	@Override
	protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> blocks) {
		// a root folder cannot be deleted
		if (this.getChildParentSupport().getParent() == null) {
			// The message names the element by its model locale name through the %1 parameter, and
			// the superclass reasons are not added in this case.
			blocks.add(new ParagraphBlock(
					new TextContent(
							UIText.textDE("Das Element '%1' kann nicht gelöscht werden, weil es ein Wurzelelement darstellt!")
									.param("%1", this.getModelLocaleName())
									.build()
					)
			));
		} else {
			super.fillWithKillRejectingReasons(blocks);
		}
	}

	@Override
	protected ConsolidationAreaElementWorkspaceDelegate getAreaWorkspaceDelegate() {
		// All folders return the same shared delegate constant.
		return ConsolidationAreaElementWorkspaceDelegate.CONSOLIDATION_AREA_ELEMENT_WORKSPACE_DELEGATE;
	}

	public PersistentConsolidationAreaFolder(LogConstructorElement element) {
		super(element);
	}

	public PersistentConsolidationAreaFolder(InstanceConstructorElement element) {
		super(element);
	}
}
