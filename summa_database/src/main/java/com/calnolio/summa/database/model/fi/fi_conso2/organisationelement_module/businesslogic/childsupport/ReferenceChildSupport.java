/*
 * Persistent contract for the object that keeps a reference's children in step with the
 * reference's original target tree. The target-tree callbacks report added, removed and moved
 * original elements; implementations create, kill or relocate references in response.
 * Reorganisation passes references through a ReorganisationArk when one support replaces another.
 * createCopy and cloneChildren duplicate a support for a new owner, kill tears it down with hints,
 * and getLNElement gives its XML form.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.childsupport;

import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.ConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.OrganisationElementReference;

import java.util.List;
import java.util.Set;

import ln.imdb.Persistent;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The object responsible for the children of a reference.
 *
 */
@Persistent
public interface ReferenceChildSupport<T extends ConsolidatableElement<T>>
{
    void targetChildAdded(@NotNull T child);


    void targetChildAddedAt(@NotNull T child);


    void targetChildRemoved(T child, Set<OptionalStructureChangeHint> hints);


    void targetChildRemovedAt(@NotNull T child);


    void targetChildMoved(@NotNull T child, @NotNull T newParent, @NotNull Set<OptionalStructureChangeHint> hints);


    void targetChildMovedAt(T element);


    void revalidateResidualStructure(String snapShotExplanation);


    @NotNull
    ReorganisationArk fillFromPreviousReferenceChildSupport(@Nullable ReferenceChildSupport<T> previousChildSupport);


    @NotNull
    ReorganisationArk generateReorganisationArkAndKillOtherElements();


    @NotNull
    ReferenceChildSupport<T> createCopy(@NotNull OrganisationElementReference owner);


    /**
     * An implementation may align state with the source support by walking both reference trees in
     * parallel.
     */
    void cloneChildren(@NotNull OrganisationElementReference sourceRoot, @NotNull ReferenceChildSupport<T> sourceChildSupport);


    void handleSort(@NotNull List<T> children);


    void kill(@NotNull Set<OptionalStructureChangeHint> hints);


    @NotNull
    LNElement getLNElement(@NotNull String name);

}
