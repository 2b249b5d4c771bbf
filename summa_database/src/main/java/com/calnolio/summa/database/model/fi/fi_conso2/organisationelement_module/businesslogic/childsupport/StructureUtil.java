package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.childsupport;

import com.calnolio.identifiable.database.model.search.SearchElement;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.sarah.shared.datamodel.SarahOptionalStructureChangeHint;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.ConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialUnitResidualValue;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.OrganisationElementReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.FinancialUnitSubTotal;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationSubTotal;
import com.calnolio.summa.shared.container.consolidation.BookingValuationLevelType;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.organisationelement.OrganisationSubTotalState;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.PresentationType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIUnicodeBuilder;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class StructureUtil {

  /**
   * Only static members are used; creating an instance always throws.
   */
  public StructureUtil() {
    throw new UnsupportedOperationException("snh");
  }

  @NotNull
  public static Set<OptionalStructureChangeHint> copyAndAppendDoNotFireFlags(
      @NotNull Set<OptionalStructureChangeHint> source) {
    // The source set is copied, so the caller's set is left unchanged and the result is a new
    // mutable set.
    HashSet<OptionalStructureChangeHint> result = new HashSet<>(source);
    result.add(SarahOptionalStructureChangeHint.DO_NOT_FIRE_REMOVE_EVENT);
    result.add(SarahOptionalStructureChangeHint.DO_NOT_FIRE_INSERT_EVENT);
    result.add(SarahOptionalStructureChangeHint.DO_NOT_FIRE_EDIT_EVENT);
    return result;
  }

  @NotNull
  public static Set<OptionalStructureChangeHint> createDoNotFireFlags() {
    // A new set is built on every call, so callers may modify the returned set.
    Set<OptionalStructureChangeHint> flags = new HashSet<>();
    flags.add(SarahOptionalStructureChangeHint.DO_NOT_FIRE_REMOVE_EVENT);
    flags.add(SarahOptionalStructureChangeHint.DO_NOT_FIRE_INSERT_EVENT);
    flags.add(SarahOptionalStructureChangeHint.DO_NOT_FIRE_EDIT_EVENT);
    return flags;
  }

  /**
   * Adds an optional sub total as a child of {@code subTotalReferenceParent}.
   */
  public static void addOptionalSubTotal(AbstractReferenceChildSupport core, ConsolidatableElement<?> parent,
      OrganisationElement subTotalReferenceParent,
      @NotNull UIUnicodeBuilder<UIName, Name>.TextPart key,
      @NotNull NameData value, @NotNull OrganisationSubTotalState referencesTo) {

    // If no sub total is created, nothing is attached and no name is set.
    OrganisationSubTotal subTo = core.getWorkspaceReferenceLogic().createOrganisationSubTotal(referencesTo);

    if (subTo != null) {
      // The hints stop the remove, insert and edit events for this parent change.
      subTo.getChildParentSupport().setParent(subTotalReferenceParent, StructureUtil.createDoNotFireFlags());
      setReferenceNames(key, value, subTo);
    }

  }

  public static void addOptionalSubTotal(AbstractReferenceChildSupport core, ConsolidatableElement<?> parent,
      OrganisationElement subTotalReferenceParent, @NotNull NameAndAttributes attributes,
      @NotNull OrganisationSubTotalState referencesTo) {

    OrganisationSubTotal subTo = core.getWorkspaceReferenceLogic().createOrganisationSubTotal(referencesTo);

    if (subTo != null) {
      subTo.getChildParentSupport().setParent(subTotalReferenceParent, StructureUtil.createDoNotFireFlags());
      subTo.setName(attributes, true);
    }

  }

  /**
   * Sets the name of {@code subTo}, built from {@code key} with {@code value} as its first parameter.
   *
   * @param value      the value
   * @param subTo      the {@link OrganisationElement} to get the name set
   * @param key        the name property key
   */
  public static void setReferenceNames(@NotNull UIUnicodeBuilder<UIName, Name>.TextPart key,
      @NotNull NameData value, OrganisationElement subTo) {

    // The placeholder "%1" in key is replaced by value before the text is turned into a name.
    Name resolveNameKey = key.param("%1", value).build().translateToName();
    subTo.setName(NameAndAttributes.valueOf(resolveNameKey), true);
  }

  /**
   * Follows {@code indexPath} downwards through the sortable children, starting at {@code element},
   * and returns the element found at the end of the path.
   *
   * @param indexPath the path to traverse the structure
   * @param element   the current {@link OrganisationElement} whose children are traversed
   * @return the found element
   */
  public static OrganisationElement getReference(List<Integer> indexPath,
      OrganisationElement element) {
    // An empty path returns element unchanged. An index past the end of the sortable children
    // throws IndexOutOfBoundsException.
    for (Integer index : indexPath) {
      element = (OrganisationElement) element.getChildParentSupport().getSortableChildren().get(index);
    }
    return element;
  }

  /**
   * Creates a path of the parent indices of {@code element}, relative to the {@link ConsolidatableElement}
   * {@code targetRootElement}.
   *
   * @param element           the {@link ConsolidatableElement} whose parent indices are resolved
   * @param targetRootElement the {@link ConsolidatableElement} referring to the relative root element
   * @param <T>               the generic type of the consolidatable element
   * @return the index path, starting at the root, or an empty list
   */
  public static <T extends ConsolidatableElement<T>> List<Integer> getParentIndexPathRelativeToTargetRootElement(
      T element, T targetRootElement) {
    List<Integer> path = new ArrayList<>();

    // The path starts at the parent, so the index of element itself is never included. If the
    // parent already equals targetRootElement the result is empty.
    ConsolidatableElement<?> currentChild = (ConsolidatableElement<?>) element.getParent();
    // traverse upwards and track the path
    while (!Util.equals(currentChild, targetRootElement)) {
      // targetRootElement must be an ancestor of element; otherwise the walk runs past the top and
      // these assertions fail when enabled.
      assert currentChild != null : "snh: currentChild is null.";
      SearchElement parent = currentChild.getParent();
      assert parent != null : "snh: parent is null.";
      // indexOf gives -1 if the child is not found among its parent's children.
      path.add(parent.getChildren().indexOf(currentChild));
      currentChild = (ConsolidatableElement<?>) parent;
    }
    // reverse the path so that the accessor can work properly.
    Collections.reverse(path);

    return path;
  }

  /**
   * Adds an individual reference to {@code elementToReference} as a child of {@code parent}.
   *
   * @param bookingLevel the {@link BookingValuationLevelType} to set or null
   * @param parent       the parent {@link OrganisationElement}
   * @param core         the source {@link AbstractReferenceChildSupport}
   */
  public static <T extends ConsolidatableElement<T>> void createFinancialUnitReference(@NotNull T elementToReference,
      OrganisationElement parent, AbstractReferenceChildSupport core,
      @Nullable BookingValuationLevelType bookingLevel) {
    PresentationType presentationType = core.getOwner().getPresentationType();
    // The owner must have a presentation type, because the reference is created for it.
    assert presentationType != null : "snh: presentationType is null.";

    OrganisationElement scopeReference =
        core.getWorkspaceReferenceLogic().createIndividualReference(elementToReference, parent, presentationType,
            bookingLevel);

    // The new reference is attached under parent with remove, insert and edit events suppressed.
    scopeReference.getChildParentSupport().setParent(parent, StructureUtil.createDoNotFireFlags());

  }

  /**
   * Sorts the children of {@code toSort}. References to the elements of {@code referenceSorter} come first,
   * in the order of {@code referenceSorter}, followed by the remaining references and residual values and
   * then by all other children. A {@link FinancialUnitResidualValue} is replaced by its parent first.
   *
   * @param toSort          the {@link OrganisationElement} whose children are sorted
   * @param referenceSorter the elements that give the order of the children
   * @param <T>             the generic type of the consolidatable elements
   */
  public static <T extends ConsolidatableElement<T>> void sortChildren(OrganisationElement toSort,
      List<T> referenceSorter) {
    // A residual value is never sorted itself; its parent's children are sorted instead, which
    // include the residual value.
    if (toSort instanceof FinancialUnitResidualValue) {
      toSort = toSort.getChildParentSupport().getParent();
    }

    List<OrganisationElement> toSortsChildren = new ArrayList<>(toSort.getChildParentSupport().getSortableChildren());
    List<OrganisationElement> elementsForReorder = new ArrayList<>();
    List<OrganisationElement> doNotTouch = new ArrayList<>();
    Map<Long, List<OrganisationElement>> elementsToTheirId = new HashMap<>();
    for (OrganisationElement ce : toSortsChildren) {
      // This is the same test as isReference. Such children must resolve to a non-null target id,
      // or requireNonNull throws.
      if (ce instanceof OrganisationElementReference || ((ce instanceof OrganisationSubTotal) && (
          ((OrganisationSubTotal) ce).getState() == OrganisationSubTotalState.REFERENCE))) { // "real" elements
        elementsForReorder.add(ce);
        elementsToTheirId.computeIfAbsent(Objects.requireNonNull(findTargetObjectId(ce)), key -> new ArrayList<>())
            .add(ce);
      } else if (ce instanceof FinancialUnitResidualValue) {
        elementsForReorder.add(ce);
        // A residual value is keyed by the target of its first child. If that child is not an
        // OrganisationElementReference the id is null and requireNonNull throws.
        elementsToTheirId.computeIfAbsent(Objects.requireNonNull(findTargetObjectId(ce)), key -> new ArrayList<>())
            .add(ce);
      } else { // no idea what this is -> don't touch
        doNotTouch.add(ce);
      }
    }
    // Resulting order is sorter matches, then the remaining references and residual values in
    // their old order, then all other children in their old order.
    List<OrganisationElement> newSortedChildren = new ArrayList<>();
    for (ConsolidatableElement<?> ce : referenceSorter) {
      // Each element of referenceSorter must match a child by object id, or get returns null and
      // this line throws. remove(0) takes matches in child order, so two children with the same
      // target are placed one per matching sorter entry.
      OrganisationElement element =
          elementsToTheirId.get(ce.getObjectID()).remove(0);
      newSortedChildren.add(element);
      // Removes the first equal entry, so the leftover list keeps only children not placed by the
      // sorter.
      elementsForReorder.remove(element);
    }
    newSortedChildren.addAll(elementsForReorder);
    newSortedChildren.addAll(doNotTouch);
    toSort.getChildParentSupport().sort(newSortedChildren);
  }

  /**
   * Gathers the object id of the {@link ConsolidatableElement} which is referenced by {@code toSort} or by
   * its first child, if that is a reference.
   *
   * @param toSort the {@link OrganisationElement} whose target is looked up
   * @return the id or null
   */
  @Nullable private static Long findTargetObjectId(OrganisationElement toSort) {
    if (toSort instanceof OrganisationElementReference) {
      return ((OrganisationElementReference) toSort).getTarget().getObjectID();
    }
    // if the toSort is resValue, the target is determined from the reference beneath
    else if (toSort instanceof FinancialUnitResidualValue) {
      // only the first child is considered
      OrganisationElement child = toSort.getChildParentSupport().getChildIterator().next();
      if (child instanceof OrganisationElementReference) {
        return ((OrganisationElementReference) child).getTarget().getObjectID();
      }
    } else if (toSort instanceof OrganisationSubTotal) {
      // A sub total yields its target id in any state, and null when it has no target.
      FinancialUnitSubTotal target = ((OrganisationSubTotal) toSort).getTarget();
      return target != null ? target.getObjectID() : null;
    }
    return null;
  }

  /**
   * Checks if {@code ce} is a reference, i.e. an {@link OrganisationElementReference} or an
   * {@link OrganisationSubTotal} in state {@link OrganisationSubTotalState#REFERENCE}.
   *
   * @param ce the {@link OrganisationElement} to test
   * @return {@code true} iff {@code ce} is a reference
   */
  public static boolean isReference(OrganisationElement ce) {
    if (ce instanceof OrganisationElementReference) {
      return true;
    }
    if (ce instanceof OrganisationSubTotal) { // && the element represents a reference
      OrganisationSubTotal st = (OrganisationSubTotal) ce;
      return st.getState() == OrganisationSubTotalState.REFERENCE;
    }
    return false;
  }

  /**
   * Finds the scope root of {@code element}: for a retrograde element the financial area reference in its
   * scope, otherwise its direct element.
   *
   * @param element the {@link OrganisationElement} used to look up
   * @return the scope root or null
   */
  @Nullable public static OrganisationElement findScopeRoot(OrganisationElement element) {
    // Retrograde elements use the financial area reference in their scope; all others use their
    // direct element.
    if (RetrogradeServerUtil.isRetrogradeElement(element)) {
      return RetrogradeServerUtil.findFinancialAreaReferenceInScope(element);
    } else {
      return RetrogradeServerUtil.findDirectElement(element);
    }
  }

  /**
   * Checks if {@code element} explicitly defines {@code creationTarget} as its creation target.
   *
   * @param creationTarget        the projected creation target
   * @param element               the {@link OrganisationElement} whose reference child support is checked
   * @return {@code true} iff {@code creationTarget} is a creation target of {@code element}
   */
  public static boolean isCreationTarget(OrganisationElement creationTarget, OrganisationElement element) {
    if (element instanceof ReferenceChildManager) {
      ReferenceChildSupport rcs = ((ReferenceChildManager) element).getReferenceChildSupport();
      if (rcs instanceof CustomStructureChildSupport) {
        return Util.equals(((CustomStructureChildSupport) rcs).getCreationTarget(), creationTarget);
      } else if (rcs instanceof CustomSeparatedStructureChildSupport) {
        CustomSeparatedStructureChildSupport cscs = (CustomSeparatedStructureChildSupport) rcs;
        return Util.equals(cscs.getIndividualFinancialStatementCreationTarget(), creationTarget) || Util
            .equals(cscs.getConsolidationBookingCreationTarget(), creationTarget);
      } // else no match
    }

    // Elements without a reference child support, or with any other kind of support, never have a
    // creation target.
    return false;
  }

}
