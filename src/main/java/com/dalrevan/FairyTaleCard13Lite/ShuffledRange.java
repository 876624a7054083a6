/*
 * Deals the integers of an inclusive range in random order, one per call. It reshuffles when a
 * round runs out and avoids repeating a value across the boundary between rounds.
 */
package com.dalrevan.FairyTaleCard13Lite;

import java.util.Random;

class ShuffledRange {
   int lastValue;
   int end;
   int start;
   int[] values;
   int cursor = -1;
   int length = 0;

   void initRange(int start, int end) {
      this.end = end + 1;
      this.start = start;
      this.values = new int[this.end - start];
   }

   public int nextValue() {
      if (this.cursor < 0) {
         int[] buf = this.values;
         int s = this.start;
         int e = this.end;
         Random rng = new Random();
         int count = 0;

         // fill with the whole range in descending order
         for (int j = e - 1; j >= s; --j) {
            buf[count++] = j;
         }

         // shuffle
         for (int j = count - 1; j > 0; --j) {
            // k falls in 0..j-1 and never equals j, so the swap test always holds; masking the
            // sign bit keeps the remainder non-negative.
            int k = (rng.nextInt() & 0x7fffffff) % j;
            if (j != k) {
               CardHelper.swap(buf, j, k);
            }
         }

         this.length = count;
         this.cursor = 0;

         // avoid repeating the last value of the previous round, unless it is the only value
         if (this.length > 1 && this.values[0] == this.lastValue) {
            this.cursor++;
            this.lastValue = -1;
         }
      }

      int v = this.values[this.cursor];
      this.cursor++;

      if (this.cursor == this.length) {
         this.lastValue = this.values[this.cursor - 1];
         this.cursor = -1;
      }

      return v;
   }
}
