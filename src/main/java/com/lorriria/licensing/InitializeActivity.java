/*
 * Launch step that checks each expected expansion file exists with its expected size, then starts
 * either the game activity or the downloader. It finishes itself right away so it stays out of the
 * back stack.
 */
package com.lorriria.licensing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;

import com.google.android.vending.expansion.downloader.Helpers;
import com.lorriria.hoe.downloader.DownloaderActivity;

import java.lang.reflect.Method;

public class InitializeActivity extends Activity
{
  /**
   * Each entry holds the main flag, version and expected byte size used to build and check the
   * file name.
   */
  private static final ExpansionFile[] expansionFiles = { new ExpansionFile(true, 5, 574923592L) };

  public Resources getResources()
  {
    try
    {
      // Same reflective base-context lookup as the game activity, with the same fallback.
      Method method = getClass().getMethod("getBaseContext");
      return ((Context)method.invoke(this)).getResources();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return super.getResources();
  }

  boolean checkExpansionFiles()
  {
    // Returns false at the first missing or wrong-sized file; an empty list passes.
    for (ExpansionFile expansionFile : expansionFiles) {
      String file = Helpers.getExpansionAPKFileName(this, expansionFile.isMain, expansionFile.fileVersion);
      if (!Helpers.doesFileExist(this, file, expansionFile.fileSize, false)) {
        return false;
      }
    }

    return true;
  }

  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    startActivity(checkExpansionFiles() ? new Intent(getApplicationContext(), HOEActivity.class) : new Intent(getApplicationContext(), DownloaderActivity.class));

    finish();
  }

  protected void onPause()
  {
    super.onPause();
  }

  protected void onResume()
  {
    super.onResume();
  }
}
