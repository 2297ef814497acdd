/*
 * Saves SharedPreferences edits through Editor.apply() when reflection finds that method, and
 * otherwise through commit(). The lookup runs once, when the class loads.
 */
package com.ralvenia.sdk.utils;

import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class SharedPreferencesUtils {

  private static final Method applyMethod = findApplyMethod();

  private static Method findApplyMethod() {
    try {
      Class clazz = SharedPreferences.Editor.class;
      return clazz.getMethod("apply");
    } catch (Throwable e) {
      // Ignored
    }
    // A null result makes every apply call go straight to commit().
    return null;
  }

  public static void apply(SharedPreferences.Editor editor) {
    if (applyMethod != null) {
      try {
        applyMethod.invoke(editor);
        return;
      } catch (InvocationTargetException e) {
        // Fall back to commit()
      } catch (IllegalAccessException e) {
        // Fall back to commit()
      } catch (Throwable e) {
        // Fall back to commit()
      }
    }
    // Reached when apply() is missing or its reflective call throws, so the edits are still
    // written.
    editor.commit();
  }

}
