// Stand-in for the Cocos2d-x engine's activity: no GL view, no script engine, only the running activity as context.
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {
  private static Context sContext = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    sContext = this;
  }

  public static Context getContext() {
    return sContext;
  }
}
