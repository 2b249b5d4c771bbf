/*
 * Flattens a consolidation circle tree into a list of consolidatables and answers which pairs of
 * them sit in different top-level sub-circles. The tree is first mirrored as private Circle and
 * Partner nodes, built either from a persisted ConsolidationCircle or from a legacy XML tree, with
 * each sub-circle linked to its parent. collectConsolidatables then fills the list depth first and
 * maps each consolidatable to the set of circles it appears in. The iterators walk index pairs of
 * that list lazily and skip a pair only when every circle of one shares a top-level sub-circle
 * with every circle of the other.
 */
package com.calnolio.summa.database.model.legalconsolidation;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialConsolidatable;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.QuoteDependentReferenceTarget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/**
 * Helper class to facilitate some common consolidation tasks.
 */
public final class ConsolidationCircleSupport {
    /**
     * Filled in pre-order, a circle's partners before its sub-circles; a consolidatable in several
     * circles is listed once per appearance and may then be paired with itself.
     */
    private final List<FinancialConsolidatable> consolidatables = new ArrayList<>();
    /**
     * Every key maps to a non-empty set, because a set is only created in the step that adds a
     * circle to it.
     */
    private final Map<FinancialConsolidatable, Set<Circle>> circlesByConsolidatable = new HashMap<>();

    /**
     * Expects the legacy tree under a child named Root; its Partner and SubCircle children are
     * read recursively.
     */
    public static ConsolidationCircleSupport createFromLegacyTree(LNElement consolidationCircleElement, ConsolidationCircle context) {
        return new ConsolidationCircleSupport(Circle.fromLegacyElement(consolidationCircleElement.getChild("Root"), context));
    }

    /**
     * Mirrors the persisted circle into Circle nodes first, because sameRootAs climbs through the
     * parent links those nodes carry.
     */
    public ConsolidationCircleSupport(@NotNull ConsolidationCircle rootCircle) {
        Circle circle = buildCircle(rootCircle);
        circle.collectConsolidatables(consolidatables, circlesByConsolidatable);
    }

    private ConsolidationCircleSupport(@NotNull Circle rootCircle) {
        rootCircle.collectConsolidatables(consolidatables, circlesByConsolidatable);
    }

    /**
     * Iterates over the pairs of {@link FinancialConsolidatable} instances listed as partners in this
     * {@link com.calnolio.summa.database.model.legalconsolidation.ConsolidationCircle}. Pairs whose circles all lie
     * in the same sub-circle path are not returned.
     */
    public Iterator<CombinationKey> getAllCombinationsIterator() {
        return new CombinationKeyIterator();
    }

    /**
     * Like {@link #getAllCombinationsIterator()} but returns both {@link RelationKey} elements of each combination.
     */
    public Iterator<RelationKey> getAllRelationsIterator() {
        return new RelationKeyIterator();
    }

    /**
     * True as soon as any circle of the first shares a top-level sub-circle with any circle of the
     * second; circles at root level never match. A consolidatable absent from the tree has no
     * entry, and iterating its null set throws NullPointerException.
     */
    public boolean inSameSubCirclePath(FinancialConsolidatable consolidatable1, FinancialConsolidatable consolidatable2) {
        Set<Circle> circles1 = circlesByConsolidatable.get(consolidatable1);
        Set<Circle> circles2 = circlesByConsolidatable.get(consolidatable2);
        for (Circle c1 : circles1) {
            for (Circle c2 : circles2) {
                if (c1.sameRootAs(c2)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Recursively copies members as partners and sub-circles as child nodes; addSubCircle sets
     * each child's parent link.
     */
    private Circle buildCircle(ConsolidationCircle circle) {
        Circle circle1 = new Circle();
        for (ConsolidationCircleMember member : circle.getConsolidationCircleMemberList()) {
            circle1.addPartner(new Partner(member.getFinancialConsolidatable()));
        }
        for (ConsolidationCircle subCircle : circle.getSubCircles()) {
            circle1.addSubCircle(buildCircle(subCircle));
        }
        return circle1;
    }

    /**
     * Stricter than inSameSubCirclePath: every pairing must share a top-level sub-circle, so a
     * single circle at root level in either set makes it false.
     */
    private boolean allPairsInSamePath(Set<Circle> circles1, Set<Circle> circles2) {
        for (Circle c1 : circles1) {
            for (Circle c2 : circles2) {
                if (!c1.sameRootAs(c2)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Walks index pairs (i, k) with i < k; hasNext does the searching and caches the found pair in
     * pending, so calling hasNext twice does not skip a pair.
     */
    private class CombinationKeyIterator implements Iterator<CombinationKey> {

        private CombinationKey pending = null;
        private int i = 0;
        private int k = 1;

        @Override
        public boolean hasNext() {
            if (pending != null) {
                return true;
            }
            while (i < consolidatables.size()) {
                FinancialConsolidatable cb1 = consolidatables.get(i);
                Set<Circle> circles1 = circlesByConsolidatable.get(cb1);
                while (k < consolidatables.size()) {
                    FinancialConsolidatable cb2 = consolidatables.get(k);
                    Set<Circle> circles2 = circlesByConsolidatable.get(cb2);
                    // k advances before the test, so after a pair is returned the search resumes
                    // at the next index; with three entries the candidates come in the order
                    // (0,1), (0,2), (1,2).
                    k++;
                    if (!allPairsInSamePath(circles1, circles2)) {
                        pending = new CombinationKey(cb1, cb2);
                        return true;
                    }
                }
                // Inner loop done: move i on and restart k just after it; for the last i the inner
                // loop has nothing to check and the outer loop ends.
                k = ++i + 1;
            }
            return false;
        }

        @Override
        public CombinationKey next() {
            if (pending == null) {
                // Calling next without a prior hasNext still works, because it starts the search
                // itself and throws only when no pair is left.
                if (!hasNext()) throw new NoSuchElementException();
            }
            CombinationKey result = pending;
            pending = null;
            return result;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Expands each combination into its two relation keys, queued together and handed out before
     * the next combination is fetched.
     */
    private class RelationKeyIterator implements Iterator<RelationKey> {
        private final Iterator<CombinationKey> combinations = new CombinationKeyIterator();
        private final List<RelationKey> pendingRelations = new ArrayList<>();

        @Override
        public boolean hasNext() {
            if (!pendingRelations.isEmpty()) return true;
            if (combinations.hasNext()) {
                CombinationKey c = combinations.next();
                pendingRelations.add(c.getRelationKey1());
                pendingRelations.add(c.getRelationKey2());
                return true;
            }
            return false;
        }

        @Override
        public RelationKey next() {
            if (pendingRelations.isEmpty()) {
                if (!hasNext()) throw new NoSuchElementException();
            }
            // Takes from the end of the queue, so relation key 2 of a combination is returned
            // before relation key 1.
            return pendingRelations.remove(pendingRelations.size() - 1);
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Mirror node of a consolidation circle; parent stays null only for the node nobody added as a
     * sub-circle, i.e. the root, which sameRootAs relies on.
     */
    private static class Circle {
        private final List<Circle> subCircles = new ArrayList<>();
        private final List<Partner> partners = new ArrayList<>();
        private Circle parent = null;

        private static Circle fromLegacyElement(LNElement circleElement, ConsolidationCircle context) {
            Circle circle = new Circle();
            @SuppressWarnings("unchecked")
            List<LNElement> partnerElements = circleElement.getChildren("Partner");
            for (LNElement partnerElement : partnerElements) {
                circle.addPartner(Partner.fromLegacyElement(partnerElement, context));
            }
            @SuppressWarnings("unchecked")
            List<LNElement> subCircleElements = circleElement.getChildren("SubCircle");
            for (LNElement subCircleElement : subCircleElements) {
                circle.addSubCircle(fromLegacyElement(subCircleElement, context));
            }
            return circle;
        }

        Circle() {
        }

        void addPartner(Partner partner) {
            partners.add(partner);
        }

        void addSubCircle(Circle subCircle) {
            subCircles.add(subCircle);
            // This back link is what lets sameRootAs climb from any circle to its top-level
            // sub-circle.
            subCircle.parent = this;
        }

        private void collectConsolidatables(List<FinancialConsolidatable> consolidatables,
                                            Map<FinancialConsolidatable, Set<Circle>> circlesByConsolidatables) {
            for (Partner partner : partners) {
                FinancialConsolidatable cb = partner.getConsolidatable();
                consolidatables.add(cb);
                Set<Circle> cs = circlesByConsolidatables.get(cb);
                if (cs == null) {
                    cs = new HashSet<>();
                    circlesByConsolidatables.put(cb, cs);
                }
                // The set ignores a repeat when the same consolidatable is a partner twice in one
                // circle, while the list above still receives both entries.
                cs.add(this);
            }
            for (Circle subCircle : subCircles) {
                subCircle.collectConsolidatables(consolidatables, circlesByConsolidatables);
            }
        }

        /**
         * Compares the two circles' ancestors directly below the root by identity. Example: root R
         * with sub-circles A and B, and A1 inside A: A1 climbs to A, so A1 and A match, while A1
         * and B do not.
         */
        private boolean sameRootAs(Circle other) {
            // neither circle may be the root of the consolidation circle
            if (parent == null || other.parent == null) {
                return false;
            }
            Circle root1 = this;
            // Stops when the parent is the root, so root1 ends at a direct child of the root.
            while (root1.parent != null && root1.parent.parent != null) {
                root1 = root1.parent;
            }
            Circle root2 = other;
            while (root2.parent != null && root2.parent.parent != null) {
                root2 = root2.parent;
            }
            return root1 == root2;
        }
    }

    private static class Partner {
        private FinancialConsolidatable consolidatable;

        private static Partner fromLegacyElement(LNElement partnerElement, @SuppressWarnings("unused") ConsolidationCircle context) {
            Identifiable identifiable = XMLRestoreContext.getIdentifiableThrowRuntimeException(
                    partnerElement.getChild("OriginalConsolidationUnit"), "oid");
            // A legacy unit of type QuoteDependentReferenceTarget aborts the whole legacy import
            // with UnsupportedOperationException.
            if (identifiable instanceof QuoteDependentReferenceTarget) {
                throw new UnsupportedOperationException("legacy not supported anymore!");
            }
            FinancialConsolidatable consolidatable = (FinancialConsolidatable) identifiable;
            return new Partner(consolidatable);
        }

        Partner(FinancialConsolidatable consolidatable) {
            this.consolidatable = consolidatable;
        }

        private FinancialConsolidatable getConsolidatable() {
            return consolidatable;
        }
    }
}
