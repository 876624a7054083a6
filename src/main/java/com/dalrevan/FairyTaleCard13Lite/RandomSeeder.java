/*
 * Builds one java.util.Random when the class initializes and keeps no reference.
 */
package com.dalrevan.FairyTaleCard13Lite;

import java.util.Random;

class RandomSeeder {
   static {
      new Random();
   }
}
