/*
 * A workspace element that represents the translation area and describes how the client opens its
 * section. Its two public constructors build the element from name data or from XML and then call
 * handleDomainID. The two annotated constructors rebuild it from a snapshot or a log entry and
 * call only the superclass. getSectionClass evaluates the caller's translation permission and the
 * license on each call. The element reports no write-access permissions and a fixed workspace type
 * code.
 */
package com.calnolio.adam.database.model.workspace;

import com.calnolio.identifiable.shared.misc.TranslationUtil;
import com.calnolio.lisa.applicationframe.section.ModelLocaleAdminSectionClass;
import com.calnolio.lisa.applicationframe.section.SectionClass;
import com.calnolio.sarah.database.model.workspace.elements.AbstractWorkspaceElement;
import com.calnolio.sarah.database.model.workspace.rql.WorkspaceRQLCapable;
import com.calnolio.sarah.server.license.LicenseController;

import java.util.Collections;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.permission.Permission;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

public class TranslationWorkspaceElement extends AbstractWorkspaceElement implements WorkspaceRQLCapable, DefaultObjectGraphMember
{
    private static int counter = 0;

    /**
     * @see AbstractWorkspaceElement#AbstractWorkspaceElement(NameData)
     */
    public TranslationWorkspaceElement(@NotNull NameData nameData)
    {
        super(nameData);
        // handleDomainID runs only on these two construction paths; the snapshot and log
        // constructors below skip it.
        handleDomainID();
    }

    /**
     * @see AbstractWorkspaceElement#AbstractWorkspaceElement(LNElement)
     */
    public TranslationWorkspaceElement(@NotNull LNElement xml)
    {
        super(xml);
        handleDomainID();
    }

    /** {@inheritDoc} */
    @Override
    public SectionClass getSectionClass()
    {
        // The permission and license flags are computed anew each time, so the result reflects the
        // security context that is current when it is called.
        return new ModelLocaleAdminSectionClass("sourceCodeStringManager_", getNameData(), (Data) Text.NIL, getSymbol(),
                "com.calnolio.adam.client.sections.translation.TranslationSection$Generator",
                com.calnolio.permission.SecurityManager.current().hasPermission(TranslationUtil.AT_LEAST_ONE_TRANSLATION_PERMISSION),
                LicenseController.getInstance().getLicense().isAdam(),
                getObjectID());
    }

    /** {@inheritDoc} */
    @Override
    @NotNull
    public UIName getLegacyName()
    {
        return UIName.DE("Internationalisierung");
    }

    /** {@inheritDoc} */
    @Override
    @NotNull
    public Set<Permission> getWriteAccessPermissions()
    {
        // This is an immutable shared empty set, so callers cannot add permissions to it.
        return Collections.emptySet();
    }

    /** {@inheritDoc} */
    public byte getWorkspaceType()
    {
        return 49;
    }

    @SuppressWarnings("UnusedDeclaration")
    public TranslationWorkspaceElement(InstanceConstructorElement constructorElement)
    {
        // Unlike the public constructors, this does not call handleDomainID.
        super(constructorElement);
    }

    @SuppressWarnings("UnusedDeclaration")
    public TranslationWorkspaceElement(LogConstructorElement constructorElement)
    {
        super(constructorElement);
    }
}
