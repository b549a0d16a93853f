/*
 * One-method callback that LoopBreaker runs once on the main looper.
 */
package com.lorriria.licensing;

public interface Callback {
   void run();
}
