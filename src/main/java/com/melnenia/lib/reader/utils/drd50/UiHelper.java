package com.melnenia.lib.reader.utils.drd50;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.concurrent.CountDownLatch;

public final class UiHelper {

  /**
   * Shows a list dialog on the UI thread and blocks the calling (worker) thread until it closes.
   * Returns the chosen index, or -1 when the dialog was cancelled or dismissed without a choice.
   * Must not be called on the UI thread.
   */
  public static int selectDialogItemOnThread(final Activity activity, final int titleResId, final String[] items) {
    // A one-element array lets the anonymous listener write the choice. It stays -1 when no item
    // is clicked.
    final int[] selected = { -1 };
    final CountDownLatch latch = new CountDownLatch(1);
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // A finishing activity cannot show the dialog, so the latch is opened at once and -1 is
        // returned. Without this the worker would wait for ever.
        if (activity.isFinishing()) {
          latch.countDown();
          return;
        }
        AlertDialog dialog = new AlertDialog.Builder(activity)
            .setTitle(titleResId)
            .setItems(items, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                selected[0] = which;
              }
            })
            .create();
        // the click comes before the dismiss, so the latch opens with the choice already set
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
          @Override
          public void onDismiss(DialogInterface dialog) {
            latch.countDown();
          }
        });
        dialog.show();
      }
    });
    try {
      // This waits with no timeout until the dismiss. On the UI thread, this wait would block the
      // very thread that has to deliver the click and the dismiss.
      latch.await();
    } catch (InterruptedException e) {
      // The interrupt flag is restored so the caller can still see the interruption.
      Thread.currentThread().interrupt();
      return -1;
    }
    return selected[0];
  }
}
