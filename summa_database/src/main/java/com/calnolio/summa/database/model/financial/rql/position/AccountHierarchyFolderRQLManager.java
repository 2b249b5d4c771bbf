package com.calnolio.summa.database.model.financial.rql.position;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.lisa.license.LicenseModuleCheckerCapable;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.financial.ledger.AbstractLedger;
import com.calnolio.summa.database.model.financial.ledger.LedgerPosition;
import com.calnolio.summa.database.model.financial.rql.position._message._AccountHierarchyFolderRQLManager;
import com.calnolio.summa.shared.container.CreatableWorkspaceElement;

import java.util.EnumSet;

import ln.base_data.Data;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIText;
import ln.base_data.other.RowFormat;
import ln.base_data.text.NameData;
import ln.base_data.text.URIPathSegment;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

import calnolio.api.rest.annotations.Child;
import calnolio.api.rest.annotations.Create;
import calnolio.api.rest.exceptions.ResourceException;
import calnolio.api.rest.exceptions.ResourceNotAccessibleException;
import calnolio.plaf.jre.service.res.operation.OperationException;

/**
 * 
 * Manages all folders within the account hierarchies.
 * 
 * 
 */
public class AccountHierarchyFolderRQLManager extends AbstractDynamicRQLResourceManager<LedgerPosition>
        implements LicenseModuleCheckerCapable, DefaultObjectGraphMember {
    public static String ID = "AccountHierarchyFolderRQLManager";

    private static int counter = 0;

    /**
     * Default constructor with the URI template segment.
     */
    public AccountHierarchyFolderRQLManager() {
        // The URI template segment under which this manager's folder resources are addressed;
        // changing it changes their URIs.
        super("VP");
    }

    /**
     * Checks that the FI basis license is present.
     */
    @Override
    public void checkLicenseModule() {
        // Any throwable from the license check leaves through sneakyThrow as the same object,
        // unwrapped, even though the method declares no exceptions.
        try {
            LicenseModule module = LicenseModule.FI_BASIS;
            if (!SarahServerUtil.allLicensesMatch(EnumSet.of(module))) {
                // The user-facing message is German, with %1 replaced by the technical name of
                // FI_BASIS.
                throw new IllegalUserActionException(UIText.textDE("Ihnen fehlt die Lizenz '%1', um Ordner in 'Hauptbüchern', 'Nebenbüchern' "
                        + "und 'Statistikbüchern' verwenden zu können!").param("%1", (Data) module.getTechnicalName())
                        .build());
            }
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Create a new folder item
     * 
     * @param args - The creation arguments as generated from the actual method signature
     * @return The newly created folder resource
     * @throws ResourceException Whenever the creation of the resource fails
     */
    @Create
    public AccountHierarchyFolderRQLCapable create(_AccountHierarchyFolderRQLManager.Create args)
            throws ResourceException {
        // Every failure, including ResourceException and unchecked errors, is rethrown unchanged
        // through sneakyThrow rather than wrapped.
        try {
            NameAndAttributes nameAndAttributes = args.getNameAndAttributes();
            final RQLHierarchyElement parentElt = args.getParent();
            // The parent must be a FinancialPosition; any other parent fails this cast, and the
            // ClassCastException is rethrown as-is.
            final FinancialPositionModel positionModel = ((FinancialPosition) parentElt).getPositionModel();
            // Write access to the parent's model is checked before any new position is built.
            if (!positionModel.hasSectionWriteAccess()) {
                ResourceNotAccessibleException.throwNoAccessException(positionModel);
            }
            LedgerPosition position = null;
            // Folders are only created under ledger models; every other model type is refused with
            // a user action error.
            if (positionModel instanceof AbstractLedger) {
                LedgerPosition newPosition = new LedgerPosition(true);
                newPosition.setName((NameData) nameAndAttributes.getGlobalElementName(), true);
                newPosition.setParent(((FinancialPosition) parentElt), true);
                // The folder symbol and the folder row format are what mark this ledger position
                // as a folder.
                newPosition.setSymbol(CreatableWorkspaceElement.FOLDER.getSymbol());
                newPosition.setRowFormatID(RowFormat.FORMAT_FOLDER_4_STANDARD.getRowFormatID());
                position = newPosition;
            } else {
                throw new IllegalUserActionException((Data) UIText.DE("In Spiegeln können keine Ordner angelegt werden!"));
            }
            // The remaining request attributes are applied only after name and parent are set, so
            // they land on the placed position.
            RQLUtil.updateNameAndAttributes(position, nameAndAttributes);
            return position;
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Return a single position using the default reading.
     * 
     * @param segment - The ID segment from the URI
     * @return The resource
     * @throws OperationException Whenever the resource can't be found
     */
    @Child
    public AccountHierarchyFolderRQLCapable getChild(URIPathSegment segment) throws OperationException {
        // The cast relies on readResource yielding a folder resource for this manager; any other
        // type fails with ClassCastException.
        return (AccountHierarchyFolderRQLCapable) readResource(segment, this);
    }

    @Override
    public String getIdentificationName() {
        // Returns the same text as ID.
        return "AccountHierarchyFolderRQLManager";
    }

    /**
     * Constructor used when restoring from a log element.
     */
    public AccountHierarchyFolderRQLManager(LogConstructorElement element) {
        super(element);
    }

    /**
     * Constructor used when restoring from an instance element.
     */
    public AccountHierarchyFolderRQLManager(InstanceConstructorElement element) {
        super(element);
    }

    /**
     * Rethrows the given throwable without having to declare it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown unchanged. The
        // RuntimeException return type lets callers write "throw sneakyThrow(...)" so the compiler
        // treats the branch as ending.
        throw (T) thrown;
    }
}
