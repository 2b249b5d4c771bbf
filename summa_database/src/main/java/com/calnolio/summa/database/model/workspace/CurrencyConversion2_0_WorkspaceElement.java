/*
 * Represents the currency conversion workspace. Unlike its siblings, it extends
 * AbstractWorkspaceElement instead of the permission-dependent base. It therefore declares write
 * access as a fixed permission set instead of deriving a read or write permission from a group.
 * Its section descriptor is still gated on SHOW_CURRENCY and the license's FI-basis flag. It is
 * exposed through the currency RQL interface, and none of its constructors calls handleDomainID.
 */
package com.calnolio.summa.database.model.workspace;

import com.calnolio.lisa.applicationframe.section.ModelLocaleAdminSectionClass;
import com.calnolio.lisa.applicationframe.section.SectionClass;
import com.calnolio.sarah.database.model.workspace.elements.AbstractWorkspaceElement;
import com.calnolio.sarah.server.license.LicenseController;
import com.calnolio.summa.database.model.fi.fi_currency2.rql.workspace.CurrencyWorkspaceRQLCapable;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.permission.Permission;
import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

public class CurrencyConversion2_0_WorkspaceElement extends AbstractWorkspaceElement implements CurrencyWorkspaceRQLCapable, DefaultObjectGraphMember {
    /**
     * Public static description read by getSectionClass on each call. It holds two German lines
     * joined by a newline.
     */
    public static Data CurrencySectionDescription = UITextBlock.DE("Zeigt die Verwaltung der Währungen und Wechselkurstabellen in Finora an.\n"
            + "Hier können Sie neue Transaktionswährungen und Anzeigewährungen definieren sowie in Wechselkurstabellen die Stichtags-, Durchschnitts- und YTD-Kurse für die Umrechnung der Währungsbeträge in den Arbeitsbereichen pflegen.");

    /**
     * Created with Set.of, so it is immutable: add or remove calls throw
     * UnsupportedOperationException. It holds exactly one permission, CONFIGURE_CURRENCIES.
     */
    private static Set<Permission> writePermissions = Set.of(SummaPermissions.CurrencyPermissions.CONFIGURE_CURRENCIES);

    private static int counter = 0;
            
    /**
     * Neither this nor the LNElement constructor calls handleDomainID; both only call super.
     */
    public CurrencyConversion2_0_WorkspaceElement(NameData nd) {
        super(nd);
    }

    CurrencyConversion2_0_WorkspaceElement(LNElement e) {
        super(e);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @NotNull
    public UIName getLegacyName() {
        return UIName.DE("Währungsumrechnung");
    }
 
    @Override
    public SectionClass getSectionClass() {
    	// Evaluated on each call, like the permission check passed alongside it.
    	boolean bFiBased = LicenseController.getInstance().getLicense().isFIBasis();
        // The generator is referenced by a class name string, so moving that class requires
        // editing this literal.
        return new ModelLocaleAdminSectionClass("currency2Section_", getNameData(), CurrencySectionDescription, getSymbol(), "com.calnolio.summa.client.fi.fi_currency2.gui.workspace.sectiongenerator.Currency2SectionGenerator",
                com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.CurrencyPermissions.SHOW_CURRENCY), bFiBased, this.getObjectID());
    }

    /**
     * @return the type of this workspace.
     */
    public byte getWorkspaceType() {
        // Fixed code; differs from the values of the other workspace classes shown here.
        return 43;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    @NotNull
    public Set<Permission> getWriteAccessPermissions() {
        // Returns the same shared immutable set on every call, so callers cannot change the
        // permissions required for write access through it.
        return writePermissions;
    }

    /**
     * This constructor and the next pass their argument straight to super.
     */
    public CurrencyConversion2_0_WorkspaceElement(LogConstructorElement element) {
        super(element);
    }

    public CurrencyConversion2_0_WorkspaceElement(InstanceConstructorElement element) {
        super(element);
    }
}
