package com.calnolio.summa.parser.summa;

import com.calnolio.lisa.util.interrupt.UserAbortController;
import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.lisa.util.status.StatusListener;
import com.calnolio.summa.parser.externalbooking.AbstractDetailRowLoader;
import com.calnolio.summa.parser.externalbooking.AbstractExternalBookingDriller;
import com.calnolio.summa.parser.externalbooking.AbstractMasterRowLoader;

/**
 * Demo driller; the master loader it creates is handed to each detail loader built afterwards.
 */
public class SummaExcelParserDemoExternalBookingDriller extends AbstractExternalBookingDriller {

    /** Holds one demo booking row: amount, booking text and account. */
    static class AccountDrillRow {
        private double amount;
        private String bookingText;
        private String accountNr;
        private String accountName;

        public String getAccountNr() {
            return accountNr;
        }
        public void setAccountNr(String accountNr) {
            this.accountNr = accountNr;
        }
        public String getAccountName() {
            return accountName;
        }
        public void setAccountName(String accountName) {
            this.accountName = accountName;
        }
        double getAmount() {
            return amount;
        }
        void setAmount(double amount) {
            this.amount = amount;
        }
        String getBookingText() {
            return bookingText;
        }
        void setBookingText(String bookingText) {
            this.bookingText = bookingText;
        }
    }

    /**
     * Null until getExternalBookingDrillerMasterRowLoader runs. A detail loader built before that
     * gets null and fails on its first lookup.
     */
    private SummaExcelParserDemoMasterRowLoader masterRowLoader;
    @Override
    protected AbstractMasterRowLoader getExternalBookingDrillerMasterRowLoader(UserAbortController userAbortController, StatusListener statusListener) {
        masterRowLoader = new SummaExcelParserDemoMasterRowLoader(getDrillerContext(), userAbortController, statusListener, this);
        return masterRowLoader;
    }

    @Override
    protected AbstractDetailRowLoader getExternalBookingDrillerDetailRowLoader(UserAbortController userAbortController) {

        // returned detail row loader doesn't need a statuslistener
        return new SummaExcelParserDemoDetailRowLoader(getDrillerContext(), userAbortController, null, masterRowLoader);

    }
    
    /** Waits the given time in small steps, checking after each step whether the user cancelled.
     * @param userAbortController the controller which user can cancel this method.
     * @param abortTimeout how long the waiting will take in milli-sec.
     * @throws UserAbortedException if the user cancelled.
     */
    static void waitAbortable(UserAbortController userAbortController, long abortTimeout) throws UserAbortedException {
        long millisToWait = abortTimeout;
        // Waits at least abortTimeout ms in 10 ms steps, so a cancel is noticed within about 10
        // ms; 600 ms means roughly 60 checks.
        long endTime = System.currentTimeMillis() + millisToWait;
        while (System.currentTimeMillis() < endTime) {
            try {
                Thread.sleep(10);
                userAbortController.checkUserAborted();
            } catch (InterruptedException ex) {
                // restore the interrupt flag and stop waiting
                Thread.currentThread().interrupt();
                return;
            } catch (UserAbortedException ex) {
                throw unwrapException(ex);
            }
        }
    }
    private static UserAbortedException unwrapException(UserAbortedException ex) {
        return ex;
    }
}
