/*
 * Button outcomes of a message box; ShowMessageBox returns the ordinal, from OK 0 to Cancel 3.
 */
package com.lorriria.licensing;

public enum DialogResult
{
  OK, Yes, No, Cancel;
}
