/*
 * Supplies default REST behaviour for application nodes. Each node resolves to a path segment
 * built from its encoded domain ID and sits under the application manager of the current
 * SummaRoot. The read and update handlers cast this to AppNode, so they work only for AppNode
 * implementors. read exports the name, parent, level, icon and those children that are hierarchy
 * elements. update requires a parent, then applies the parent, name and icon.
 */
package com.calnolio.summa.database.model.workspace.rql;

import com.calnolio.identifiable.server.model.DomainIdentifiable;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.summa.database.apps.AppNode;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.FIUtil;
import com.calnolio.summa.database.model.fi.rql.ModuleDependant;
import com.calnolio.summa.database.model.workspace.rql._message._ApplicationRQLCapable;

import java.util.List;
import java.util.stream.Collectors;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.URIPathSegment;
import ln.base_util.Util;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.annotations.Update;
import calnolio.api.rest.exceptions.ResourceException;

public interface ApplicationRQLCapable extends Resource, ModuleDependant, DomainIdentifiable {

    
    @Override
    default URIPathSegment getPathSegment() {
        // Encoding the domain ID makes it usable as a URI segment, the kind of segment
        // ApplicationRQLManager.getChild receives.
        return URIPathSegment
                .valueOf(AbstractDynamicRQLResourceManager.encode(this.getDomainID()));
    }

    @Override
    default Resource getParentResource() {
        return SummaRoot.current().getApplicationRQLManager();
    }

    @Read
    default void readApplicationRQLCapable(_ApplicationRQLCapable.Read read)
            throws ResourceException {
        AppNode node = (AppNode) this;

        read.setName(RQLUtil.getName(node));
        /*
         * PARENT
         */
        read.setParent((RQLHierarchyElement) node.getParent());
        /*
         * LEVEL
         */
        read.setLevel(FIUtil.calculateLevel(node));
        /*
         * ICON
         */
        read.setIcon(node.getSymbol());
        /*
         * CHILDREN
         */
        List<RQLHierarchyElement> children = node.getChildren().stream()
                .filter(n -> n instanceof RQLHierarchyElement)
                .map(n -> (RQLHierarchyElement) n)
                .collect(Collectors.toList());
        read.setChildrenIterator(children.iterator());
        read.fillRowData();
    }

    @Update
    default void updateApplicationRQLCapable(_ApplicationRQLCapable.Update update)
            throws ResourceException {
        AppNode node = (AppNode) this;
        /*
         * MANDATORY: PARENT
         */
        RQLHierarchyElement defaultParent = (RQLHierarchyElement) node.getParent();
        // The node's current parent is the default, so parent is null here only when the node has
        // no parent and the request supplies none. In that case the update is refused.
        Node parent = (Node) update.getParent(defaultParent);
        if (parent == null) {
            throw new IllegalUserActionException(UIText.textDE(
                    "Bitte geben Sie ein Elternelement für die Anwendung '%1' an!")
                            .param("%1", (Data) node.getName()).build());
        }
        // The node is re-attached only when the parent actually changes, so addChild is not called
        // for its existing parent.
        if (!Util.equals(parent, node.getParent())) {
            parent.addChild(node);
        }
        /*
         * MANDATORY: NAME
         */
        Name defaultName = Name.valueOf(node.getNameAsString());
        Name name = update.getName(defaultName);
        com.calnolio.sarah.database.model.workspace.rql.RQLParameterUpdateHelper.updateName(name, () -> node
                .forceName((NameData) name));
        /*
         * ICON
         */
        Symbol defaultIcon = null;
        // The icon default is null rather than the current symbol, so a request without an icon
        // hands null to updateSymbol.
        Symbol icon = update.getIcon(defaultIcon);
        com.calnolio.sarah.database.model.workspace.rql.RQLParameterUpdateHelper.updateSymbol(icon, () -> node
                .setSymbol(icon));
    }
    
    /**
     * A new manager is created on each call, holding this application as its owner and parent
     * resource.
     */
    default ApplicationIMDBModuleRQLManager getAppIMDBModulesRQLManager() {
        return new ApplicationIMDBModuleRQLManager(this);
    }
}
