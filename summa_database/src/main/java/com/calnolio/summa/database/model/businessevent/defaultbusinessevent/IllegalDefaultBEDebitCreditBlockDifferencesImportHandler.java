/*
 * Collects per-OID messages about inconsistent debit/credit booking blocks during an XML restore
 * and reports them afterwards. add keeps one shared handler in the XMLRestoreContext under
 * IMPORT_KEY, creating it on the first call, and appends each message to that OID's list. run
 * later fetches the same handler and, if any messages were gathered, logs them all as fatal and
 * aborts with an IllegalStateException. Messages are reported only if add is called before run
 * within the same restore context.
 */
package com.calnolio.summa.database.model.businessevent.defaultbusinessevent;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ln.base_data.i18n.UITextBlock;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.TextBlock;
import ln.base_log.Logger;

public final class IllegalDefaultBEDebitCreditBlockDifferencesImportHandler
{
    // Contains the messages by OID.
    private final Map<Long, List<String>> messagesByOid = new HashMap<>();

    /**
     * Adds a message for given OID.
     * 
     * @param oid The OID.
     * @param messages The message.
     */
    public static void add(long oid, String messages)
    {
        // Looking the handler up and registering it lazily means every add call in the context
        // shares one instance rather than creating one per call.
        IllegalDefaultBEDebitCreditBlockDifferencesImportHandler handler = (IllegalDefaultBEDebitCreditBlockDifferencesImportHandler)XMLRestoreContext
                .getImportObjectFor(IMPORT_KEY);

        if (handler == null) {
            handler = new IllegalDefaultBEDebitCreditBlockDifferencesImportHandler();

            XMLRestoreContext.putImportObject(IMPORT_KEY, handler);
        }

        List<String> messageList = handler.messagesByOid.get(oid);
        if (messageList == null) {
            messageList = new ArrayList();
            handler.messagesByOid.put(oid, messageList);
        }
        messageList.add(messages);
    }

    public static void run()
    {
        IllegalDefaultBEDebitCreditBlockDifferencesImportHandler handler = (IllegalDefaultBEDebitCreditBlockDifferencesImportHandler)XMLRestoreContext
                .getImportObjectFor(IMPORT_KEY);
        // A missing handler or an empty map counts as no inconsistency, and run returns without
        // logging or throwing.
        if ((handler == null) || (handler.messagesByOid.isEmpty())) {
            return;
        }
        StringBuilder builder = new StringBuilder();
        String mainMessage = DisplayDataFormatContextManager
                .toDisplayString(UITextBlock
                        .DE("Ihre Datenbank konnte nicht in den CalnoLio.Financial OLAP Server importiert werden! Es gibt Unstimmigkeiten in einem oder mehreren Buchungsblöcken.\n"
                                + "Bitte kontaktieren Sie den CalnoLio.Support!"));

        builder.append(mainMessage);

        // HashMap iteration, so OIDs appear in no fixed order. Example: add(5, "a") then add(5,
        // "b") yields the line "OID: 5 -> <name>: [a][b]", where the name comes from the
        // identifiable resolved for OID 5.
        Iterator localIterator1 = handler.messagesByOid.entrySet().iterator();
        while (localIterator1.hasNext()) {
            Map.Entry<Long, List<String>> entry = (Map.Entry)localIterator1.next();
            Long oid = entry.getKey();
            List<String> messageList = (List)entry.getValue();
            builder.append("\nOID: ").append(oid).append(" -> ")
                    .append(IdentifiableManager.current().getIdentifiableThrowRuntimeException(oid.longValue()).getName_2())
                    .append(": ");
            Iterator localIterator2 = messageList.iterator();
            while (localIterator2.hasNext()) {
                String msg = (String)localIterator2.next();
                builder.append("[").append(msg).append("]");
            }
        }

        // The log gets the full per-OID detail, while the thrown exception carries only the main
        // message.
        Logger.fatal(TextBlock.safeValueOf(builder.toString()));

        throw new IllegalStateException(mainMessage);
    }

    /**
     * Key shared by add and run; both must use the same value for run to find the handler that add
     * filled.
     */
    private static final long IMPORT_KEY = -21491L;
}
