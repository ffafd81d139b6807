/*
 * Shows a message in an AlertDialog on the engine's current context, with one Retry button that
 * runs the action the caller set.
 */
package ui;

import android.app.AlertDialog;

import org.cocos2dx.lib.Cocos2dxActivity;

// A message on the running activity with a Retry button
public class RetryPrompt {
  private final String message;
  private Runnable retryAction;

  private RetryPrompt(String message) {
    this.message = message;
  }

  public static RetryPrompt create(String message) {
    return new RetryPrompt(message);
  }

  /**
   * Must be set before the user can press Retry, because the button calls the action without a
   * null check.
   */
  public void setRetryAction(Runnable retryAction) {
    this.retryAction = retryAction;
  }

  public void show() {
    new AlertDialog.Builder(Cocos2dxActivity.getContext())
            .setMessage(message)
            .setPositiveButton("Retry", (dialog, which) -> retryAction.run())
            .show();
  }
}
