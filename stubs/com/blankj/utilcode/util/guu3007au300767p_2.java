// Stand-in for the utility library's path helper, under the names its callers use.
package com.blankj.utilcode.util;

import org.cocos2dx.lib.Cocos2dxActivity;

public final class guu3007au300767p_2 {
  // The app's files folder
  public static String aj〇〇1〇fo() {
    return Cocos2dxActivity.getContext().getFilesDir().getAbsolutePath();
  }
}
