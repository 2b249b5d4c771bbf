/*
 * Marks a consolidatable element that owns a DefaultChildParentSupport for its children and also
 * exposes related operations. These are: copying an element under a target with structure change
 * hints, checking whether a child's type is allowed, building a child-parent support for a given
 * holder, and supplying a workspace structure validator.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport;

import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.ConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.structurevalidation.WorkspaceStructureValidator;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Functional indicator/bridge interface that indicates that the implementor also contains an encapsulated
 * {@link DefaultChildParentSupport} and is able to create these children.
 *
 */
public interface ChildParentSupportHolder<T extends ConsolidatableElement<T>> extends ConsolidatableElement<T> {

    /**
     * Narrows the inherited getter to the concrete DefaultChildParentSupport type and promises a
     * non-null result.
     */
    @Override
    @NotNull
    DefaultChildParentSupport<T> getChildParentSupport();

    @NotNull
    T createCopy( @NotNull T target, Set<OptionalStructureChangeHint> structureChangeHints );

    boolean isChildValidType( @NotNull T child );

    DefaultChildParentSupport<T> createChildParentSupport( @NotNull ChildParentSupportHolder<T> childParentSupportHolder );

    WorkspaceStructureValidator getWorkspaceStructureValidator();
}
