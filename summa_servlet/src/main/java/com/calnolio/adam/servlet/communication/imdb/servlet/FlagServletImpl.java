/*
 * Manages the flag catalogue and flag assignments on contacts. Bulk add and remove resolve all
 * requested flags first, then touch each listed contact, skipping flags already in the desired
 * state. updateFlagList treats the submitted list as the complete new catalogue: it creates or
 * updates the listed flags and deletes the rest; an unconfirmed call throws a ConfirmKill
 * exception for flags still used by contacts, while a call with confirm set deletes them without
 * asking.
 */
package com.calnolio.adam.servlet.communication.imdb.servlet;

import com.calnolio.adam.database.model.sales.Contact;
import com.calnolio.adam.database.model.sales.Flag;
import com.calnolio.adam.shared.FlagTreeDataNode;
import com.calnolio.adam.shared.communication.servlet.imdb.FlagServlet;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.summa.database.model.SummaRoot;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import ln.base_data.i18n.UIText;
import ln.base_data.other.UITextBlockGlobalBuilder;

import org.jetbrains.annotations.NotNull;

public class FlagServletImpl extends AbstractIMDBServlet implements FlagServlet {
    
    public void updateFlags(final @NotNull List<IdentifiableView> contactViews, 
            final @NotNull List<Long> flagOIDs) {
        // All OIDs are resolved before any contact is changed, so a lookup that throws aborts the
        // call before the first change.
        Flag[] flags = resolveFlags(flagOIDs);
        for(IdentifiableView view : contactViews){
            Contact contact = (Contact)IdentifiableManager.current()
                    .getIdentifiableThrowRuntimeException(view.getObjectID());
            for(Flag flag : flags){
                try {
                    // Only missing flags are added, so contacts that already carry a flag are left
                    // untouched and repeated calls change nothing more.
                    if(!contact.containsFlag(flag)){
                        contact.addFlag(flag);                    
                    }
                } catch (IllegalUserActionException ex) {
                    throw asUserActionException(ex);
                }
            }
        }
    }
    
    public void deleteFlags(final @NotNull List<IdentifiableView> contactViews, 
        final @NotNull List<Long> flagOIDs){
        Flag[] flags = resolveFlags(flagOIDs);
        for(IdentifiableView view : contactViews){
            Contact contact = (Contact)IdentifiableManager.current()
                    .getIdentifiableThrowRuntimeException(view.getObjectID());
            for(Flag flag : flags){
                try {
                    if(contact.containsFlag(flag)){
                        contact.removeFlag(flag);
                    }
                } catch (IllegalUserActionException ex) {
                    throw asUserActionException(ex);
                }
            }   
        }
    }
    
    public @NotNull List<FlagTreeDataNode> readFlagList() {
        List<Flag> flagList = SummaRoot.current().getFlagModel().getFlagList();
        List<FlagTreeDataNode> treeDataNodes = new ArrayList<>(flagList.size());
        for(Flag flag : flagList) {
            
            // The cast requires every flag's view to be a FlagTreeDataNode.
            treeDataNodes.add((FlagTreeDataNode) flag.createIdentifiableView());
        }
        return treeDataNodes;
    }
    
    public @NotNull List<FlagTreeDataNode> updateFlagList(final @NotNull List<FlagTreeDataNode> flagTreeDataNodes,
            final boolean confirm) {
        
        List<Flag> updatedFlagList = new ArrayList<>(flagTreeDataNodes.size());
        IdentifiableManager manager = IdentifiableManager.current();
        for(IdentifiableView flagView : flagTreeDataNodes){
            FlagTreeDataNode node = (FlagTreeDataNode)flagView;
            Flag flag;
            // An object ID of -1 marks a flag the client created; any other ID must name an
            // existing flag, which takes the submitted name.
            if(node.getObjectID() == -1L){
                //Create a new Flag
                flag = new Flag(node.getNameData());
            } else {
                //Update a existing Flag
                flag = (Flag)manager.getIdentifiableThrowRuntimeException(node.getObjectID());
                flag.setName(node.getNameData());
            }
            // Activation is applied to new and existing flags alike.
            flag.setActivated(node.isActivated());
            updatedFlagList.add(flag);
        }
                
        // Flags in the current model but absent from the submitted list are the deletion
        // candidates; e.g. model {A, B, C} with submitted {A, C} leaves {B}.
        List<Flag> toBeRemoved = new ArrayList<>(SummaRoot.current().getFlagModel().getFlagList());
        toBeRemoved.removeAll(updatedFlagList);
        List<UIText> alreadyInUse = new ArrayList<>();
        for (Flag flag : toBeRemoved) {
            try {
                // With confirm set every candidate is killed without the in-use check.
                if (confirm) {
                    flag.kill();

                } else {
                    // The first candidate that reports kill-rejecting reasons aborts the call with
                    // a NotKillable exception; unused candidates handled before it have already
                    // been killed.
                    Optional<List<UIText>> notKillable = flag.getKillRejectingReasons();
                    if (notKillable.isPresent()) {
                        MediaDocument message = MediaDocument.createMediaDocument(notKillable.get());
                        throw new IllegalUserActionException(message.getTextBlock(), "NotKillable", message);
                    } else {
                        Iterator<Contact> contactIterator = flag.getContactIterator();
                        if (!contactIterator.hasNext()) {
                            // flags not used by any contact are removed without confirmation
                            flag.kill();
                        } else {
                            // The contacts using the flag are counted only for the message; e.g.
                            // count 1 selects the singular wording, count 3 the plural one with %2
                            // set to 3.
                            int count = 0;
                            while (contactIterator.hasNext()) {
                                contactIterator.next();
                                count++;
                            }
                            alreadyInUse.add(UIText.iif(count == 1)
                                    .thenDE("Das Flag '%1' wird noch in einem Kontakt verwendet.")
                                    .otherwise("Das Flag '%1' wird noch in %2 Kontakten verwendet.")
                                    .param("%1", flag.getNameData())
                                    .param("%2", count)
                                    .build()
                            );
                        }
                    }
                }
            } catch (IllegalUserActionException ex) {
                throw asUserActionException(ex);
            }
        }
        // Only after all candidates are checked is the in-use list turned into one ConfirmKill
        // exception: one line per flag, then a singular or plural question depending on how many
        // flags are listed. Unused flags have already been killed at this point.
        if(!alreadyInUse.isEmpty()){
            UITextBlockGlobalBuilder builder = UITextBlockGlobalBuilder.create();
            for (UIText text : alreadyInUse) {
                builder.append(text).appendLine();
            }
            UIText message = alreadyInUse.size() == 1 ? UIText.DE("Soll dieses Flag wirklich aus den "
                    + "Kontakten entfernt und dann gelöscht werden?")
                    : UIText.DE("Sollen diese Flags wirklich aus den Kontakten entfernt und dann gelöscht werden?");
            builder.append(message);
            MediaDocument mediaDoc = new MediaDocument();
            mediaDoc.addBlock(new ParagraphBlock(builder.toString()));
            throw new IllegalUserActionException(builder.toUITextBlock(), "ConfirmKill", mediaDoc);
        }

        // Reached only when nothing is left pending; the model's sort receives the flags in their
        // submitted order, and the refreshed list is returned.
        SummaRoot.current().getFlagModel().sort(updatedFlagList);
        
        return readFlagList();
    }
    
    /**
     * Array positions follow the order of the OID list.
     */
    private @NotNull Flag[] resolveFlags(final @NotNull List<Long> flagOIDs){
        Flag[] flags = new Flag[flagOIDs.size()];
        try {
            for (int i = 0; i < flagOIDs.size(); i++) {
                flags[i] = (Flag) IdentifiableManager.current().getIdentifiableThrowRuntimeException(flagOIDs.get(i));
            }
        } catch (IllegalUserActionException ex) {
            throw asUserActionException(ex);
        }
        return flags;
    }

    // passes the exception through unchanged
    private static IllegalUserActionException asUserActionException(IllegalUserActionException ex) {
        return ex;
    }
    
}
