/*
 * Holds a tree of consolidation circles, each with its own partners and sub-circles, and derives
 * from it the pair configurations to edit. Both create methods first walk the tree from the root,
 * collecting partners depth-first together with a map from each partner to its circle. They then
 * skip pairs whose circles share an ancestor below the root. Existing configurations are reused by
 * key, and missing ones are created with placeholder values. The root must be set before either
 * create method runs.
 */
package com.calnolio.summa.shared.container.businessevent.legalconsolidation;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.util.CollectionUtil;
import com.calnolio.summa.shared.container.ConsolidationConfigCombinationContainer;
import com.calnolio.summa.shared.container.ConsolidationConfigRelationContainer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LegalConsolidationBECircleTreeContainer implements Serializable {

    /**
     * Must be set through setRoot before either createAll method is called; otherwise they throw
     * NullPointerException.
     */
    private CircleContainer root;
    private long            financialPositionOID;

    public long getFinancialPositionOID() {
        return financialPositionOID;
    }


    public void setFinancialPositionOID( long financialPositionOID ) {
        this.financialPositionOID = financialPositionOID;
    }


    public void setRoot( CircleContainer _root ) {
        root = _root;
    }


    /**
     * Builds ordered pairs, so a to b and b to a are both returned when allowed. Example: partners
     * a and b directly in the root and c in a sub-circle S give all six ordered pairs, since no
     * circle below the root holds two of them. Adding d to S drops c to d and d to c.
     */
    public List<ConsolidationConfigRelationContainer> createAllRelationContainers( Map<ConsolidationConfigRelationContainer.Key, ConsolidationConfigRelationContainer> _existingRelationsTreeMap ) {
        List<PartnerContainer> partners = new ArrayList<PartnerContainer>();
        Map<PartnerContainer, CircleContainer> circles = new HashMap<PartnerContainer, CircleContainer>();

        root.collectPartners( partners, circles );

        // Only an initial capacity: n = 4 gives 12, and skipped pairs leave the list shorter.
        int relationCount = partners.size() * (partners.size() - 1); // n times n - 1 don't count identical relations (a ->
                                                                     // a, ...)
        List<ConsolidationConfigRelationContainer> list = new ArrayList<ConsolidationConfigRelationContainer>( relationCount );

        for ( PartnerContainer partner : partners ) {
            CircleContainer circle = circles.get( partner );

            for ( PartnerContainer otherPartner : partners ) {
                // Identity test: partners are told apart by reference, not by content.
                if ( partner == otherPartner ) {
                    continue;
                }

                if ( circle.sharesAncestorWith( circles.get( otherPartner ) ) ) {
                    continue;
                }

                ConsolidationConfigRelationContainer.Key key = new ConsolidationConfigRelationContainer.Key(
                        partner.getConsolidationUnit(), otherPartner.getConsolidationUnit() );

                ConsolidationConfigRelationContainer container = null;
                // A null map is allowed and means every pair gets a new container.
                if ( _existingRelationsTreeMap != null ) {
                    container = _existingRelationsTreeMap.get( key );
                }

                if ( container == null ) {
                    // The four -1.0 values are the defaults for a pair without a stored
                    // configuration.
                    container = new ConsolidationConfigRelationContainer( partner.getConsolidationUnit(), otherPartner.getConsolidationUnit(),
                            -1.0, -1.0, -1.0, -1.0 );
                }

                list.add( container );
            }
        }

        return list;
    }


    /**
     * Uses the same walk as createAllRelationContainers, but because j starts after i, each
     * unordered pair is visited once, in the order the partners were collected.
     */
    public List<ConsolidationConfigCombinationContainer> createAllCombinationContainers( Map<ConsolidationConfigCombinationContainer.Key, ConsolidationConfigCombinationContainer> _existingCombinationCfgs ) {
        List<PartnerContainer> partners = new ArrayList<PartnerContainer>();
        Map<PartnerContainer, CircleContainer> circles = new HashMap<PartnerContainer, CircleContainer>();

        root.collectPartners( partners, circles );

        // Initial capacity only: n = 4 gives 6.
        int combCount = (partners.size() * (partners.size() - 1)) / 2; // ( n * ( n - 1 ) ) / 2 ignores identical
                                                                       // permutations (e.g. a+b = b+a)
        List<ConsolidationConfigCombinationContainer> list = new ArrayList<ConsolidationConfigCombinationContainer>( combCount );

        for ( int i = 0; i < partners.size(); i++ ) {
            PartnerContainer partner = partners.get( i );
            CircleContainer circle = circles.get( partner );

            for ( int j = i + 1; j < partners.size(); j++ ) {
                PartnerContainer otherPartner = partners.get( j );

                if ( circle.sharesAncestorWith( circles.get( otherPartner ) ) ) {
                    continue;
                }

                // The key is built from the partner objects themselves, not from their units as in
                // the relation method.
                ConsolidationConfigCombinationContainer.Key key = ConsolidationConfigCombinationContainer.createKey( partner, otherPartner );

                ConsolidationConfigCombinationContainer container = null;
                if ( _existingCombinationCfgs != null ) {
                    container = _existingCombinationCfgs.get( key );
                }

                if ( container == null ) {
                    container = new ConsolidationConfigCombinationContainer( partner.getConsolidationUnit(), otherPartner.getConsolidationUnit(),
                            -1L, -1.0, null, null );
                }

                list.add( container );
            }
        }

        return list;
    }

    /**
     * There is no equals or hashCode override, so as a HashMap key in the create methods each
     * partner object counts as distinct, even when two share a unit.
     */
    public static class PartnerContainer implements Serializable {

        private IdentifiableView consolidationUnit;
        private double           quote;


        public PartnerContainer() {

        }


        public IdentifiableView getConsolidationUnit() {
            return consolidationUnit;
        }


        public void setConsolidationUnit( IdentifiableView consolidationUnit ) {
            this.consolidationUnit = consolidationUnit;
        }


        public double getQuote() {
            return quote;
        }

        public void setQuote( double quote ) {
            this.quote = quote;
        }

    }

    /**
     * Tree node; the parent link is what sharesAncestorWith climbs.
     */
    public static class CircleContainer implements Serializable {


        private List<CircleContainer> subCircles = new ArrayList<CircleContainer>();
        private List<PartnerContainer> partners = new ArrayList<PartnerContainer>();

        private CircleContainer parent = null;


        public CircleContainer() {
        }


        /**
         * Sets the back-link, so a circle added under a second parent takes that one as its parent
         * while still being listed under the first.
         */
        public void addSubCircle( CircleContainer _subCircle ) {
            subCircles.add( _subCircle );
            _subCircle.parent = this;
        }


        public List<CircleContainer> getSubCircles() {
            return CollectionUtil.unmodifiableList( subCircles );
        }


        public void addPartner( PartnerContainer _partner ) {
            partners.add( _partner );
        }


        public List<PartnerContainer> getPartners() {
            return CollectionUtil.unmodifiableList( partners );
        }


        /**
         * Compares every circle on the path from this one up to, but not including, the root with
         * every circle on the same kind of path from the other. Example: with A and C as children
         * of the root and B a child of A, B and A share A and give true, while A and C give false.
         * A circle that is itself the root gives false at once.
         */
        private boolean sharesAncestorWith( CircleContainer _thisAnc ) {

            CircleContainer p1 = this;
            while ( p1.parent != null ) {
                CircleContainer p2 = _thisAnc;
                while ( p2.parent != null ) {
                    if ( p1 == p2 ) {
                        return true;
                    }

                    p2 = p2.parent;
                }

                p1 = p1.parent;
            }

            return false;
        }


        /**
         * Pre-order: this circle's partners come before those of its sub-circles, in insertion
         * order. A partner reached twice is listed twice and mapped to the last circle that
         * reached it.
         */
        private void collectPartners( List<PartnerContainer> _list, Map<PartnerContainer, CircleContainer> _circles ) {
            for ( PartnerContainer partner : partners ) {
                _list.add( partner );
                _circles.put( partner, this );
            }

            for ( CircleContainer circle : subCircles ) {
                circle.collectPartners( _list, _circles );
            }
        }

    }
}
