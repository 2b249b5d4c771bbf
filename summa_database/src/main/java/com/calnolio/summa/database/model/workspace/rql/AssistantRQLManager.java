/*
 * Top-level REST resource for assistants, and the place where the license check for using them
 * happens. Child lookup resolves a path segment into an assistant, with this manager as parent.
 * Read walks the program node class index and writes one row per script program node whose program
 * type is OTHER. It then completes the result with fillRowData. A recursive collector can also
 * walk trees, multidimensional trees, app workspaces and hierarchy elements, writing every
 * assistant it finds.
 */
package com.calnolio.summa.database.model.workspace.rql;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.lisa.license.LicenseModuleCheckerCapable;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.tree.Tree;
import com.calnolio.sarah.database.model.tree.multidimension.InnerMultidimensionalTree;
import com.calnolio.sarah.database.model.tree.multidimension.MultidimensionalTree;
import com.calnolio.sarah.database.model.util.HierarchyElement;
import com.calnolio.sarah.server.license.LicenseController;
import com.calnolio.summa.database.apps.ProgramNode;
import com.calnolio.summa.database.apps.ScriptAppWorkspace;
import com.calnolio.summa.database.apps.ScriptProgramNode;
import com.calnolio.summa.database.model.SummaIndexManager;
import com.calnolio.summa.database.model.workspace.rql._message._AssistantRQLManager;

import java.util.Iterator;

import ln.base_data.i18n.UIText;
import ln.base_data.text.URIPathSegment;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

import calnolio.api.rest.annotations.Child;
import calnolio.api.rest.annotations.Read;
import calnolio.plaf.jre.service.res.operation.OperationException;

public class AssistantRQLManager extends AbstractDynamicRQLResourceManager<AssistantRQLCapable> implements LicenseModuleCheckerCapable, DefaultObjectGraphMember {

	public static String ID = "AssistantRQLManager";
	private static int counter = 0;
	
	public AssistantRQLManager() {
		super("SUP");
	}
	
	@Override
	public void checkLicenseModule() {
		// Requires the FI_BASIS module in the current license and otherwise throws, naming the
		// module by its technical name.
		if (!LicenseController.getInstance().getLicense().getLicenseModules().contains(LicenseModule.FI_BASIS)) {
			throw new IllegalUserActionException(UIText.textDE("Ihnen fehlt die Lizenz '%1', um Assistenten verwenden zu können!")
					.param("%1", LicenseModule.FI_BASIS.getTechnicalName())
					.build());
		}
	}
	
	@Child
	public AssistantRQLCapable getAssistantRestResource(URIPathSegment pathSegment) throws OperationException {
		// The path segment is resolved with this manager as the parent resource.
		return readResource(pathSegment, this);
	}
	
	@Read
	public void read(_AssistantRQLManager.Read read) {
		// Each matching node is set and then written as its own row. The row order follows the set
		// from the index, which this code does not sort.
		SummaIndexManager.current().getProgramNodeClassIndex()
			.getAllElementAsSet()
			.stream()
			.filter(element -> element instanceof ScriptProgramNode)
			.map(element -> (ScriptProgramNode) element)
			.filter(element -> element.getProgramType() == ProgramNode.ProgramType.OTHER)
			.forEach(element -> {
				read.setAssistantRQLCapable(element);
				read.write();
			});

		// Called once, after all rows have been written.
		read.fillRowData();
	}	
	
	@Override
	public String getIdentificationName() {
		return "AssistantRQLManager";
	}
	
	/**
	 * Assistants are written and not descended into. Containers are searched through their roots,
	 * app instance or children, and any other identifiable is ignored. The order of the instanceof
	 * checks decides the branch for an object that matches more than one type.
	 */
	private void collectAssistants(_AssistantRQLManager.Read read, Identifiable identifiable) {
		if (identifiable instanceof AssistantRQLCapable) {
			read.setAssistantRQLCapable((AssistantRQLCapable) identifiable);
			read.write();
		} else if (identifiable instanceof MultidimensionalTree) {
			// Every inner tree of a multidimensional tree is searched from its root.
			Iterator<InnerMultidimensionalTree> treeIterator = ((MultidimensionalTree) identifiable).getTreeIterator();
			
			while (treeIterator.hasNext()) {
				collectAssistants(read, treeIterator.next().getRoot());
			}			
		} else if (identifiable instanceof Tree) {
			collectAssistants(read, ((Tree) identifiable).getRoot());
		} else if (identifiable instanceof ScriptAppWorkspace) {
			collectAssistants(read, ((ScriptAppWorkspace) identifiable).getAppInstance());
		} else if (identifiable instanceof HierarchyElement) {
			for (HierarchyElement child : ((HierarchyElement) identifiable).getChildren()) {
				collectAssistants(read, child);
			}
		}
	}
	
    /**
     * Both constructors that take a constructor element hand it straight to the superclass.
     */
    public AssistantRQLManager(LogConstructorElement constructorElement) {
        super(constructorElement);
    }

    public AssistantRQLManager(InstanceConstructorElement constructorElement) {
        super(constructorElement);
    }
	
}
