/*
 * Holds index, answerIndex and limit; reset rewinds index to 0 and sets limit 1.
 */
package com.dalrevan.FairyTaleCard13Lite;

class Counter {
   int index;
   int answerIndex;
   int limit;

   void reset() {
      this.index = 0;
      this.limit = 1;
   }
}
