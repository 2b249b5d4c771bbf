/*
 * Represents the booking rules workspace as a permission-dependent workspace element for
 * configuring automatic counter bookings. Its section descriptor is the only one shown here whose
 * license flag needs two conditions: FI-basis and counter-booking configuration must both be
 * enabled. Visibility checks SHOW_COUNTER_BOOKING_RULES, and read and write access come from the
 * counter-booking-rules permission group. The NameData and LNElement constructors call
 * handleDomainID after super.
 */
package com.calnolio.summa.database.model.workspace;

import com.calnolio.lisa.applicationframe.section.ModelLocaleAdminSectionClass;
import com.calnolio.lisa.applicationframe.section.SectionClass;
import com.calnolio.sarah.database.model.workspace.elements.AbstractPermissionDependentWorkspace;
import com.calnolio.sarah.database.model.workspace.rql.WorkspaceRQLCapable;
import com.calnolio.sarah.server.license.LicenseController;
import com.calnolio.sarah.shared.misc.PermissionUtil;
import com.calnolio.summa.shared.SummaPermissions;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.permission.Permission;
import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/**
 * The workspace containing all controls for administrating the booking rules.
 */
public class BookingRulesWorkspaceElement extends AbstractPermissionDependentWorkspace implements WorkspaceRQLCapable, DefaultObjectGraphMember {
    /**
     * A single German sentence stored as UIText, not as a UITextBlock like most siblings, and
     * shared by every section built here.
     */
    private static Data description = UIText.DE("Hier können Sie die automatischen Gegenbuchungen konfigurieren.");
    private static int counter = 0;
    
    /**
     * handleDomainID runs after super, matching the LNElement constructor.
     */
    BookingRulesWorkspaceElement(NameData nd) {
        super(nd);
        handleDomainID();
    }
    
    BookingRulesWorkspaceElement(LNElement e) {
        super(e);
        handleDomainID();
    }

    @Override
    @NotNull
    public UIName getLegacyName() {
        return UIName.DE("Buchungsregeln");
    }

    @Override
    public SectionClass getSectionClass() {
    	// Only the FI-basis part of the flag is kept in a local; the counter-booking check is read
    	// from the license again inside the call below.
    	boolean bFiBased = LicenseController.getInstance().getLicense().isFIBasis();
        // The key is "planningConfigKey", not a section-style prefix. The "$" in the generator
        // name refers, by Java's binary naming, to the nested class
        // CounterBookingRulesSectionGenerator inside SectionGenerators. The final boolean is the
        // AND of both license checks: with FI-basis true but counter-booking configuration
        // disabled, false is passed.
        return new ModelLocaleAdminSectionClass("planningConfigKey", getNameData(), description, getSymbol(), "com.calnolio.summa.client.misc.SectionGenerators$CounterBookingRulesSectionGenerator",
                com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.CounterBookingRulesPermissions.SHOW_COUNTER_BOOKING_RULES), 
        		bFiBased && LicenseController.getInstance().getLicense().isCounterBookingConfigurationEnabled(), this.getObjectID());
    }
    
    /**
     * @return the type of this workspace.
     */
    public byte getWorkspaceType() {
        // Fixed code; differs from the values of the other workspace classes shown here.
        return 27;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @NotNull
    public Permission getPermission(boolean write) {
        // A fresh CounterBookingRulesPermissions instance and the write flag go to PermissionUtil
        // to obtain the read or write workspace permission.
        return PermissionUtil.getWorkspacePermissionFor(new SummaPermissions.CounterBookingRulesPermissions(), write);
    }

    /**
     * This constructor and the next call only super, without handleDomainID.
     */
    public BookingRulesWorkspaceElement(LogConstructorElement element) {
        super(element);
    }

    public BookingRulesWorkspaceElement(InstanceConstructorElement element) {
        super(element);
    }
}
