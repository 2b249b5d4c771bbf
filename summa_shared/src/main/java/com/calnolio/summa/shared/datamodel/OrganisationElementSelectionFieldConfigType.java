/*
 * Checks whether a tree node chosen in an organisation element selection field is allowed for a
 * given field configuration. Each enum constant is one configuration and overrides checkSelection
 * to inspect the node's delegate class. Most constants keep an allow-list of fully qualified class
 * name literals and compare them with Util.equals. TYPE_ALL_BUT_FOLDER instead rejects a single
 * name, and COMPOSITE_TYPE accepts every node. A caller passes the picked TreeDataNode to
 * checkSelection: a normal return accepts it, a SelectionException carrying a German UI text
 * rejects it, and no constant holds state between calls.
 */
package com.calnolio.summa.shared.datamodel;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.selection.SelectionException;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_util.Util;

/**
 * The accepted names are plain string literals, not class references, so renaming or moving one of
 * the persistent classes still compiles but changes which nodes pass. Every constant that spells
 * out the old name must be edited by hand, and allow-lists then reject the renamed class while
 * TYPE_ALL_BUT_FOLDER starts letting it through.
 */
public enum OrganisationElementSelectionFieldConfigType
    implements TreeDataNodeSelectionValidator
{
    /**
     * Accepts exactly one delegate class, PersistentBusinessUnitReference. Any other node is
     * rejected, including group nodes such as PersistentBusinessUnitGroupReference and accounting
     * area references.
     */
    TYPE_BUSINESS_UNIT
    {
        // Every constant except COMPOSITE_TYPE calls getDelegateClass on the argument, so a null
        // node ends in a NullPointerException rather than a SelectionException.
        @Override
        public void checkSelection( TreeDataNode selectedNode )
            throws SelectionException
        {
            // The negation makes this an allow-list: the exception is thrown when the name differs
            // from the single accepted one, and a match falls through to a normal return.
            if ( !Util.equals( selectedNode.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic." +
                "PersistentBusinessUnitReference" )) {
                // checkSelection returns nothing, so throwing is the only way to report a bad
                // choice and callers must catch SelectionException to show the text.
                throw new SelectionException( (Data) UIText.DE( "Bitte wählen Sie eine Kostenstelle!" ));
            }
        }

    },
    /**
     * The only deny-list: it rejects just PersistentOrganisationFolder and lets every other
     * delegate class through, including ones no other constant mentions. A node passes here
     * exactly when it fails HIERARCHY_TYPE_FOLDER.
     */
    TYPE_ALL_BUT_FOLDER
    {
        @Override
        public void checkSelection( TreeDataNode selectedNode )
            throws SelectionException
        {
            if ( Util.equals( selectedNode.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module." +
                "businesslogic.PersistentOrganisationFolder" ))
            {
                throw new SelectionException( (Data) UIText.DE( "Bitte wählen Sie keinen Ordner!" ));
            }
        }
    },
    /**
     * Accepts only PersistentAccountingAreaReference.
     * PersistentConsolidationAccountingAreaReference is rejected here, unlike in
     * TYPE_LEGAL_ENTITY_OR_BUSINESS_UNIT_REF.
     */
    TYPE_LEGAL_ENTITY_REF
    {
        @Override
        public void checkSelection( TreeDataNode selectedNode )
                throws SelectionException
            {

                if ( !Util.equals( selectedNode.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module." +
                    "businesslogic.PersistentAccountingAreaReference" ))
                {
                    throw new SelectionException( (Data) UIText.DE( "Bitte wählen Sie einen Buchungskreis!" ));
                }
            }
    },
    /**
     * Accepts three names: PersistentAccountingAreaReference,
     * PersistentConsolidationAccountingAreaReference and PersistentBusinessUnitReference.
     */
    TYPE_LEGAL_ENTITY_OR_BUSINESS_UNIT_REF
    {
        @Override
        public void checkSelection( TreeDataNode selectedNode )
        throws SelectionException
        {
            // The inequalities are joined with &&, so the exception is thrown only when the name
            // matches none of the three. For a node whose class is
            // PersistentBusinessUnitReference, the first two tests are true, the third is false,
            // the whole condition is false, and the method returns normally.
            if ( !Util.equals( selectedNode.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module." +
                "businesslogic.PersistentAccountingAreaReference" ) &&
                 !Util.equals( selectedNode.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module." +
                     "businesslogic.PersistentConsolidationAccountingAreaReference" ) &&
                 !Util.equals( selectedNode.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module." +
                                "businesslogic.PersistentBusinessUnitReference" ))
            {
                throw new SelectionException( (Data) UIText.DE( "Bitte wählen Sie einen Buchungskreis, Buchungskreis für Konsolidierungsbuchung oder Kostenstelle!" ));
            }
        }
    },
    /**
     * Accepts five names: PersistentBusinessUnitReference,
     * PersistentConsolidationAccountingAreaReference, PersistentAccountingAreaReference,
     * PersistentOrganisationGroup and PersistentBusinessUnitGroupReference. This is the same set
     * as HIERARCHY_TYPE_REFERENCES_AND_CONSOLIDATION_GROUP, only listed in a different order. The
     * outcome depends on which names are listed, not on their order.
     */
    TYPE_CONSOLIDATION_UNIT
    {
        @Override
        public void checkSelection( TreeDataNode selectedNode )
            throws SelectionException
        {
            if ( !Util.equals( selectedNode.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module." +
                "businesslogic.PersistentBusinessUnitReference" ) &&
                !Util.equals( selectedNode.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module." +
                    "businesslogic.PersistentConsolidationAccountingAreaReference" ) &&
                !Util.equals( selectedNode.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module." +
                    "businesslogic.PersistentAccountingAreaReference" ) &&
                !Util.equals( selectedNode.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module." +
                    "businesslogic.PersistentOrganisationGroup" ) &&
                !Util.equals( selectedNode.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module." +
                    "businesslogic.PersistentBusinessUnitGroupReference" ))
            {
                throw new SelectionException( (Data) UIText.DE( "Bitte wählen Sie einen Buchungskreis, eine Konsolidierungs- oder Kostenstellengruppe (der Primärhierarchie), einen Buchungskreis für Konsolidierungsbuchungen oder eine Kostenstelle!" ));
            }
        }

    },
    /**
     * Accepts both accounting area references plus PersistentBusinessUnitGroupReference and
     * PersistentBusinessUnitGroupIndividual. A single PersistentBusinessUnitReference is rejected
     * here, unlike in most of the neighbouring constants.
     */
    HIERARCHY_TYPE_BUSINESS_UNIT_GROUP_OR_LEGAL_ENTITY {

        @Override
        public void checkSelection( TreeDataNode selectedNode )
            throws SelectionException
        {
            if ( !Util.equals( selectedNode.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module." +
                "businesslogic.PersistentConsolidationAccountingAreaReference" ) &&
                !Util.equals( selectedNode.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module." +
                    "businesslogic.PersistentAccountingAreaReference" ) &&
                !Util.equals( selectedNode.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module." +
                    "businesslogic.PersistentBusinessUnitGroupReference" ) &&
                !Util.equals( selectedNode.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module." +
                    "businesslogic.PersistentBusinessUnitGroupIndividual" ))
            {
                throw new SelectionException( (Data) UIText.DE( "Bitte wählen Sie einen Buchungskreis, einen Buchungskreis für Konsolidierungsbuchungen oder eine Kostenstellengruppe!" ));
            }
        }

    },
    /**
     * Has the widest allow-list among the accounting area and business unit constants, with six
     * names. It is the set of HIERARCHY_TYPE_REFERENCES_AND_CONSOLIDATION_GROUP plus
     * PersistentBusinessUnitGroupIndividual.
     */
    TYPE_CONSOLIDATION_UNIT_FOR_LNTD
    {
        @Override
        public void checkSelection( TreeDataNode selectedNode )
                throws SelectionException
        {
            // The six tests are chained with &&, so adding a name means adding one more negated
            // comparison here. The exception text is separate, so it would also need editing by
            // hand.
            if (!Util.equals( selectedNode.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module." +
                    "businesslogic.PersistentBusinessUnitGroupReference" )
                    && !Util.equals( selectedNode.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module." +
                            "businesslogic.PersistentBusinessUnitGroupIndividual" )
                    && !Util.equals( selectedNode.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module." +
                    "businesslogic.PersistentBusinessUnitReference" )
                    && !Util.equals( selectedNode.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module." +
                    "businesslogic.PersistentOrganisationGroup" )
                    && !Util.equals( selectedNode.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module." +
                    "businesslogic.PersistentAccountingAreaReference" )
                    && !Util.equals( selectedNode.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module." +
                    "businesslogic.PersistentConsolidationAccountingAreaReference" )
                )
            {
                throw new SelectionException( (Data) UIText.DE( "Bitte wählen Sie eine Referenz auf einen Buchungskreis, eine Kostenstelle, eine Kostenstellengruppe, einen Buchungskreis für Konsolidierungsbuchungen oder eine Organisationsgruppe!" ));
            }
        }

    },
    /**
     * Accepts only PersistentOrganisationGroup. Business unit groups and all reference nodes
     * throw.
     */
    HIERARCHY_TYPE_CONSOLIDATION_GROUP {

        @Override
        public void checkSelection( TreeDataNode selectedNode )
            throws SelectionException
        {
            if ( !Util.equals( selectedNode.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module." +
                "businesslogic.PersistentOrganisationGroup" )) {
                throw new SelectionException( (Data) UIText.DE( "Bitte wählen Sie eine Organisationsgruppe!" ));
            }
        }
    },
    /**
     * Accepts the four reference names PersistentAccountingAreaReference,
     * PersistentBusinessUnitReference, PersistentBusinessUnitGroupReference and
     * PersistentConsolidationAccountingAreaReference. PersistentOrganisationGroup and
     * PersistentBusinessUnitGroupIndividual are rejected.
     */
    HIERARCHY_TYPE_REFERENCES {
        @Override
        public void checkSelection( TreeDataNode selectedNode ) throws SelectionException {
            if ( !Util.equals( selectedNode.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module." +
                "businesslogic.PersistentAccountingAreaReference" ) &&
                !Util.equals( selectedNode.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module." +
                    "businesslogic.PersistentBusinessUnitReference" ) &&
                !Util.equals( selectedNode.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module." +
                    "businesslogic.PersistentBusinessUnitGroupReference" ) &&
                !Util.equals( selectedNode.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module." +
                    "businesslogic.PersistentConsolidationAccountingAreaReference" )
                )
            {
                throw new SelectionException( (Data) UIText.DE( "Bitte wählen Sie eine Referenz auf einen Buchungskreis, eine Kostenstelle oder eine Kostenstellengruppe!" ));
            }

        }
    },
    /**
     * Same four reference names as HIERARCHY_TYPE_REFERENCES plus PersistentOrganisationGroup, so
     * an organisation group passes here but not there.
     */
    HIERARCHY_TYPE_REFERENCES_AND_CONSOLIDATION_GROUP {
        @Override
        public void checkSelection( TreeDataNode selectedNode ) throws SelectionException {
            if ( !Util.equals( selectedNode.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module." +
                "businesslogic.PersistentAccountingAreaReference" ) &&
                !Util.equals( selectedNode.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module." +
                    "businesslogic.PersistentBusinessUnitReference" ) &&
                !Util.equals( selectedNode.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module." +
                    "businesslogic.PersistentBusinessUnitGroupReference" ) &&
                !Util.equals( selectedNode.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module." +
                    "businesslogic.PersistentConsolidationAccountingAreaReference" ) &&
                !Util.equals( selectedNode.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module." +
                    "businesslogic.PersistentOrganisationGroup" )
                )
            {
                throw new SelectionException( (Data) UIText.DE( "Bitte wählen Sie eine Referenz auf einen Buchungskreis, eine Kostenstelle, eine Kostenstellengruppe oder eine Organisationsgruppe!" ));
            }

        }
    },
    /**
     * Accepts only the consolidation family: PersistentConsolidationUnitReference,
     * PersistentConsolidationUnitGroupReference and PersistentConsolidationAreaReference. It
     * shares no name with the accounting area constants, so for example a
     * PersistentAccountingAreaReference node is rejected.
     */
    HIERARCHY_TYPE_CONSO2_REFERENCES {
        @Override
        public void checkSelection( TreeDataNode selectedNode ) throws SelectionException {
            if ( !Util.equals( selectedNode.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module." +
                "businesslogic.PersistentConsolidationUnitReference" ) &&
                !Util.equals( selectedNode.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module." +
                    "businesslogic.PersistentConsolidationUnitGroupReference" ) &&
                !Util.equals( selectedNode.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module." +
                    "businesslogic.PersistentConsolidationAreaReference" )
                )
            {
                throw new SelectionException( (Data) UIText.DE( "Bitte wählen Sie eine Referenz auf einen Konsolidierungskreis, eine Konsolidierungseinheit oder eine Konsolidierungseinheitengruppe!" ));
            }

        }
    },
    /**
     * Accepts only PersistentOrganisationFolder, making it the exact complement of
     * TYPE_ALL_BUT_FOLDER for any node.
     */
    HIERARCHY_TYPE_FOLDER {
        @Override
        public void checkSelection( TreeDataNode selectedNode ) throws SelectionException {
            if ( !Util.equals( selectedNode.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module." +
                "businesslogic.PersistentOrganisationFolder" ))
            {
                throw new SelectionException( (Data) UIText.DE( "Bitte wählen Sie einen Ordner!" ));
            }

        }
    },
    /**
     * Accepts four consolidation names: PersistentConsolidationAreaReference,
     * PersistentConsolidationUnitGroupReference, PersistentConsolidationUnitGroupIndividual and
     * PersistentConsolidationUnitGroupAuto. A single PersistentConsolidationUnitReference is
     * rejected, unlike in HIERARCHY_TYPE_CONSO2_REFERENCES.
     */
    HIERARCHY_TYPE_CONSOLIDATION_AREA_CONSOLIDATION_UNIT_GROUP_AND_INDIVIDUAL {
        @Override
        public void checkSelection( TreeDataNode selectedNode ) throws SelectionException {
            if ( !Util.equals( selectedNode.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module." +
                "businesslogic.PersistentConsolidationAreaReference" ) &&
                !Util.equals( selectedNode.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module." +
                    "businesslogic.PersistentConsolidationUnitGroupReference" ) &&
                !Util.equals( selectedNode.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module." +
                    "businesslogic.PersistentConsolidationUnitGroupIndividual" ) &&
                !Util.equals( selectedNode.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module." +
                    "businesslogic.PersistentConsolidationUnitGroupAuto" )
                )
            {
                throw new SelectionException( (Data) UIText.DE( "Bitte wählen Sie einen Konsolidierungskreis, eine Konsolidierungseinheitengruppe oder eine Organisationsgruppe!" ));
            }

        }
    },
    /**
     * Mixes both families. It accepts the three names of TYPE_LEGAL_ENTITY_OR_BUSINESS_UNIT_REF
     * plus PersistentConsolidationAreaReference and PersistentConsolidationUnitReference, for five
     * names in all.
     */
    TYPE_AREA_OR_UNIT_REF {
        @Override
        public void checkSelection( TreeDataNode selectedNode )
            throws SelectionException
        {
            if ( !Util.equals( selectedNode.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module." +
                "businesslogic.PersistentAccountingAreaReference" ) &&
                !Util.equals( selectedNode.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module." +
                    "businesslogic.PersistentConsolidationAccountingAreaReference" ) &&
                !Util.equals( selectedNode.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module." +
                    "businesslogic.PersistentBusinessUnitReference" ) &&
                !Util.equals( selectedNode.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module." +
                    "businesslogic.PersistentConsolidationAreaReference" ) &&
                !Util.equals( selectedNode.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module." +
                    "businesslogic.PersistentConsolidationUnitReference" )
                )
            {
                throw new SelectionException( (Data) UIText.DE( "Bitte wählen Sie eine Referenz auf Buchungskreis, Buchungskreis für Konsolidierungsbuchung, Kostenstelle, Konsolidierungskreis oder Konsolidierungseinheit!" ));
            }
        }
    },
    /**
     * The empty body declares no exception and never touches selectedNode. Every call returns
     * normally, even with a null argument.
     */
    COMPOSITE_TYPE {
        @Override
        public void checkSelection( TreeDataNode selectedNode )
        {
            // every node is accepted
        }
    };

    /**
     * Redeclaring the interface method as abstract forces every enum constant to carry its own
     * body. A new constant added without a checkSelection override fails to compile instead of
     * silently accepting or rejecting nodes.
     */
    @Override
    public abstract void checkSelection( TreeDataNode selectedNode )
        throws SelectionException;
}
