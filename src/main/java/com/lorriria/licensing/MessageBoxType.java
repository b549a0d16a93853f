/*
 * Message box layouts, chosen in ShowMessageBox by ordinal, from 0 for OK to 4 for Custom.
 */
package com.lorriria.licensing;

public enum MessageBoxType
{
  OK, OKCancel, YesNo, YesNoCancel, Custom;
}
