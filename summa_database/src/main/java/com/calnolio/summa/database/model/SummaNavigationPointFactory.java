/*
 * Resolves internal URLs into permission-checked navigation points and builds readable
 * descriptions for journal and financial navigation points. toInternalNavigationPoint compares the
 * URL type against fixed keys: some keys look up an identifiable by the URL's object ID, many only
 * wrap the URL with a permission check, and financial URLs are resolved against the workspace
 * manager and then checked through checkConsolidationPermissions. Anything unmatched goes to the
 * superclass. Static helpers derive access permissions from area, organisation element and time
 * level OIDs. The public static factories build journal navigation points with booking, area and
 * time level permissions and refuse archived time levels.
 */
package com.calnolio.summa.database.model;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.identifiable.shared.misc.ObjectIDNavigationPoint;
import com.calnolio.identifiable.shared.misc.TranslationUtil;
import com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.lisa.applicationframe.navigation.NavigationPoint;
import com.calnolio.lisa.doc.editor.PhraseTokenizer;
import com.calnolio.lisa.doc.html.ListBlock;
import com.calnolio.lisa.doc.html.ListBulletBlock;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.lisa.locale.UILocaleManager;
import com.calnolio.lisa.locale.spi.UITranslationService;
import com.calnolio.sarah.database.model.DefaultNavigationPointFactory;
import com.calnolio.sarah.database.model.workspace.Workspace;
import com.calnolio.sarah.shared.SarahKeys;
import com.calnolio.sarah.shared.misc.ClientObjectNavigationPoint;
import com.calnolio.sarah.shared.misc.SarahPermissions;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.businessevent.report.JournalElement;
import com.calnolio.summa.database.model.businessevent.report.JournalFolder;
import com.calnolio.summa.database.model.dashboard.DashboardNode;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.QuoteDependentReferenceTarget;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.ConsolidationAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.FinancialUnitSubTotal;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.historicalrate.PersistentHistoricalRateBE;
import com.calnolio.summa.shared.CounterBookingRulesNavigationPoint;
import com.calnolio.summa.shared.DashbordNavigationPoint;
import com.calnolio.summa.shared.FinancialNavigationPoint;
import com.calnolio.summa.shared.JournalNavigationPoint;
import com.calnolio.summa.shared.SalesTaxNavigationPoint;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.ArrayList;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.permission.Permission;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_util.StringUtil;
import ln.base_util.Util;

import org.eclipse.collections.impl.list.mutable.FastList;

/**
 * Each override handles its own cases first and delegates every other case to
 * DefaultNavigationPointFactory, so new cases must be added before the super call.
 */
public class SummaNavigationPointFactory extends DefaultNavigationPointFactory {

    /**
     * Type keys are tested in order and the first match returns. Only the import key is compared
     * ignoring case. Each branch attaches its permissions through checkPermission, which returns
     * the point, so calls can be chained.
     */
    @Override
    public InternalNavigationPoint toInternalNavigationPoint(InternalURL url) throws NavigationException {
        // The identifiable named by the URL's object ID only supplies the display name. Three
        // permissions are then attached: showing counter booking rules, access to the financial
        // area, and access to the time level.
        if (Util.equals(url.getType(), "PlanningConfig")) {
            try {
                CounterBookingRulesNavigationPoint point =
                    CounterBookingRulesNavigationPoint.createNavigationPoint(url, IdentifiableManager.current()
                        .getIdentifiable(url.getObjectID()).getNameData());
                point.checkPermission(SummaPermissions.CounterBookingRulesPermissions.SHOW_COUNTER_BOOKING_RULES);
                // areaPermission does its own lookup, so a missing area also ends in the not-found
                // catch below. An area that is neither an accounting nor a consolidation area
                // raises IllegalStateException, which is not caught here.
                point.checkPermission(areaPermission(point.getFinancialAreaOID()));
                point.checkPermission(timeLevelPermission(point.getTimeLevelOID()));
                return point;
            }
            catch (IdentifiableNotFoundException e) {
                throw NavigationException.invalidNotFound(url.toString());
            }
        }
        // This is the same flow as PlanningConfig but without the counter booking rules
        // permission.
        if (Util.equals(url.getType(), "SalesTaxType")) {
            try {
                SalesTaxNavigationPoint point =
                    SalesTaxNavigationPoint.createNavigationPoint(url, IdentifiableManager.current()
                        .getIdentifiable(url.getObjectID()).getNameData());
                point.checkPermission(areaPermission(point.getFinancialAreaOID()));
                point.checkPermission(timeLevelPermission(point.getTimeLevelOID()));
                return point;
            }
            catch (IdentifiableNotFoundException e) {
                throw NavigationException.invalidNotFound(url.toString());
            }
        }
        // This is the only key matched case-insensitively; for example "IMPORTCOMBINEDSECTION_"
        // also lands here.
        if (StringUtil.equalsIgnoreCase(url.getType(), "importCombinedSection_")) {
            return new ClientObjectNavigationPoint(url).checkPermission(SummaPermissions.ImportPermissions.SHOW_IMPORT);
        }
        // Access is decided by the security manager rather than by a permission object. The point
        // is created first so that the denial can carry it.
        if (Util.equals(url.getType(), "userSection_")) {
            ClientObjectNavigationPoint point = new ClientObjectNavigationPoint(url);
            if (!com.calnolio.permission.SecurityManager.current().canObserveUserAndUserGroupsWorkspace()) {
                throw NavigationException.denied(point);
            }
            return point;
        }
        if (Util.equals(url.getType(), "currency2Section_")) {
            return new ClientObjectNavigationPoint(url).checkPermission(SummaPermissions.CurrencyPermissions.SHOW_CURRENCY);
        }
        if (Util.equals(url.getType(), "consolidationCircleSection_")) {
            return new ClientObjectNavigationPoint(url).checkPermission(SummaPermissions.LegalConsolidationPermissions.SHOW_LEGAL_CONSOLIDATIONS);
        }
        if (Util.equals(url.getType(), "legalEntityPartnerSection_")) {
            return new ClientObjectNavigationPoint(url).checkPermission(SummaPermissions.LegalEntityPartnerPermissions.SHOW_LEGAL_ENTITY_PARTNER);
        }
        if (Util.equals(url.getType(), "accountViewSection_")) {
            // The section gets a fixed root node name as its display name, instead of one taken
            // from the URL.
            return new ClientObjectNavigationPoint(url, (NameData)SummaKeys.DPSectionParams.AccountViewDPSection.ROOT_NODE_NAME)
                .checkPermission(SummaPermissions.AccountPermissions.SHOW_ACCOUNTS);
        }
        if (Util.equals(url.getType(), "workspaceManagerSection_")) {
            return new ClientObjectNavigationPoint(url).checkPermission(SarahPermissions.CustomizingPermissions.ShowWorkspaceManager);
        }
        if (Util.equals(url.getType(), "sourceCodeStringManager_")) {
            return new ClientObjectNavigationPoint(url).checkPermission(TranslationUtil.AT_LEAST_ONE_TRANSLATION_PERMISSION);
        }
        // The welcome section is the only plain section returned without any permission check.
        if (Util.equals(url.getType(), "welcomeSection")) {
            return new ClientObjectNavigationPoint(url, (NameData)SarahKeys.DPSectionParams.WelcomeDPSection.NAME);
        }
        if(Util.equals(url.getType(), "businessIntelligenceIntegration_")) {
        	return new ClientObjectNavigationPoint(url).checkPermission(SarahPermissions.BIIntegrationPermission.SHOW_BI_INTEGRATION);
        }
        // The dashboard node builds its own object-ID navigation point, which is wrapped together
        // with the URL. A missing node yields a fixed message instead of the URL text.
        if (Util.equals(url.getType(), "dashboard_")) {
            try {
                DashboardNode dashboardNode = IdentifiableManager.current().getIdentifiable(url.getObjectID());
                return new DashbordNavigationPoint((ObjectIDNavigationPoint)dashboardNode.createNavigationPoint(), url);
            }
            catch (IdentifiableNotFoundException e) {
                throw NavigationException.invalid((Data)UIText.DE("Das Ziel konnte nicht gefunden werden!"));
            }
        }
        // Financial URLs name a workspace by section key. An unknown key is reported with the key
        // in the message, before any permission is checked.
        if (FinancialNavigationPoint.isFinancialNavigationURL(url)) {
            FinancialNavigationPoint point2 = FinancialNavigationPoint.readFromURL(url);
            String sectionKey = point2.getSectionKey();
            Workspace ws = SummaRoot.current().getWorkspaceManager().getWorkspace(sectionKey);
            if (ws == null) {
                throw NavigationException.invalid(point2, UIText.textDE((CharSequence)"Der Arbeitsbereich '%1' ist nicht vorhanden!").param("%1", (Data)Text.safeValueOf(sectionKey)).build());
            }
            // The workspace permission comes first, then the organisation, area, time level and
            // valuation checks taken from the URL parameters.
            point2.checkPermission(ws.getPermission(false));
            // This is the URL that checkConsolidationPermissions may write rewritten organisation
            // paths into.
            this.checkConsolidationPermissions(point2, point2.getInternalURL());
            return point2;
        }
        return super.toInternalNavigationPoint(url);
    }

    /**
     * Journal and financial points get their own German descriptions. Every other point is
     * described by the superclass.
     */
    @Override
    public MediaDocument getDescription(NavigationPoint navigationPoint) {
        // The document has three parts: an info paragraph with the element's name, OID and class;
        // a headline; and the path from the topmost ancestor down to the element as nested
        // one-bullet lists.
        if (navigationPoint instanceof JournalNavigationPoint) {
            UITranslationService ts = UILocaleManager.getTranslationService();
            MediaDocument doc = new MediaDocument();
            JournalNavigationPoint point = (JournalNavigationPoint)navigationPoint;
            JournalElement journalElement = IdentifiableManager.current().getIdentifiableThrowRuntimeException(point.getObjectID());
            // The three helper results fill the placeholders %1, %2 and %3 of the info text in
            // that order.
            String oid = SummaNavigationPointFactory.this.getName(journalElement, ts);
            String journalOID = SummaNavigationPointFactory.this.getOID(journalElement);
            String className = SummaNavigationPointFactory.this.getClassName(journalElement);
            UITextBlock infoText = (UITextBlock)UITextBlock.textDE((CharSequence)"Diese Verkn\u00fcpfung zeigt auf das Element <c_strong>%1</c_strong> im Arbeitsbereich <c_strong>Buchen und Planen</c_strong> (OID: <c_strong>%2</c_strong>, Class: <c_strong>%3</c_strong>).").param("%1", (Data)Name.safeValueOf(oid)).param("%2", (Data)Text.safeValueOf(journalOID)).param("%3", (Data)Text.safeValueOf(className)).build();
            // The text is first rendered to a display string in the translation service's format
            // context and then tokenized into the paragraph.
            PhraseTokenizer pt = new PhraseTokenizer(DisplayDataFormatContextManager.toDisplayString((Data)infoText, ts.getDataFormatContext()));
            doc.newParagraph().fill(pt);
            doc.newParagraph("p_headline_paragraph").addContent(new TextContent(DisplayDataFormatContextManager.toDisplayString((Data)UIText.DE((CharSequence)"Der vollst\u00e4ndige Pfad lautet:"), ts.getDataFormatContext())));
            // This holds the bullet of the previous path element. The first list goes straight
            // into the document, and each later list goes inside the previous bullet. For example,
            // the path [Root, Folder, Entry] puts Root at the top level, Folder under Root's
            // bullet, and Entry under Folder's bullet.
            ListBulletBlock currentBulletForList = null;
            JournalElement[] pathElements = SummaNavigationPointFactory.getPathElements(journalElement);
            for (JournalElement pathElement : pathElements) {
                ListBulletBlock elemBlock = new ListBulletBlock(new ParagraphBlock(new TextContent(SummaNavigationPointFactory.this.getName(pathElement, ts), "c_strong")));
                ListBlock l = new ListBlock(false);
                l.addBullet(elemBlock);
                if (currentBulletForList == null) {
                    doc.addBlock(l);
                }
                else {
                    currentBulletForList.addBlock(l);
                }
                currentBulletForList = elemBlock;
            }
            return doc;
        }
        // Only the target workspace is described. If the section key no longer resolves, the text
        // reports the whole internal URL as unavailable.
        if (navigationPoint instanceof FinancialNavigationPoint) {
            MediaDocument doc = new MediaDocument();
            FinancialNavigationPoint point2 = (FinancialNavigationPoint)navigationPoint;
            Workspace workspace = SummaRoot.current().getWorkspaceManager().getWorkspace(point2.getSectionKey());
            if (workspace == null) {
                UIText infoText2 = (UIText)UIText.textDE((CharSequence)"Das Ziel des Hyperlinks <c_strong>%1</c_strong> ist nicht mehr vorhanden.").param("%1", (Data)Text.safeValueOf(point2.getInternalURL().toString())).build();
                // Unlike the journal branch, the UIText is tokenized directly without first being
                // rendered to a display string.
                PhraseTokenizer pt2 = new PhraseTokenizer((Data)infoText2);
                doc.newParagraph().fill(pt2);
            }
            else {
                UIText infoText2 = (UIText)UIText.textDE((CharSequence)"Diese Verkn\u00fcpfung zeigt auf den Arbeitsbereich <c_strong>%1</c_strong>.").param("%1", workspace.getNameData()).build();
                PhraseTokenizer pt2 = new PhraseTokenizer((Data)infoText2);
                doc.newParagraph().fill(pt2);
            }
            return doc;
        }
        return super.getDescription(navigationPoint);
    }

    /**
     * The permission is for the element the path ends in, which is its last OID. The earlier
     * entries, its ancestors, are not checked. An empty list throws IndexOutOfBoundsException.
     */
    private static Permission organisationPathPermission(List<Long> oidPath) throws IdentifiableNotFoundException {
        return organisationElementPermission(oidPath.get(oidPath.size() - 1));
    }

    /**
     * This is the same as for organisation paths: only the last OID counts, and it is resolved
     * through areaPermission.
     */
    private static Permission areaPathPermission(List<Long> oidPath) throws IdentifiableNotFoundException {
        return areaPermission(oidPath.get(oidPath.size() - 1));
    }

    private static Permission organisationElementPermission(long oe_oid) throws IdentifiableNotFoundException {
        return SummaPermissions.createOrganizationElementAccessPermission(oe_oid, false);
    }

    /**
     * The area is looked up so its kind can choose the permission: an accounting area or a
     * consolidation area, both created with false flags. A missing area propagates
     * IdentifiableNotFoundException to the caller.
     */
    private static Permission areaPermission(long area_oid) throws IdentifiableNotFoundException {
        Identifiable area = IdentifiableManager.current().getIdentifiable(area_oid);
        if (area instanceof AccountingAreaElement) {
            return SummaPermissions.createAccountingAreaAccessPermission(area.getObjectID(), false);
        }
        if (area instanceof ConsolidationAreaElement) {
            return SummaPermissions.createConsolidationAreaAccessPermission(area.getObjectID(), false, false);
        }
        throw new IllegalStateException("snh: unexpected identifiable " + area.getClass().getName());
    }

    /**
     * The three path keys are checked first, then the time levels, then the valuation levels. For
     * "consolidatable" and "compareConsolidatable", a path ending in an accounting area element is
     * rewritten in the URL. For example, consolidatable [10, 42], where 42's first reference is
     * organisation element 7 whose parent is 3 and which has no further parent, becomes [3, 7],
     * and permission is checked for 7.
     */
    private void checkConsolidationPermissions(FinancialNavigationPoint point, InternalURL url) throws NavigationException {
        try {
            List<Long> oids;
            Identifiable iden;
            if (url.containsKey("consolidatable")) {
                oids = url.getLongList("consolidatable");
                iden = this.getIdentifiable(oids.get(oids.size() - 1));
                if (iden instanceof OrganisationElement) {
                    point.checkPermission(SummaNavigationPointFactory.organisationPathPermission(oids));
                } else {
                    // replace the accounting area element by the path of its first referenced organisation element
                    oids = this.getOIDPath((AccountingAreaElement)iden);
                    url.put("consolidatable", oids);
                    point.checkPermission(SummaNavigationPointFactory.organisationPathPermission(oids));
                }
            }
            if (url.containsKey("compareConsolidatable")) {
                oids = url.getLongList("compareConsolidatable");
                iden = this.getIdentifiable(oids.get(oids.size() - 1));
                if (iden instanceof OrganisationElement) {
                    point.checkPermission(SummaNavigationPointFactory.organisationPathPermission(oids));
                } else {
                    oids = this.getOIDPath((AccountingAreaElement)iden);
                    url.put("compareConsolidatable", oids);
                    point.checkPermission(SummaNavigationPointFactory.organisationPathPermission(oids));
                }
            }
            // Journal paths are not rewritten. Both area kinds go through areaPathPermission,
            // which looks the last OID up again. Any other type is reported as no longer present.
            if (url.containsKey("journalConsolidatable")) {
                oids = url.getLongList("journalConsolidatable");
                iden = this.getIdentifiable(oids.get(oids.size() - 1));
                if (iden instanceof AccountingAreaElement) {
                    point.checkPermission(SummaNavigationPointFactory.areaPathPermission(oids));
                } else if (iden instanceof ConsolidationAreaElement) {
                    point.checkPermission(SummaNavigationPointFactory.areaPathPermission(oids));
                } else {
                    throw NavigationException.invalid((Data)UIText.DE("Das Element ist nicht mehr vorhanden!"));
                }
            }
            // Time level permissions are built from the OIDs alone, without loading the levels.
            if (url.containsKey("timeLevel")) {
                point.checkPermission(SummaNavigationPointFactory.timeLevelPermission(url.getLong("timeLevel")));
            }
            if (url.containsKey("compareTimeLevel")) {
                point.checkPermission(SummaNavigationPointFactory.timeLevelPermission(url.getLong("compareTimeLevel")));
            }
            if (url.containsKey("valuationLevel")) {
                // The valuation level supplies its own permission, and the identifiable is assumed
                // to be a ValuationLevel.
                iden = IdentifiableManager.current().getIdentifiableThrowRuntimeException(url.getLong("valuationLevel"));
                point.checkPermission(((ValuationLevel)iden).createPermission(false));
            }
            if (url.containsKey("compareValuationLevel")) {
                iden = IdentifiableManager.current().getIdentifiableThrowRuntimeException(url.getLong("compareValuationLevel"));
                point.checkPermission(((ValuationLevel)iden).createPermission(false));
            }
        }
        catch (IdentifiableNotFoundException e) {
            // Lookups in areaPathPermission throw IdentifiableNotFoundException, which is turned
            // into a not-found error naming the whole URL.
            throw NavigationException.invalidNotFound(url.toString());
        }
    }

    /**
     * This converts a failed lookup into a navigation not-found error that names only the OID, for
     * example "42".
     */
    private Identifiable getIdentifiable(long oid) throws NavigationException {
        try {
            return IdentifiableManager.current().getIdentifiable(oid);
        }
        catch (IdentifiableNotFoundException e) {
            throw NavigationException.invalidNotFound(oid + "");
        }
    }

    /**
     * The walk starts at the element's first referenced organisation element and climbs the
     * parents, inserting each OID at the front so the path reads root first. For example, 7 with
     * parent 3 gives [7] and then [3, 7]. Without any reference, the element is reported as no
     * longer present.
     */
    private List<Long> getOIDPath(AccountingAreaElement elem) throws NavigationException {
        OrganisationElement firstRef = this.firstReference(elem);
        if (firstRef != null) {
            List<Long> oidPath = new ArrayList<Long>();
            OrganisationElement iter = firstRef;
            do
            {
                oidPath.add(0, iter.getObjectID());
                // The loop ends when an element has no parent, so the topmost ancestor is the last
                // one added.
                iter = (OrganisationElement)iter.getChildParentSupport().getParent();
            } while (iter != null);
            return oidPath;
        }
        throw NavigationException.invalid((Data)UIText.DE("Das Element ist nicht mehr vorhanden!"));
    }

    /**
     * Only the two element kinds that expose references can yield one. Every other kind, or an
     * empty or null list, gives null, and the first reference is assumed to be an
     * OrganisationElement.
     */
    private OrganisationElement firstReference(AccountingAreaElement element) {
        List refs = null;
        if (element instanceof QuoteDependentReferenceTarget) {
            refs = ((QuoteDependentReferenceTarget)element).getReferences();
        } else if (element instanceof FinancialUnitSubTotal) {
            refs = ((FinancialUnitSubTotal)element).getReferences();
        }
        if (refs == null || refs.isEmpty()) {
            return null;
        }
        return (OrganisationElement)refs.get(0);
    }

    /**
     * No lookup is made, so an unknown time level OID still produces a permission here.
     */
    private static Permission timeLevelPermission(long timeLevel_oid) {
        return SummaPermissions.createTimeLevelAccessPermission(timeLevel_oid, false);
    }

    /**
     * The array is in root-first order, and its last entry is the element itself, so it is never
     * empty.
     */
    private static JournalElement[] getPathElements(JournalElement element) {
        List<JournalElement> path = new FastList();
        SummaNavigationPointFactory.collectPath(element, path);
        return path.toArray(new JournalElement[path.size()]);
    }

    /**
     * The element is prepended and then the method recurses into its parent, so each ancestor ends
     * up in front of its descendants. For example, Entry, Folder, Root gives [Entry], then
     * [Folder, Entry], then [Root, Folder, Entry]. The recursion depth equals the hierarchy depth.
     */
    private static void collectPath(JournalElement element, List<JournalElement> list) {
        list.add(0, element);
        if (element.getParent() != null) {
            SummaNavigationPointFactory.collectPath(element.getParent(), list);
        }
    }

    /**
     * A historical-rate business event is redirected to the handler element that its journal
     * folder handler returns, by calling this method again. Any other element links directly to
     * itself, using its journal's financial area and time level.
     */
    public static InternalNavigationPoint createJournalNavigationPoint(JournalElement element) throws NavigationException, IdentifiableNotFoundException {
        if (SummaRoot.current().getCurrencyFacade().isHistoricalRateBE(element)) {
            return createJournalNavigationPoint(element.getJournal().getJournalFolderHandler().getHistoricalRateJournalHandler((PersistentHistoricalRateBE)element));
        }
        Journal journal = element.getJournal();
        long faoid = journal.getFinancialArea().getObjectID();
        long tloid = journal.getTimeLevel().getObjectID();
        // The permissions are chained in this order: showing the journal, the area, then the time
        // level. The archive check runs only on the point those calls return.
        return checkJournalNotArchived(new JournalNavigationPoint(faoid, tloid, element.getNameData(), element.getObjectID())
                        .checkPermission(SummaPermissions.BookingPermissions.SHOW_JOURNAL)
                        .checkPermission(areaPermission(faoid))
                        .checkPermission(timeLevelPermission(tloid)));
    }

    /**
     * Opening a whole journal points at its root folder, with the same permissions and archive
     * check as for a single element.
     */
    public static InternalNavigationPoint createJournalNavigationPoint(Journal journal) throws NavigationException,
        IdentifiableNotFoundException {
        long faoid = journal.getFinancialArea().getObjectID();
        long tloid = journal.getTimeLevel().getObjectID();
        JournalFolder root = journal.getJournalFolderHandler().getRootFolder();
        return checkJournalNotArchived(new JournalNavigationPoint(faoid, tloid, root.getNameData(), root.getObjectID())
                        .checkPermission(SummaPermissions.BookingPermissions.SHOW_JOURNAL)
                        .checkPermission(areaPermission(faoid))
                        .checkPermission(timeLevelPermission(tloid)));
    }
    
    /**
     * Both callers pass what the chained checkPermission calls return, and it is cast to
     * JournalNavigationPoint here. The time level is loaded by OID, and an archived level stops
     * navigation with its name in the message. Otherwise the same point is returned.
     */
    private static InternalNavigationPoint checkJournalNotArchived(InternalNavigationPoint np) throws NavigationException {
    	JournalNavigationPoint jonp = (JournalNavigationPoint)np;
    	TimeLevel tl = IdentifiableManager.current().getIdentifiableThrowRuntimeException(jonp.getTimeLevelOID());
    	if(tl.isArchived()) {
    		throw NavigationException.archived(np, UIText.textDE("Die Plan-Datenebene '%1' ist archiviert! Das Journal kann nicht geöffnet werden.").param("%1", tl.getNameData()).build());
    	}
    	return np;
    }
}
