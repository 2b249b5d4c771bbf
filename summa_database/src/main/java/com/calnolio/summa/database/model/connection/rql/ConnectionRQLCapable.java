/*
 * Exposes one connection node as a readable REST resource in the RQL hierarchy. The node itself
 * comes from getCastedInstance(). Its URI segment is its encoded domain ID, which
 * ConnectionRQLManager.getChild decodes back to find it. Its parent is the current root's
 * connection manager. A read copies the node's naming, icon and JDBC connection settings into a
 * _ConnectionRQLCapable.Read response.
 */
package com.calnolio.summa.database.model.connection.rql;

import com.calnolio.lisa.jdbc.JDBCDatabaseConfig;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.skin.SkinUtil;
import com.calnolio.sarah.database.model.tree.rest.ConnectionNodeDomainIdentifiable;
import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.summa.database.model.ConnectionNode;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.connection.rql._message._ConnectionRQLCapable;

import ln.base_data.i18n.AnyName;
import ln.base_data.text.Name;
import ln.base_data.text.Text;
import ln.base_data.text.URIPathSegment;
import ln.base_util.Castable;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.exceptions.ResourceException;

public interface ConnectionRQLCapable extends RQLHierarchyElement, Castable<ConnectionNode>, ConnectionNodeDomainIdentifiable {

    default URIPathSegment getPathSegment() {
        // Encoding the domain ID with AbstractDynamicRQLResourceManager.encode makes the segment
        // match what ConnectionRQLManager.getChild passes to decode.
        return URIPathSegment.valueOf(AbstractDynamicRQLResourceManager.encode(getCastedInstance().getDomainID()));
    }

    default Resource getParentResource() {
        return SummaRoot.current().getConnectionRQLManager();
    }

    @Read
    default void read(_ConnectionRQLCapable.Read response) throws ResourceException {
        ConnectionNode node = getCastedInstance();

        // The same name is written twice: once as name, and once wrapped as anyName for non-root
        // nodes.
        Name name = RQLUtil.getName(node);

        response.setName(name);

        // A node without a parent gets a display name built by SkinUtil.createUIName instead of
        // its plain RQL name.
        if (node.getParent() == null) {
            response.setAnyName(AnyName.valueOf(SkinUtil.createUIName(node)));
        } else {
            response.setAnyName(AnyName.valueOf(name));
        }

        response.setIcon(node.getSymbol());

        // The chain expects the node to have both a JDBC connection config and a connection. A
        // null at either step fails before any connection field is written.
        JDBCDatabaseConfig config = node.getJDBCConnectionConfig().getConnection().getConfig();
        // Each setting is checked separately. A null value leaves its response field unset, so a
        // partially configured connection still reads successfully.
        if (config.getDriverJavaClassName() != null) {
            response.setDriverJavaClassName(Text.valueOf(config.getDriverJavaClassName()));
        }
        if (config.getUrl() != null) {
            response.setUrl(Text.valueOf(config.getUrl()));
        }
        if (config.getUserName() != null) {
            response.setUserName(Text.valueOf(config.getUserName()));
        }
        if (config.getCatalogName() != null) {
            response.setCatalogName(Text.valueOf(config.getCatalogName()));
        }
        if (config.getSchemaName() != null) {
            response.setSchemaName(Text.valueOf(config.getSchemaName()));
        }
        if (config.getSessionId() != null) {
            response.setSessionID(Text.valueOf(config.getSessionId()));
        }
    }

}
