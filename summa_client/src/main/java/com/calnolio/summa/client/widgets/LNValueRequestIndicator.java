package com.calnolio.summa.client.widgets;

import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.summa.client.serveraccess.ValueManager;

import javax.swing.JProgressBar;
import javax.swing.Timer;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;

/**
 * This widget displays an indeterminate progress bar whenever {@link ValueManager} makes requests to the server. It is
 * usually located in the status bar of the application.
 */
public class LNValueRequestIndicator extends InnerFormPanel // NO_UCD (use default)
{
   private final JProgressBar progressBar = new JProgressBar();

   /**
    * Both timers delay by 500 ms. The bar appears only if requests are still pending after that,
    * and it disappears 500 ms after the count drops to zero.
    */
   private Timer showTimer = new Timer(500, e -> progressBar.setVisible(true));
   private Timer hideTimer = new Timer(500, e -> progressBar.setVisible(false));

   private final ValueManager.Listener valueListener = new ValueManager.Listener()
   {
      @SuppressWarnings("boxing")
      @Override
      public void valuesChanged(int remaining, int total)
      {
         // A total of 0 means every request finished. The count is cleared, the hide is scheduled
         // and any pending show is cancelled.
         if(total != 0)
         {
            progressBar.setMaximum(total);
            // A total of 1 gets the singular text, for example "Wert laden..."; 3 gives "Lade 3
            // Werte...".
            progressBar.setString(DisplayDataFormatContextManager.toDisplayString((Data) UIText.iif(total == 1)
               .thenDE("Wert laden...").otherwise("Lade %1 Werte...").param("%1", total).build()));
         }
         else
         {
            progressBar.setMaximum(0);
            hideTimer.restart();
            showTimer.stop();
         }
      }

      @SuppressWarnings("boxing")
      @Override
      public void retrievingValues(int count)
      {
         // The maximum acts as a running count of requested values. For example, a maximum of 3
         // plus a count of 2 gives 5.
         final int newTotal = progressBar.getMaximum() + count;

         progressBar.setMaximum(newTotal);
         progressBar.setString(DisplayDataFormatContextManager.toDisplayString((Data) UIText.iif(newTotal == 1)
            .thenDE("Wert laden...").otherwise("Lade %1 Werte...").param("%1", newTotal).build()));

         showTimer.restart();
         hideTimer.stop();
      }
   };

   /**
    * Creates a new LNValueRequestIndicator
    */
   public LNValueRequestIndicator()
   {
      initComponents();
   }

   /**
    * Starts displaying the indeterminate progress bar whenever a values request is made. The progress bar is reset
    * and hidden until the next value request event occurs.
    */
   public void start()
   {
      // Each start clears the count and hides the bar, so values requested before it are not
      // shown.
      ValueManager.getInstance().addValueListener(valueListener);
      resetProgress();
   }

   /**
    * Stops displaying the indeterminate progress bar whenever a values request is made. This method simply removes the
    * ValueListener so that no more change events are received. The progress bar state remains unchanged until another
    * value request event occurs.
    */
   public void stop()
   {
      ValueManager.getInstance().removeValueListener(valueListener);
   }

   private void initComponents()
   {
      // The bar is indeterminate, so the maximum never draws progress and only holds the count
      // shown in the text.
      progressBar.setIndeterminate(true);
      progressBar.setStringPainted(true);
      resetProgress();

      FormLayout.createEmbeddedDefault(this).add(0, 0, progressBar);
   }

   @SuppressWarnings("boxing")
   private void resetProgress()
   {
      progressBar.setVisible(false);
      progressBar.setMaximum(0);
   }
}
