package com.calnolio.summa.database.model.businessevent.accountvalueupdate;

import com.calnolio.lisa.time.Month;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.datalevel.ActualTimeLevel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.OptionalInt;

/*
  Counts the required account value updates and provides the first changed month of modified journals.
 */
public class AVUpdateCounter {
  /**
   * Counts non-empty updates that report a first changed time level month.
   */
  private int updateCount;
  /**
   * Base month used to turn stored indices back into months. It is read from the actual time level
   * when the counter is created, so SummaRoot must be current at that point.
   */
  private Month firstMonth = SummaRoot.current().getTimeLevelModel().getActualTimeLevel().getMonthRange().getFirstMonth();
  /**
   * Maps a journal OID to its earliest changed actual time level month index. A null value marks a
   * journal changed on another time level. Only profit center updates are recorded.
   */
  private final Map<Long, Integer> firstChangedMonths = new HashMap<>();

  public void count(AccountValueUpdate currentUpdate) {
    if (currentUpdate.isEmpty()) {
      return;
    }
    OptionalInt firstChangedTimeLevelMonth = currentUpdate.getFirstChangedTimeLevelMonth();
    if (firstChangedTimeLevelMonth.isPresent()) {
      ++updateCount;
      //Save first changed PC month for every modified Journal
      if (currentUpdate.isProfitCenterUpdate()) {
        //If TL is Actual Time Level, get first Changed Actual TL Month, else mark as changed
        if (currentUpdate.getTimeLevel() instanceof ActualTimeLevel) {
          Integer firstChangedMonth = firstChangedMonths.get(currentUpdate.getJournalOID());
          // Keeps the smallest index. A null marker left by a non-actual update is replaced here.
          if (firstChangedMonth == null || firstChangedTimeLevelMonth.getAsInt() < firstChangedMonth) {
            firstChangedMonths.put(currentUpdate.getJournalOID(), firstChangedTimeLevelMonth.getAsInt());
          }
        } else {
          // Overwrites any index recorded earlier for this journal.
          firstChangedMonths.put(currentUpdate.getJournalOID(), null);
        }
      }
    }
  }

  public int getUpdateCount() {
    return updateCount;
  }


  /*
    Accessors for journals modified by profit center updates.
   */

  public Iterator<Long> getModifiedJournals() {
    return firstChangedMonths.keySet().iterator();
  }

  /**
   * Returns null both for unknown journals and for journals marked as changed on a non-actual time
   * level.
   */
  public Month getFirstChangedActualTLMonth(long journalOID) {
    Integer firstChangedMonthIndex = firstChangedMonths.get(journalOID);
    return firstChangedMonthIndex == null ? null : toMonth(firstChangedMonthIndex);
  }

  private Month toMonth(int monthIndex) {
    return firstMonth.createMonth(monthIndex);
  }
}
