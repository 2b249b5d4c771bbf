/*
 * Holds the serializable values for a serial letter mailing, with address lines where the
 * newsletter types use an email. A caller fills a Send with Receiver entries, each holding a
 * person, a copied address array, a salutation and three flags. It gets back a SendResult with the
 * receiver count, an error message that defaults to NIL, and an upload key. State reports whether
 * a filter is set, whether the letter was sent, by whom, when and to how many receivers. It can
 * also render the sender and time as one display string.
 */
package com.calnolio.adam.shared;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.text.Text;
import ln.base_data.time.period.formats.TimeFormats;
import ln.base_data.time.point.UTC;
import ln.base_locale.BaseLocaleManager;

import org.jetbrains.annotations.NotNull;

public class SerialLetterContainer implements Serializable {

    public static class State implements Serializable {
        private boolean filterSet;
        private boolean serialLetterSent;
        private String sendingUser;
        private UTC sendingTime;
        private int receiverCount;

        public State(boolean filterSet, boolean serialLetterSent, String sendingUser, @NotNull UTC sendingTime, int receiverCount) {
            super();
            this.filterSet = filterSet;
            this.serialLetterSent = serialLetterSent;
            this.sendingUser = sendingUser;
            this.sendingTime = sendingTime;
            this.receiverCount = receiverCount;
        }

        public boolean isFilterSet() {
            return filterSet;
        }

        public boolean isSerialLetterSent() {
            return serialLetterSent;
        }

        public String getSendingUser() {
            return sendingUser;
        }

        @NotNull
        public UTC getSendingTime() {
            return sendingTime;
        }

        public int getReceiverCount() {
            return receiverCount;
        }

        public String getSendingPropertiesString()
        {
            // Builds "(" plus the user, a comma, the date in the BaseLocaleManager data format
            // context, a comma, and the time of day as HH_MM followed by a fixed suffix and ")".
            // For example, the user "editor" at 14:05 gives "(editor, <date>, 14:05" plus the
            // suffix. A null user prints as null, and the sending time must be non-null or
            // formatting throws.
            return "(" + getSendingUser()
                + ", " + getSendingTime().getDate().format(BaseLocaleManager.getDataFormatContext()).stringValue()
                + ", " + TimeFormats.HH_MM.format(getSendingTime().getTimeOfDay()).encode() + " Uhr)";
        }
    }

    public static class Send implements Serializable {
        /**
         * Starts empty and is filled only through addReceiver, in call order. getReceiverList
         * returns this list itself.
         */
        private List<Receiver> receiverList;
        private boolean sent;

        public Send(boolean sent) {
                this.sent = sent;
            this.receiverList = new ArrayList<>();
            }

        public void addReceiver(Receiver receiver) {
            this.receiverList.add(receiver);
        }

        public List<Receiver> getReceiverList() {
            return receiverList;
        }

        public boolean isSent() {
            return sent;
        }
    }

    public static class SendResult implements Serializable {
        private int receiverCount;

        @NotNull
        private final Data errorMessage;

        /**
         * Both constructors store the upload key as given, whatever the error state.
         */
        private String uploadKey;

        public SendResult(int receiverCount, String uploadKey) {
            super();
            this.receiverCount = receiverCount;
            // No error is set here, so isOK is true for results built with this constructor.
            this.errorMessage = Text.NIL;
            this.uploadKey = uploadKey;
        }

        public SendResult(int receiverCount, @NotNull Data errorMessage, String uploadKey) {
            super();
            this.receiverCount = receiverCount;
            this.errorMessage = errorMessage;
            this.uploadKey = uploadKey;
        }

        public int getReceiverCount() {
            return receiverCount;
        }

        @NotNull
        public Data getErrorMessage() {
            return errorMessage;
        }

        public String getUploadKey() {
            return uploadKey;
        }

        public boolean isOK() {
            // True only while the error message reports isNIL; passing any non-NIL Data to the
            // three-argument constructor makes this false.
            return errorMessage.isNIL();
        }
    }

    public static class Receiver implements Serializable {

	    private IdentifiableView person;
	    private String[] address;
        private String letterSalut;
        private boolean addressTypeAutomatic;
        private boolean allreadySent;
        private boolean allreadyReceived;

        public Receiver(IdentifiableView person, String[] address, String letterSalut, boolean addressTypeAutomatic, boolean allreadySent, boolean allreadyReceived) {
            super();
	        this.person = person;
	        // Copies the caller's array, so later writes to it do not change this receiver. A null
	        // array throws NullPointerException here because its length is read.
	        this.address = Arrays.copyOf(address, address.length);
            this.letterSalut = letterSalut;
            this.addressTypeAutomatic = addressTypeAutomatic;
            this.allreadySent = allreadySent;
            this.allreadyReceived = allreadyReceived;
        }

	    public IdentifiableView getPerson() {
		    return person;
	    }

	    /**
	     * Returns the stored copy itself, so writes into the returned array change this receiver's
	     * address.
	     */
	    public String[] getAddress() {
            return address;
        }

        public String getLetterSalut() {
            return letterSalut;
        }

        public boolean isAddressTypeAutomatic() {
            return addressTypeAutomatic;
        }

        public boolean isAllreadySent() {
            return allreadySent;
        }

        public boolean isAllreadyReceived() {
            return allreadyReceived;
        }
    }
}
