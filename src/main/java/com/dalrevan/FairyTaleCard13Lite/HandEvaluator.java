/*
 * Finds poker-style combinations in a hand of card numbers. evaluateHand tallies cards by rank and
 * suit and fills nine rows of resultSets with sets of positions into cardIndices. It counts those
 * sets in setCounters and returns a bit mask of what was found, or returns 512 or 1024 early for
 * two thirteen-card cases. computeRank turns a separate handBits mask into rankScore, and
 * drawStatusIcons paints one or two status icons with a grow-and-fade effect.
 */
package com.dalrevan.FairyTaleCard13Lite;

import app.util.GlCanvas;
import app.util.SpriteImage;

class HandEvaluator {
   /**
    * Shared table of i * 29 for i in 0..16, filled by the first constructor.
    */
   static int multiplesOf29[] = null;
   int setCounts[];
   int handBits;
   int ranks[];
   int rankScore;
   int suits[];
   int iconX;
   int iconY;

   HandEvaluator() {
      if (multiplesOf29 == null) {
         multiplesOf29 = new int[17];

         for (int i = 0; i < 17; ++i) {
            multiplesOf29[i] = i * 29;
         }
      }

      if (this.suits == null) {
         this.suits = new int[100];
         this.ranks = new int[100];

         // Maps a card number to suit n / 13 and rank n % 13, so card 27 is suit 2, rank 1.
         // evaluateHand's per-suit arrays have four rows, so numbers passed to it must stay below
         // 52.
         for (int i = 0; i < 100; ++i) {
            this.suits[i] = i / 13;
            this.ranks[i] = i % 13;
         }
      }
   }

   /**
    * Rows by index: 0 pairs (2 positions), 1 triples (3), 2 quads (4, or 5 with a kicker), 3
    * flushes, 4 straights, 5 two pairs (4), 6 full houses, 7 straight flushes (5 each) and 8
    * singles. Entries are positions in cardIndices and -1 marks unused slots. maxSets is each
    * row's entry capacity, not a set count. In flags, the low four bits limit the search, 16 skips
    * the thirteen-card checks and 32 keeps quads without kickers.
    */
   int evaluateHand(int[] cardIndices, int flags, int count, int[][] resultSets, int[] setCounters, int maxSets, int[] rankCounts, int isExhaustive) {
      int[] flushBase = new int[5];
      int[][] rankCards = new int[13][4];
      int[] suitCounts = new int[4];
      int[][] suitCards = new int[4][13];
      int[] poker = new int[3];
      boolean flushEnabled = ((flags & 16) != 0);
      boolean maxRankEnabled = ((flags & 32) == 0);
      int handType = flags & 15;

      // Rows are cleared to -1 up to maxSets; the result bits test slot 0 of rows 3 and 4 for >=
      // 0, so this reset is what marks none found.
      for (int ti = 0; ti < 9; ++ti) {
         setCounters[ti] = 0;

         for (int i = 0; i < maxSets; ++i) {
            resultSets[ti][i] = -1;
         }
      }

      setCounters[8] = 0;
      // This full listing survives only on an early 512 or 1024 return; otherwise the singles pass
      // below rewrites the front of row 8 and setCounters[8].
      if (handType < 2) {
         int listed = 0;
         for (int i = 0; i < count; ++i) {
            resultSets[8][i] = i;
            listed++;
         }
         setCounters[8] = listed;
      }

      for (int cardIdx = 0; cardIdx < 13; ++cardIdx) {
         rankCounts[cardIdx] = 0;
         if (cardIdx < 5) {
            flushBase[cardIdx] = 0;
         }
         if (cardIdx < 4) {
            suitCounts[cardIdx] = 0;
         }
         if (cardIdx < 3) {
            poker[cardIdx] = 0;
         }

         for (int si = 0; si < 4; ++si) {
            rankCards[cardIdx][si] = 0;
         }
      }

      // rankCards and suitCards record positions in arrival order; a rank may occur at most four
      // times, since each rankCards row holds four.
      for (int i = 0; i < count; i++) {
         int rank = this.ranks[cardIndices[i]];
         int suit = this.suits[cardIndices[i]];
         rankCards[rank][rankCounts[rank]] = i;
         rankCounts[rank] += 1;
         suitCards[suit][suitCounts[suit]] = i;
         suitCounts[suit] += 1;
      }

      // With flag 16 clear, a suit holding thirteen cards sets unique to -1 and returns 1024, even
      // though its ranks are also all distinct; thirteen ranks held once each return 512.
      if (!flushEnabled) {
         int unique = 0;
         for (int temp = 0; temp < 13; temp++) {
            if (rankCounts[temp] == 1)
               unique++;
         }
         for (int si = 0; si < 4; ++si)
            if (suitCounts[si] == 13) {
               unique = -1;
               break;
            }

         if (unique == 13) {
            // thirteen different ranks
            return 512;
         } else if (unique < 0) {
            // thirteen cards of one suit
            return 1024;
         }
      }

      int ti = 0;
      boolean flushFound = false;
      int unique = 0;
      for (int temp = 0; temp < 13; temp++) {
         if (temp < 4 && suitCounts[temp] >= 5)
            flushFound = true;
         if (rankCounts[temp] == 1) {
            resultSets[8][ti] = rankCards[temp][0];
            ti += 1;
         }
         int index;
         if (rankCounts[temp] > 0)
            unique++;
         // poker[n] counts ranks holding at least n + 2 cards; a rank with three cards adds to
         // poker[0] and poker[1].
         for (index = 0; index < 3; ++index)
            if (rankCounts[temp] >= index + 2)
               poker[index] += 1;

      }

      setCounters[8] = ti;
      // handType 2 searches pairs only, 3 adds triples, 4 adds quads, and 5 or more also enables
      // flushes and straights; 0 and 1 search no patterns.
      int patternCount = handType < 5 ? handType - 1 : 4;
      int subSetSize = 0;
      // Search hand combination by Simple pattern.
      for (int i = 0; i < patternCount; ++i) {
         for (int j = 0; j < count; ++j) {
            // Each j anchors sets built from later cards of its rank, and after a set fills,
            // tempCandid resets so j starts another. Equal ranks at positions 0, 1, 2 give pairs
            // (0,1), (0,2), (1,2).
            int tempCandid = 1;
            for (int k = j + 1; k < count; ++k) {
               // Pattern is multiple ex. (1, 1) (2, 2, 2) (3, 3, 3, 3)
               if (i < 3 && poker[i] != 0) {
                  subSetSize = i + 2;
                  if (this.ranks[cardIndices[j]] == this.ranks[cardIndices[k]]) {
                     if (tempCandid == 1)
                        resultSets[i][setCounters[i] * subSetSize + 0] = j;
                     resultSets[i][setCounters[i] * subSetSize + tempCandid] = k;
                     if (++tempCandid == subSetSize) {
                        setCounters[i] += 1;

                        int subSetTotal = maxSets / subSetSize;
                        // stop once the result queue is full
                        if (setCounters[i] == subSetTotal) {
                           k = count;
                           j = k;
                        } else {
                           tempCandid = 1;
                        }
                     }
                  }
               }
            }

            // A partly built set is cut off by writing -1 at its first slot.
            if (tempCandid < subSetSize) {
               resultSets[i][setCounters[i] * subSetSize + 0] = -1;
            }
         }
      }

      // Found Flush
      if (patternCount > 3) {
         int gen = 0;
         for (int si = 0; si < 4 && isExhaustive <= 0 && flushFound; ++si) {
            if (suitCounts[si] >= 5) {
               int suitTotal = suitCounts[si];
               int start = 0;
               // Each pass writes a window of five: the card at start and the next four of that
               // suit, wrapping to the beginning. Six cards give six windows, the third being 2,
               // 3, 4, 5, 0, and exactly five cards give one window because the loop condition
               // stops at suitTotal == 5.
               do {
                  if (start >= suitTotal) {
                     break;
                  }
                  resultSets[3][gen] = suitCards[si][start];
                  gen++;
                  int pos;
                  if (++start >= suitTotal) {
                     pos = start - suitTotal;
                  } else {
                     pos = start;
                  }
                  int end = pos + 4;
                  for (; pos < end; ++pos) {
                     // wrap around the cards of this suit
                     if (pos >= suitTotal) {
                        resultSets[3][gen] = suitCards[si][pos - suitTotal];
                     } else {
                        resultSets[3][gen] = suitCards[si][pos];
                     }
                     gen++;
                  }
                  setCounters[3] = gen / 5;
                  // Checked after each whole window, so gen stays a multiple of 5, and setting si
                  // to 4 ends the suit loop as well.
                  if (gen >= maxSets) {
                     si = 4;
                     break;
                  }
               } while (suitTotal != 5);
            }
         }
      }

      // Found Straight
      if (isExhaustive == 0 && unique >= 5 && handType > 4) {
         int gen = 0;
         for (int low = 0; low < 10; ++low) {
            if (rankCounts[low] > 0) {
               int next = low + 1;
               int run = 1;
               int end;
               // ranks[next] maps index 13 to rank 0, so the run starting at low 9 covers ranks 9,
               // 10, 11, 12, 0.
               while (true) {
                  end = low + 5;
                  if (next >= end || rankCounts[this.ranks[next]] == 0) {
                     break;
                  }
                  run++;
                  next++;
               }
               if (run == 5) {
                  int current = setCounters[4];
                  int subSetTotal = maxSets / 5;
                  if (current >= subSetTotal) {
                     break;
                  }
                  // The number of straights on these ranks is the product of their counts, capped
                  // at maxSets / 5; counts 2, 1, 1, 1, 1 give two.
                  int combos = 1;
                  for (int r = low; r < end; ++r) {
                     combos *= rankCounts[this.ranks[r]];
                  }
                  if (combos >= subSetTotal) {
                     combos = subSetTotal;
                  }
                  if (setCounters[4] >= subSetTotal) {
                     setCounters[4] = subSetTotal;
                     break;
                  }
                  for (int r = 0; r < 5; ++r) {
                     flushBase[r] = 0;
                  }
                  // flushBase is an odometer with one digit per rank, each counting up to that
                  // rank's card count; digits of single-card ranks never move.
                  for (int combo = 0; combo < combos; ++combo) {
                     for (int r = low; r < low + 5; ++r) {
                        resultSets[4][gen] = rankCards[this.ranks[r]][flushBase[r - low]];
                        if (++gen >= maxSets) {
                           combo = combos;
                           low = 10;
                           break;
                        }
                     }
                     // advance to the next combination of cards
                     int r = low;
                     while (true) {
                        int last = low + 5;
                        if (r >= last) {
                           break;
                        }
                        // A digit that reaches its rank's count resets to 0 and carries to the
                        // next rank; the walk ends once the fifth rank wraps.
                        if (rankCounts[this.ranks[r]] >= 2) {
                           int pos = r - low;
                           flushBase[pos]++;
                           if (flushBase[pos] != rankCounts[this.ranks[r]]) {
                              break;
                           }
                           flushBase[pos] = 0;
                           if (r == --last) {
                              break;
                           }
                        }
                        r++;
                     }
                  }
                  setCounters[4] = gen / 5;
               }
            }
         }

         int straightCount = setCounters[4];
         int straightTotal = maxSets / 5;
         if (straightCount >= straightTotal) {
            setCounters[4] = straightTotal;
         }

         // Found Straight flush
         setCounters[7] = 0;
         int flushGen = 0;
         // A straight whose five cards share one suit is copied into row 7 and also stays in row
         // 4.
         for (int si = 0; si < setCounters[4]; ++si) {
            int pnt = si * 5;
            int firstCard = cardIndices[resultSets[4][pnt]];
            boolean sameSuit = true;
            for (int xi = 1; xi < 5; ++xi) {
               if (this.suits[firstCard] != this.suits[cardIndices[resultSets[4][pnt + xi]]]) {
                  sameSuit = false;
                  break;
               }
            }
            if (sameSuit) {
               for (int xi = 0; xi < 5; ++xi) {
                  resultSets[7][flushGen] = resultSets[4][pnt + xi];
                  flushGen++;
               }
               setCounters[7] += 1;
            }
         }
      }

      int ti2;
      int tj, tk, tl;
      // Two pairs and Full house
      if (handType > 3) {
         // Found Two pairs
         if (setCounters[0] > 1) {
            // The test compares card numbers, so two disjoint pairs of one rank, as from four
            // equal ranks, also count. At most maxSets / 4 sets are kept, which is 25 for maxSets
            // 100.
            for (ti2 = 0; ti2 < setCounters[0]; ++ti2) {
               for (tj = ti2 + 1; tj < setCounters[0]; ++tj) {
                  int same = 0;
                  for (tk = 0; tk < 2; ++tk) {
                     for (tl = 0; tl < 2; ++tl) {
                        // the two pairs must not share a card
                        if (cardIndices[resultSets[0][ti2 * 2 + tk]] == cardIndices[resultSets[0][tj * 2 + tl]]) {
                           same = -1;
                           break;
                        }
                     }
                     if (same < 0) {
                        break;
                     }
                  }

                  if (same == 0) {
                     for (tk = 0; tk < 2; ++tk) {
                        if (tk < 2) {
                           resultSets[5][setCounters[5] * 4 + tk] = resultSets[0][ti2 * 2 + tk];
                           resultSets[5][setCounters[5] * 4 + 2 + tk] = resultSets[0][tj * 2 + tk];
                        }
                     }
                     setCounters[5] += 1;

                     if (setCounters[5] >= maxSets >> 2) {
                        ti2 = setCounters[0];
                        break;
                     }
                  }
               }
            }
         }

         // Found Full house
         if (handType > 4 && setCounters[1] > 0 && setCounters[0] > 0) {
            // Each triple joins each pair sharing none of its card numbers, with the triple in
            // slots 0-2 and the pair in slots 3-4.
            for (ti2 = 0; ti2 < setCounters[1]; ++ti2) {
               for (tj = 0; tj < setCounters[0]; ++tj) {
                  int não = 0;
                  for (tk = 0; tk < 3; ++tk) {
                     for (tl = 0; tl < 2; ++tl) {
                        if (cardIndices[resultSets[1][ti2 * 3 + tk]] == cardIndices[resultSets[0][tj * 2 + tl]]) {
                           não = -1;
                           break;
                        }
                     }
                     if (não < 0) {
                        break;
                     }
                  }
                  if (não == 0) {
                     for (tk = 0; tk < 3; ++tk) {
                        resultSets[6][setCounters[6] * 5 + tk] = resultSets[1][ti2 * 3 + tk];
                        if (tk < 2)
                           resultSets[6][setCounters[6] * 5 + 3 + tk] = resultSets[0][tj * 2 + tk];
                     }
                     setCounters[6] += 1;

                     if (setCounters[6] >= maxSets / 5) {
                        ti2 = setCounters[1];
                        break;
                     }

                  }
               }
            }
         }
      }

      // 0x81 is 128 | 1: bit 1 is always returned, and bit 128 (four of a kind) is cleared below
      // when no quads remain.
      int rs = 0x81;
      // Four of a kind: every other card is added as kicker
      if (setCounters[2] > 0 && maxRankEnabled) {
         if (handType > 3) {
            int dcu[] = new int[13];
            int dtp[] = new int[150];
            int dcp = setCounters[2];
            // dtp holds 150 entries, so setCounters[2] * 4 must not exceed 150.
            System.arraycopy(resultSets[2], 0, dtp, 0, setCounters[2] * 4);

            setCounters[2] = 0;

            int gen = 0;

            for (int lap = 0; lap < dcp; ++lap) {
               int pnt = lap * 4;
               // dcu collects every position whose rank differs from the quad's; each one becomes
               // a kicker in its own five-card set.
               int dcn = 0;
               int gl = 0;
               for (; gl < count; ++gl) {
                  if (this.ranks[cardIndices[dtp[pnt]]] == this.ranks[cardIndices[gl]])
                     continue;
                  dcu[dcn++] = gl;
               }

               // Sets stop where maxSets / 5 five-card sets fill the row, as for full houses.
               for (int ix = 0; ix < dcn && setCounters[2] < maxSets / 5; ++ix) {
                  for (int xi = 0; xi < 4; ++xi) {
                     if (xi < 4) {
                        resultSets[2][gen] = dtp[pnt + xi];
                        gen += 1;
                     }
                  }
                  resultSets[2][gen] = dcu[ix];
                  gen += 1;

                  setCounters[2] += 1;
               }
            }

            // No kicker was found because every card shares the quad's rank, so bit 128 is
            // dropped.
            if (setCounters[2] <= 0) {
               rs = 1;
            }
         } else {
            rs = 1;
         }

      } else if (handType <= 3 || setCounters[2] <= 0) {
         // Reached when there are no quads or flag 32 is set; quads with handType above 3 skip
         // this and keep 0x81 with four-card sets in row 2.
         rs = 1;
      }

      if (setCounters[6] > 0) {
         rs |= 64;
      }

      if (setCounters[0] > 0 && setCounters[0] > 0) {
         rs |= 2;
      }

      if (setCounters[5] > 0) {
         rs |= 4;
      }

      if (setCounters[1] > 0) {
         rs |= 8;
      }

      // straight flush, flush and straight
      if (isExhaustive == 0 && handType > 4) {
         if (setCounters[7] > 0) {
            rs |= 256;
         }
         if (resultSets[3][0] >= 0) {
            // A flush is reported unless its only set is the straight flush, since a straight
            // flush requires a second flush set. The straight test below applies the same rule to
            // row 4.
            if (setCounters[7] == 0 || setCounters[3] > 1) {
               rs |= 32;
            }
         }
         if (resultSets[4][0] >= 0) {
            if (setCounters[7] == 0 ? setCounters[4] > 0 : setCounters[4] > 1) {
               rs |= 16;
            }
         }
      }

      // drop the straight and flush counts that are not reported
      if ((rs & 16) == 0)
         setCounters[4] = 0;
      if ((rs & 32) == 0)
         setCounters[3] = 0;

      return rs;
   }

   void clearState() {
      this.rankScore = 0;
      this.handBits = 0;
   }

   void computeRank() {
      for (int sai = 7; sai >= 0; --sai) {
         int value = this.setCounts[sai];
      }
      // Bit 2048 makes the base 0 instead of 1. 1536 is 512 | 1024, the two early results of
      // evaluateHand, and either forces 1. Otherwise each set bit among bits 0-9 adds one, so
      // handBits 10 gives 3.
      this.rankScore = (this.handBits & 2048) != 0 ? 0 : 1;
      if (this.handBits > 0) {
         if ((this.handBits & 1536) != 0) {
            this.rankScore = 1;
         } else {
            // one point per set bit among the low ten bits
            for (int bi = 0; bi < 10; ++bi) {
               if ((this.handBits >> bi & 1) != 0) {
                  this.rankScore += 1;
               }
            }
         }
      }

      int _this = multiplesOf29[this.rankScore];
   }

   void drawStatusIcons(GlCanvas c, ResourceLoader loader, boolean selfHandSelected, boolean parter, int isThree, int phase) {
      // Icon 144 when selected, else 143; the second icon, 146 or 145, is drawn 80 units higher
      // and only when isThree is 0.
      int handType = selfHandSelected ? 16 : 15;
      SpriteImage sptTypeIcon = loader.loadImage(128 + handType);
      if (selfHandSelected) {
         // Each phase step grows the icon by 0.2 and fades it by 80: phase 2 gives scale 1.4 and
         // alpha 95, and phases 0-3 keep alpha within 15..255. Alpha returns to 255 afterwards.
         float scale = 1.0F + phase * 0.2F;
         c.setAlpha(255 - phase * 80);
         c.drawImageScaled(sptTypeIcon, this.iconX - 72, (GlCanvas.logicalWidth >> 1) - 60, scale, scale);
         c.setAlpha(255);
      } else {
         c.drawImage(sptTypeIcon, this.iconX - 72, (GlCanvas.logicalWidth >> 1) - 60);
      }

      handType = parter ? 18 : 17;
      if (isThree == 0) {
         sptTypeIcon = loader.loadImage(128 + handType);
         if (parter) {
            float scale = 1.0F + phase * 0.2F;
            c.setAlpha(255 - phase * 80);
            c.drawImageScaled(sptTypeIcon, this.iconX - 72, (GlCanvas.logicalWidth >> 1) - 60 - 80, scale, scale);
            c.setAlpha(255);
         } else {
            c.drawImage(sptTypeIcon, this.iconX - 72, (GlCanvas.logicalWidth >> 1) - 60 - 80);
         }
      }
   }
}
