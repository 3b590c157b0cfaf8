import javax.microedition.lcdui.Canvas;

public final class PuzzleCanvas extends Canvas implements Runnable {
   private int tileWidth = 32;
   private int tileHeight = 32;
   private int cellWidth = 16;
   private int cellHeight = 16;
   private int hitOffsetX = 8;
   private int hitOffsetY = 8;
   private int tileShift = 4;
   public String[] messages = null;
   public String message = null;
   public byte state;
   public boolean active = false;
   public boolean ready = false;
   private int viewMargin;
   private int resolvedX;
   private int resolvedY;
   private int resolvedDx;
   private int resolvedDy;
   private int playerX;
   private int playerY;
   private int levelWidth;
   private int bottomLimit;
   private int pixelX;
   private int animationTick;
   private boolean blinkState;
   private int bonusPoints;
   private int bonusSeconds;
   private byte exitOpen;
   private int lastTileB;
   private int bonusCarry;
   private int comboCarry;
   private int portalExtraY;
   private int fireDelay;
   private boolean paused;
   private int barrierX;
   private int barrierY;
   private byte[] barrierSides = new byte[4];
   public int boxIndex;
   public int level;
   public int boardWidth;
   public int boardHeight;
   public int spriteX;
   public int spriteY;
   public int cellOffsetY;
   public int cellY2;
   public int marginTop;
   public int bombs;
   public int health;
   public int ammo;
   public int animGroup;
   public byte kindCode;
   public byte slot;
   public byte motionPhase;
   public byte difficulty3;
   public byte dirDown;
   public byte dirLeft;
   public byte destCol;
   public byte destRow;
   public byte controlScheme;
   public byte mapIndex;
   public boolean facingLeft;
   public boolean airborne;
   public boolean fullScreen;
   public boolean canJump;
   public boolean canWalk;
   public boolean canStand;
   public boolean debugDraw;
   public boolean blocked;
   public boolean dragging;
   public boolean inRange;
   public boolean frameDue;
   public boolean debugMode;
   public short flagsWord;
   public long rowMask;
   public long rowLimit;
   private byte direction;
   private boolean mapDirty;
   private int cameraX;
   private int cameraY;
   private boolean dirtyFlag;
   private long[] occupancy;
   private int blockCount;
   private byte[] blockTypes;
   private byte[] blockKinds;
   private byte[] blockVariants;
   private int[] blockX;
   private int[] blockY;
   private byte[] activeIds;
   private int activeCount;
   private int doorCount;
   private byte[] doorTypes;
   private int[] cellCosts;
   private int[] cellRefs;
   private byte[] boxTypes;
   private byte[] boxFrames;
   private byte[] boxDx;
   private byte[] boxDy;
   private byte[] boxStates;
   private short[] boxFlags;
   private int[] itemX;
   private int[] itemY;
   private byte[] activeIds2;
   private int activeCount2;
   private short checksumShort;
   private int mapCols;
   private int viewWidth;
   private int viewHeight;

   // Moves, animates and resolves collisions for every active sprite.
   private final void updateSprites() {
      boxIndex = 0;

      while(boxIndex < activeCount2) {
         slot = activeIds2[boxIndex];
         kindCode = boxTypes[slot];
         flagsWord = boxFlags[slot];
         // Unpack the flags: bit 32 means facing left, bit 16 is the flyers' vertical swing and
         // bit 64 is the attack-sequence flag. Bits 8–10 count ticks between frame steps.
         difficulty3 = (byte)(flagsWord & 112);
         motionPhase = (byte)(flagsWord & 7);
         controlScheme = (byte)((flagsWord & 1792) >> 8);
         if (motionPhase == 4) {
            // dying: count down, then award points and remove the sprite
            dirDown = (byte)(boxDx[slot] - 4);
            if (dirDown <= 0) {
               // Kinds 20, 21 and 25 are worth 50 and the rest 30. The score is placed at the
               // sprite's pixel position.
               if (kindCode != 20 && kindCode != 21 && kindCode != 25) {
                  addScore(30, itemX[slot] >> tileShift, itemY[slot] >> tileShift);
               } else {
                  addScore(50, itemX[slot] >> tileShift, itemY[slot] >> tileShift);
               }

               // Swap-remove: the last live id fills this position. boxIndex is stepped back so
               // the loop end revisits it. activeIds2[0..activeCount2) must hold only live slots.
               activeIds2[boxIndex] = activeIds2[--activeCount2];
               removeItem(slot);
               --boxIndex;
            } else {
               boxDx[slot] = dirDown;
            }
         } else {
            spriteX = itemX[slot];
            spriteY = itemY[slot];
            dirDown = boxDx[slot];
            dirLeft = boxDy[slot];
            mapIndex = boxStates[slot];
            // Bit 64 records that the sprite turned on the previous tick, as written back below.
            // The rest is a per-kind countdown.
            if ((mapIndex & 64) != 0) {
               mapIndex = (byte)(mapIndex - 64);
               dragging = true;
            } else {
               dragging = false;
            }

            // From here level and boardHeight hold the sprite's pixel position. Positions and
            // speeds are in 1/16-pixel sub-units.
            level = spriteX >> tileShift;
            this.boardHeight = spriteY >> tileShift;
            airborne = false;
            blocked = false;
            fullScreen = false;
            if (kindCode != 20 && kindCode != 25) {
               debugDraw = false;
               destCol = boxFrames[slot];
               inRange = false;
               debugMode = true;
               switch (kindCode) {
                  case 21:
                  case 26:
                     canStand = true;
                     canWalk = true;
                     canJump = true;
                     airborne = true;
                     // A countdown in progress keeps the shooter frozen in the fire branch below.
                     if (mapIndex > 0) {
                        blocked = true;
                     }

                     // fireDelay is one field shared by every shooter. Each shooter on screen
                     // counts it down, so several on screen shorten the wait.
                     if (level >= cameraX && level < cameraX + viewWidth && this.boardHeight >= cameraY && this.boardHeight < cameraY + viewHeight) {
                        inRange = true;
                        if (fireDelay > 0) {
                           --fireDelay;
                        }
                     }
                     break;
                  case 22:
                     canStand = false;
                     canWalk = false;
                     canJump = false;
                     break;
                  case 23:
                     canStand = true;
                     if (motionPhase == 1) {
                        canWalk = true;
                        canJump = true;
                        debugDraw = true;
                     } else {
                        canWalk = false;
                        canJump = false;
                     }
                     break;
                  case 27:
                     canStand = true;
                     canJump = true;
                     canWalk = false;
                     // Kind 27 standing on tile 4 switches to the blocked branch, which moves it
                     // upward.
                     if (tileAt(level / tileWidth, (this.boardHeight + tileHeight - 1) / tileHeight) == 4) {
                        blocked = true;
                     }
                     break;
                  default:
                     canStand = false;
                     canWalk = false;
                     canJump = false;
                     // Frames 32–39 are the attack sequence. It uses the full-height hitbox.
                     if (destCol >= 32 && destCol <= 35 || destCol >= 36 && destCol <= 39) {
                        airborne = true;
                     }
               }

               if (!blocked) {
                  boardWidth = level;
                  // debugMode is assigned only when the first test fails; for kind 27 in phase 1
                  // it keeps the true set above. From here on it means "on the ground", which
                  // gates the walking frames below.
                  if (kindCode == 27 && motionPhase == 1 || (debugMode = isGroundAt(level, this.boardHeight))) {
                     // Firing sets a 24-tick countdown: fire frames at 24 and 16, launch at 8. The
                     // next shot waits 200 plus randomInt(120) ticks.
                     if ((kindCode == 21 || kindCode == 26) && inRange && fireDelay == 0 && lastTileB == -1) {
                        mapIndex = 24;
                        fireDelay = 200 + randomInt(120);
                     } else {
                        if (debugDraw) {
                           if ((difficulty3 & 32) != 0) {
                              if (level < playerX) {
                                 difficulty3 = (byte)(difficulty3 - 32);
                                 fullScreen = true;
                              }
                           } else if (level > playerX + cellWidth - 1) {
                              difficulty3 = (byte)(difficulty3 + 32);
                              fullScreen = true;
                           }
                        }

                        if ((difficulty3 & 32) != 0) {
                           // Walkers also turn once they are more than viewMargin beyond the
                           // camera edge, less one tile, so they stay near the view.
                           if (level <= cameraX - viewMargin + tileWidth) {
                              difficulty3 = (byte)(difficulty3 - 32);
                              fullScreen = true;
                           }
                        } else if (level >= cameraX + viewWidth + viewMargin - tileWidth) {
                           difficulty3 = (byte)(difficulty3 + 32);
                           fullScreen = true;
                        }

                        // Sprites are two cells wide. Adding hitOffsetX rounds to the nearest
                        // cell, so pixel x 70 gives cell 4.
                        cellOffsetY = (level + hitOffsetX) / cellWidth;
                        cellY2 = this.boardHeight / cellHeight;
                        // Column offsets for the cell ahead (marginTop), the leading body column
                        // (bombs), the far side of a gap (health) and the headroom check (ammo).
                        // These scratch fields and rowMask are reused with other meanings further
                        // down.
                        if ((difficulty3 & 32) != 0) {
                           marginTop = -1;
                           bombs = 0;
                           health = -3;
                           ammo = 1;
                           facingLeft = true;
                           destRow = (byte)(difficulty3 - 32);
                        } else {
                           marginTop = 2;
                           bombs = 1;
                           health = 4;
                           ammo = 0;
                           facingLeft = false;
                           destRow = (byte)(difficulty3 + 32);
                        }

                        // Only the column ahead is bounds-checked; the map has mapCols<<1
                        // half-tile columns.
                        if (cellOffsetY + marginTop >= 0 && cellOffsetY + marginTop < mapCols << 1) {
                           // Each occupancy entry is one half-tile column, with one bit per
                           // half-tile row. The mask covers the sprite's two rows. (bits & mask) <
                           // limit holds exactly when bit cellY2+1 is clear. Example: cellY2 5
                           // gives mask 0x60 and limit 0x40.
                           rowMask = 3L << cellY2;
                           rowLimit = 2L << cellY2;
                           // The lower row ahead is free. Next test whether floor continues under
                           // the leading column.
                           if ((occupancy[cellOffsetY + marginTop] & rowMask) < rowLimit && (occupancy[cellOffsetY + bombs] & rowMask) < rowLimit) {
                              if ((kindCode != 27 || motionPhase == 0) && (occupancy[cellOffsetY + bombs] & 3L << cellY2 + 1) == 0L) {
                                 // There is no floor ahead, but a clear landing two columns
                                 // beyond. Leap with speed ±24 horizontally and -96 upward.
                                 if (canWalk && cellOffsetY + health >= 0 && cellOffsetY + health < mapCols << 1 && (occupancy[cellOffsetY + health] & 3L << cellY2) == 0L && (occupancy[cellOffsetY + health] & 3L << cellY2 + 1) != 0L) {
                                    dirDown = (byte)(facingLeft ? -24 : 24);
                                    dirLeft = -96;
                                 } else if ((occupancy[cellOffsetY + bombs] & 3L << cellY2 + 3) == 0L) {
                                    if (kindCode != 27 || tileAt(cellOffsetY + bombs >> 1, cellY2 + 2 >> 1) != 5) {
                                       // Near the blocking cell, horizontal speed is zeroed before
                                       // turning. The reach differs by side because the sprite's
                                       // origin is its left edge.
                                       if (Math.abs(level - (cellOffsetY + marginTop) * cellWidth) < (facingLeft ? cellWidth : tileWidth)) {
                                          dirDown = 0;
                                       }

                                       difficulty3 = destRow;
                                       fullScreen = true;
                                    }
                                 } else if (!canStand || kindCode != 27 && tileAt(cellOffsetY + bombs >> 1, cellY2 + 2 >> 1) == 5) {
                                    if (Math.abs(level - (cellOffsetY + marginTop) * cellWidth) < (facingLeft ? cellWidth : tileWidth)) {
                                       dirDown = 0;
                                    }

                                    difficulty3 = destRow;
                                    fullScreen = true;
                                 }
                              }
                           } else {
                              // The lower row ahead is blocked. Climb if the two rows above are
                              // clear in both columns and one row is clear at the rear; otherwise
                              // turn.
                              rowMask = 3L << cellY2 - 2;
                              rowLimit = 2L << cellY2 - 2;
                              if (canJump && (occupancy[cellOffsetY + marginTop] & rowMask) == 0L && (occupancy[cellOffsetY + bombs] & rowMask) == 0L && (occupancy[cellOffsetY + ammo] & rowLimit) == 0L) {
                                 dirLeft = -96;
                                 if (kindCode == 27) {
                                    motionPhase = 0;
                                    mapIndex = 0;
                                 }
                              } else {
                                 difficulty3 = destRow;
                                 fullScreen = true;
                              }
                           }
                        } else {
                           difficulty3 = destRow;
                           fullScreen = true;
                        }
                     }
                  } else if (dirLeft < 64) {
                     // Gravity adds 8 per tick up to 64. A -96 jump rises for 12 ticks.
                     dirLeft = (byte)(dirLeft + 8);
                  }

                  // Rising or grounded sprites speed up by 4 toward 24. Falling ones ease back to
                  // 16.
                  if (dirLeft <= 0) {
                     if ((difficulty3 & 32) != 0) {
                        if (dirDown > -24) {
                           dirDown = (byte)(dirDown - 4);
                        }
                     } else if (dirDown < 24) {
                        dirDown = (byte)(dirDown + 4);
                     }
                  } else if ((difficulty3 & 32) != 0) {
                     if (dirDown < -16) {
                        dirDown = (byte)(dirDown + 4);
                     }
                  } else if (dirDown > 16) {
                     dirDown = (byte)(dirDown - 4);
                  }

                  if (fullScreen) {
                     // A turn on two ticks in a row, or a turn at low speed, stops the sprite.
                     if (dragging || Math.abs(dirDown) <= 4) {
                        dirDown = 0;
                     } else {
                        if ((difficulty3 & 32) != 0) {
                           marginTop = level;
                           bombs = marginTop + (tileWidth << 1);
                           health = 3;
                           rowMask = -16L;
                        } else {
                           marginTop = level - (tileWidth << 1);
                           bombs = level + tileWidth;
                           health = 2;
                           rowMask = 16L;
                        }

                        // A block of kind 3 (facing left) or 2 (facing right) on the same row
                        // within two tiles sets the speed to ±16. rowMask carries that value.
                        for(int idx = 0; idx < this.activeCount; ++idx) {
                           byte id = this.activeIds[idx];
                           if (this.blockKinds[id] == health && this.blockY[id] == this.boardHeight) {
                              int blockPos = this.blockX[id];
                              if (blockPos >= marginTop && blockPos <= bombs) {
                                 dirDown = (byte)((int)rowMask);
                                 break;
                              }
                           }
                        }
                     }

                     // Frames 46–49 shift to 50–53 in phase 1. The bound keeps a second shift from
                     // happening.
                     if (kindCode == 23 && motionPhase == 0 && mapIndex == 0 && this.dirtyFlag) {
                        mapIndex = 1;
                        motionPhase = 1;
                        if (destCol <= 49) {
                           destCol = (byte)(destCol + 4);
                           boxFrames[slot] = destCol;
                        }
                     }
                  }

                  spriteX += dirDown;
                  spriteY += dirLeft;
                  // Kind 27 landing on tile 5 enters phase 1. mapIndex then counts 6 pixel moves
                  // before walking frames resume.
                  if (kindCode == 27 && motionPhase == 0 && tileAt((spriteX >> tileShift) / tileWidth, ((spriteY >> tileShift) + hitOffsetY) / tileHeight) == 5) {
                     motionPhase = 1;
                     // This snaps to the top of the tile under the feet, back in sub-units. Minus
                     // binds tighter than the shift. Example: pixel y 70 gives (70+8)/32 = 2, then
                     // 2*32-8 = 56, and 56<<4 = 896.
                     spriteY = ((spriteY >> tileShift) + hitOffsetY) / tileHeight * tileHeight - hitOffsetY << tileShift;
                     dirLeft = 0;
                     boxFrames[slot] = (byte)(dirDown > 0 ? 91 : 88);
                     mapIndex = 6;
                  } else if (tryMove(spriteX, spriteY, dirDown, dirLeft)) {
                     spriteX = resolvedX;
                     spriteY = resolvedY;
                     dirDown = (byte)resolvedDx;
                     dirLeft = (byte)resolvedDy;
                  }

                  level = spriteX >> tileShift;
                  this.boardHeight = spriteY >> tileShift;
                  // Animation steps only when the pixel column changes. The counter wraps at 6, so
                  // walkers advance one frame per 6 moves.
                  if (level != boardWidth) {
                     ++controlScheme;
                     if (controlScheme > 5) {
                        controlScheme = 0;
                     }

                     if (kindCode == 27 && mapIndex != 0) {
                        --mapIndex;
                     } else {
                        switch (kindCode) {
                           case 21:
                           case 26:
                           case 27:
                              if (kindCode == 21) {
                                 animGroup = 0;
                              } else if (kindCode == 26) {
                                 animGroup = 1;
                              } else {
                                 animGroup = 2;
                              }

                              // tileIndexTable rows hold frame ranges. 0–1 and 2–3 are walking
                              // left and right and wrap around. 4–7 cover falling and 8–11 rising;
                              // these clamp at the last frame. 12–15 are fire frames.
                              if (dirLeft == 0 && debugMode) {
                                 if (kindCode == 27 && motionPhase != 0) {
                                    if (dirDown > 0) {
                                       if (destCol < 83 || destCol > 85) {
                                          destCol = 83;
                                          break;
                                       }

                                       // Kind 27 in phase 1 uses fixed frames: 83–85 moving right,
                                       // 80–82 otherwise.
                                       if (controlScheme == 0) {
                                          ++destCol;
                                          if (destCol > 85) {
                                             destCol = 83;
                                          }
                                       }
                                       break;
                                    }

                                    if (destCol >= 80 && destCol <= 82) {
                                       if (controlScheme == 0) {
                                          ++destCol;
                                          if (destCol > 82) {
                                             destCol = 80;
                                          }
                                       }
                                    } else {
                                       destCol = 80;
                                    }
                                    break;
                                 }

                                 if (dirDown > 0) {
                                    if (destCol < this.tileIndexTable[this.animGroup][2] || destCol > this.tileIndexTable[this.animGroup][3]) {
                                       destCol = this.tileIndexTable[this.animGroup][2];
                                       break;
                                    }

                                    if (controlScheme == 0) {
                                       ++destCol;
                                       if (destCol > this.tileIndexTable[this.animGroup][3]) {
                                          destCol = this.tileIndexTable[this.animGroup][2];
                                       }
                                    }
                                    break;
                                 }

                                 if (destCol >= this.tileIndexTable[this.animGroup][0] && destCol <= this.tileIndexTable[this.animGroup][1]) {
                                    if (controlScheme == 0) {
                                       ++destCol;
                                       if (destCol > this.tileIndexTable[this.animGroup][1]) {
                                          destCol = this.tileIndexTable[this.animGroup][0];
                                       }
                                    }
                                    break;
                                 }

                                 destCol = this.tileIndexTable[this.animGroup][0];
                                 break;
                              }

                              if (dirLeft < 0) {
                                 if (dirDown > 0) {
                                    if (destCol >= this.tileIndexTable[this.animGroup][10] && destCol <= this.tileIndexTable[this.animGroup][11]) {
                                       if (controlScheme == 0) {
                                          ++destCol;
                                          if (destCol > this.tileIndexTable[this.animGroup][11]) {
                                             destCol = this.tileIndexTable[this.animGroup][11];
                                          }
                                       }
                                    } else {
                                       destCol = this.tileIndexTable[this.animGroup][10];
                                    }
                                 } else if (destCol >= this.tileIndexTable[this.animGroup][8] && destCol <= this.tileIndexTable[this.animGroup][9]) {
                                    if (controlScheme == 0) {
                                       ++destCol;
                                       if (destCol > this.tileIndexTable[this.animGroup][9]) {
                                          destCol = this.tileIndexTable[this.animGroup][9];
                                       }
                                    }
                                 } else {
                                    destCol = this.tileIndexTable[this.animGroup][8];
                                 }
                              } else if (dirDown > 0) {
                                 if (destCol >= this.tileIndexTable[this.animGroup][6] && destCol <= this.tileIndexTable[this.animGroup][7]) {
                                    if (controlScheme == 0) {
                                       ++destCol;
                                       if (destCol > this.tileIndexTable[this.animGroup][7]) {
                                          destCol = this.tileIndexTable[this.animGroup][7];
                                       }
                                    }
                                 } else {
                                    destCol = this.tileIndexTable[this.animGroup][6];
                                 }
                              } else if (destCol >= this.tileIndexTable[this.animGroup][4] && destCol <= this.tileIndexTable[this.animGroup][5]) {
                                 if (controlScheme == 0) {
                                    ++destCol;
                                    if (destCol > this.tileIndexTable[this.animGroup][5]) {
                                       destCol = this.tileIndexTable[this.animGroup][5];
                                    }
                                 }
                              } else {
                                 destCol = this.tileIndexTable[this.animGroup][4];
                              }
                              break;
                           case 22:
                              if (dirDown > 0) {
                                 if (destCol < 43 || destCol > 45) {
                                    controlScheme = 0;
                                 }
                              } else if (destCol < 40 || destCol > 42) {
                                 controlScheme = 0;
                              }

                              if (controlScheme == 0) {
                                 // stepPatrol leaves its updated flags in direction, which must be
                                 // copied back. Leaving the current range forces an immediate
                                 // step.
                                 destCol = this.stepPatrol(destCol, (byte)40, (byte)42, (byte)3, difficulty3, dirDown > 0);
                                 difficulty3 = this.direction;
                              }
                              break;
                           case 23:
                              // Kind 23 is normalised to frames 46–49 before stepping, then
                              // shifted back for phase 1. Its frame order runs opposite to its
                              // motion.
                              if (controlScheme == 0) {
                                 if (destCol > 49) {
                                    destCol = (byte)(destCol - 4);
                                 }

                                 if (dirDown <= 0) {
                                    ++destCol;
                                    if (destCol > 49) {
                                       destCol = 46;
                                    }
                                 } else {
                                    --destCol;
                                    if (destCol < 46) {
                                       destCol = 49;
                                    }
                                 }

                                 if (motionPhase == 1) {
                                    destCol = (byte)(destCol + 4);
                                 }
                              }
                              break;
                           default:
                              // With bit 64 set, the attack frames run forward. Past 39 or 35 they
                              // step back two and run backward. Below 36 or 32 they return to
                              // patrol at 29 or 26. A player within 48 px on both axes starts the
                              // sequence.
                              if (destCol >= 32 && destCol <= 35 || destCol >= 36 && destCol <= 39) {
                                 if (controlScheme == 0) {
                                    if (dirDown > 0) {
                                       if ((difficulty3 & 64) != 0) {
                                          ++destCol;
                                          if (destCol > 39) {
                                             destCol = (byte)(destCol - 2);
                                             difficulty3 = (byte)(difficulty3 - 64);
                                          }
                                       } else {
                                          --destCol;
                                          if (destCol < 36) {
                                             destCol = 29;
                                             difficulty3 = (byte)(difficulty3 + 64);
                                          }
                                       }
                                    } else if ((difficulty3 & 64) != 0) {
                                       ++destCol;
                                       if (destCol > 35) {
                                          destCol = (byte)(destCol - 2);
                                          difficulty3 = (byte)(difficulty3 - 64);
                                       }
                                    } else {
                                       --destCol;
                                       if (destCol < 32) {
                                          destCol = 26;
                                          difficulty3 = (byte)(difficulty3 + 64);
                                       }
                                    }
                                 }
                              } else if (playerX > level - tileWidth - cellWidth && playerX < level + tileWidth + cellWidth && playerY > this.boardHeight - tileHeight - cellHeight && playerY < this.boardHeight + tileHeight + cellHeight) {
                                 if (dirDown > 0) {
                                    destCol = 36;
                                 } else {
                                    destCol = 32;
                                 }

                                 if ((difficulty3 & 64) == 0) {
                                    difficulty3 = (byte)(difficulty3 + 64);
                                 }

                                 controlScheme = 0;
                              } else {
                                 if (dirDown > 0) {
                                    if (destCol < 29 || destCol > 31) {
                                       controlScheme = 0;
                                    }
                                 } else if (destCol < 26 || destCol > 28) {
                                    controlScheme = 0;
                                 }

                                 if (controlScheme == 0) {
                                    destCol = this.stepPatrol(destCol, (byte)26, (byte)28, (byte)3, difficulty3, dirDown > 0);
                                    difficulty3 = this.direction;
                                 }
                              }
                        }

                        boxFrames[slot] = destCol;
                     }
                  }

                  // Falling below bottomLimit removes the sprite. A slot of -1 skips the
                  // write-back.
                  if (this.boardHeight > bottomLimit) {
                     activeIds2[boxIndex] = activeIds2[--activeCount2];
                     removeItem(slot);
                     slot = -1;
                     --boxIndex;
                  }
               } else if (kindCode == 21 || kindCode == 26) {
                  animGroup = kindCode == 21 ? 0 : 1;
                  // During a shooter's countdown it stands still. At tick 8 a projectile starts at
                  // the front edge, moving ±64 horizontally and 0 vertically.
                  if (mapIndex == 24) {
                     dirDown = 0;
                     dirLeft = 0;
                     boxFrames[slot] = (difficulty3 & 32) != 0 ? this.tileIndexTable[animGroup][12] : this.tileIndexTable[animGroup][14];
                  } else if (mapIndex == 16) {
                     boxFrames[slot] = (difficulty3 & 32) != 0 ? this.tileIndexTable[animGroup][13] : this.tileIndexTable[animGroup][15];
                  } else if (mapIndex == 8) {
                     paused = false;
                     // The shift applies to the whole sum. Example: pixel x 100 facing right gives
                     // (100+16)<<4 = 1856 sub-units. lastTileB of -1 means no projectile is in
                     // flight; only one exists at a time.
                     lastTileB = level + ((difficulty3 & 32) != 0 ? 0 : cellWidth) << tileShift;
                     bonusCarry = this.boardHeight + hitOffsetY << tileShift;
                     comboCarry = (difficulty3 & 32) != 0 ? -64 : 64;
                     portalExtraY = 0;
                     boxFrames[slot] = (difficulty3 & 32) != 0 ? this.tileIndexTable[animGroup][0] : this.tileIndexTable[animGroup][2];
                  }

                  --mapIndex;
               } else if (kindCode == 27) {
                  // Blocked kind 27 rises by up to 32 per tick. When a collision zeroes its
                  // horizontal speed, it reverses and drops 4 px.
                  if (dirLeft > -32) {
                     dirLeft -= 8;
                  }

                  spriteX += dirDown;
                  spriteY += dirLeft;
                  if (tryMove(spriteX, spriteY, dirDown, dirLeft)) {
                     spriteX = resolvedX;
                     spriteY = resolvedY;
                     dirDown = (byte)resolvedDx;
                     dirLeft = (byte)resolvedDy;
                     if (dirDown == 0) {
                        if ((difficulty3 & 32) != 0) {
                           difficulty3 = (byte)(difficulty3 - 32);
                           dirDown = 24;
                        } else {
                           difficulty3 = (byte)(difficulty3 + 32);
                           dirDown = -24;
                        }

                        spriteY += 64;
                     }
                  }

                  boxFrames[slot] = (byte)((difficulty3 & 32) != 0 ? 87 : 90);
               }
            } else {
               // flying kinds (20 and 25)
               airborne = true;
               if ((difficulty3 & 32) != 0) {
                  marginTop = 0;
                  facingLeft = true;
                  destRow = (byte)(difficulty3 - 32);
               } else {
                  marginTop = 1;
                  facingLeft = false;
                  destRow = (byte)(difficulty3 + 32);
               }

               // Only an on-screen flyer fires. Kind 20 drops a projectile straight down at speed
               // 64 from below its centre. Kind 25 starts a countdown when the cell ahead is
               // walkable. The delay is reset even when no shot is taken.
               if (level >= cameraX && level < cameraX + viewWidth && this.boardHeight >= cameraY && this.boardHeight < cameraY + viewHeight) {
                  if (fireDelay > 0) {
                     --fireDelay;
                  } else if (lastTileB == -1) {
                     if (kindCode == 20) {
                        lastTileB = level + hitOffsetX << tileShift;
                        bonusCarry = this.boardHeight + cellHeight << tileShift;
                        if (isWalkable(lastTileB >> tileShift, bonusCarry >> tileShift)) {
                           paused = false;
                           comboCarry = 0;
                           portalExtraY = 64;
                        } else {
                           lastTileB = -1;
                        }
                     } else if (isWalkable(level + (dirDown > 0 ? tileWidth : -cellWidth), this.boardHeight + hitOffsetY)) {
                        mapIndex = 24;
                     }

                     fireDelay = 200 + randomInt(120);
                  }
               }

               if (kindCode == 25 && mapIndex > 0) {
                  blocked = true;
               }

               if (!blocked) {
                  fullScreen = false;
                  int idx = 0;
                  cellOffsetY = level / tileWidth;
                  cellY2 = (this.boardHeight + cellHeight) / tileHeight;

                  // A type-14 door on the sprite's lower row in the tile ahead turns a flyer
                  // around.
                  for(; !fullScreen && idx < this.doorCount; ++idx) {
                     if (this.doorTypes[idx] == 14 && cellRefs[idx] == cellY2 && cellCosts[idx] == cellOffsetY + marginTop) {
                        difficulty3 = destRow;
                        fullScreen = true;
                        break;
                     }
                  }

                  if (!fullScreen) {
                     // Flyers keep one tile inside the level and within viewMargin of the camera.
                     // Their horizontal speed steps by 4 up to ±32.
                     if ((difficulty3 & 32) != 0) {
                        if (level >= tileWidth && level > cameraX - viewMargin + tileWidth) {
                           if (dirDown > -32) {
                              dirDown -= 4;
                           }
                        } else {
                           difficulty3 = (byte)(difficulty3 - 32);
                           fullScreen = true;
                        }
                     } else if (level <= levelWidth - tileWidth && level < cameraX + viewWidth + viewMargin - tileWidth) {
                        if (dirDown < 32) {
                           dirDown += 4;
                        }
                     } else {
                        difficulty3 = (byte)(difficulty3 + 32);
                        fullScreen = true;
                     }
                  }

                  // Bit 16 swings vertical speed between ±32. Kind 20 steps every tick; kind 25
                  // steps only when the counter is 0, one tick in four.
                  if ((difficulty3 & 16) != 0) {
                     if (dirLeft <= -32) {
                        difficulty3 = (byte)(difficulty3 - 16);
                     } else if (kindCode == 20 || kindCode == 25 && controlScheme == 0) {
                        dirLeft -= 4;
                     }
                  } else if (dirLeft >= 32) {
                     difficulty3 = (byte)(difficulty3 + 16);
                  } else if (kindCode == 20 || kindCode == 25 && controlScheme == 0) {
                     dirLeft += 4;
                  }

                  // Turning on two ticks in a row freezes a flyer.
                  if (dragging && fullScreen) {
                     dirDown = 0;
                     dirLeft = 0;
                  }

                  spriteX += dirDown;
                  spriteY += dirLeft;
                  boardWidth = spriteX >> tileShift;
                  // Kind 20 uses frames 0–2 for rising, level and falling, plus 3 when moving
                  // right.
                  if (kindCode == 20) {
                     if (dirLeft < -4) {
                        destCol = 0;
                     } else if (dirLeft > 4) {
                        destCol = 2;
                     } else {
                        destCol = 1;
                     }

                     if (dirDown > 0) {
                        destCol = (byte)(destCol + 3);
                     }

                     boxFrames[slot] = destCol;
                  } else {
                     // Kind 25 patrols frames 54–56 facing left and 57–59 facing right.
                     frameDue = controlScheme == 0;
                     destCol = boxFrames[slot];
                     if (dirDown > 0) {
                        if (destCol < 57 || destCol > 59) {
                           frameDue = true;
                        }
                     } else if (destCol < 54 || destCol > 56) {
                        frameDue = true;
                     }

                     if (frameDue) {
                        destCol = this.stepPatrol(destCol, (byte)54, (byte)56, (byte)3, difficulty3, dirDown > 0);
                        difficulty3 = this.direction;
                        boxFrames[slot] = destCol;
                     }
                  }
               } else {
                  // Kind 25 fires in three stages: frames 60/62 at 24, 61/63 at 16, and launch
                  // from the cell ahead at 8.
                  if (mapIndex == 24) {
                     boxFrames[slot] = (byte)(dirDown > 0 ? 62 : 60);
                  } else if (mapIndex == 16) {
                     boxFrames[slot] = (byte)(dirDown > 0 ? 63 : 61);
                  } else if (mapIndex == 8) {
                     paused = true;
                     lastTileB = level + (dirDown > 0 ? tileWidth : -cellWidth) << tileShift;
                     bonusCarry = this.boardHeight + hitOffsetY << tileShift;
                     comboCarry = dirDown > 0 ? 64 : -64;
                     portalExtraY = 0;
                     boxFrames[slot] = (byte)(dirDown > 0 ? 57 : 54);
                  }

                  --mapIndex;
               }

               // Flyers count 0–3 every tick, unlike walkers.
               ++controlScheme;
               if (controlScheme > 3) {
                  controlScheme = 0;
               }
            }

            if (slot != -1) {
               // Store whether the sprite turned this tick in bit 64; the next tick reads it as
               // dragging.
               boxStates[slot] = (byte)(mapIndex + (fullScreen ? 64 : 0));
               boxDx[slot] = dirDown;
               boxDy[slot] = dirLeft;
               itemX[slot] = spriteX;
               itemY[slot] = spriteY;
               // The packed word holds motionPhase in bits 0–2 and the flag bits 16/32/64 (mask
               // 112). The counter sits in bits 8–10, so each part must stay in its range: phase
               // 0–7 and counter 0–7. Otherwise the parts overlap on the next unpack.
               boxFlags[slot] = (short)(motionPhase | difficulty3 | (short)controlScheme << 8);
               // The player's box is 16 px wide at +8 and 32 px tall. A grounded sprite is hit
               // only on its lower 16 px. Contact is ignored while the player blinks or
               // animationTick is positive.
               if (!blinkState && animationTick <= 0 && rectsOverlap(playerX + hitOffsetX, playerY, cellWidth, tileHeight, (spriteX >> tileShift) + hitOffsetX, (spriteY >> tileShift) + (airborne ? 0 : cellHeight), cellWidth, airborne ? tileHeight : cellHeight)) {
                  triggerAlarm();
               }

               // debugMode now takes a second meaning, "this sprite is killed this tick". A hit
               // with exitOpen at 0, or a barrier contact, sets it. A kill needs the hit test to
               // fail first, so a sprite consumed by the throw is not also killed.
               debugMode = false;
               // bonusPoints and bonusSeconds hold the thrown object's position in sub-units, with
               // -1 meaning none. Any hit consumes it.
               if (bonusPoints != -1 && rectsOverlap((spriteX >> tileShift) + (kindCode == 23 ? hitOffsetX : 0), (spriteY >> tileShift) + (airborne ? 0 : cellHeight), kindCode == 23 ? cellWidth : tileWidth, airborne ? tileHeight : cellHeight, bonusPoints >> tileShift, bonusSeconds >> tileShift, cellWidth, cellHeight)) {
                  bonusPoints = -1;
                  if (exitOpen != 0) {
                     int cellX = ((spriteX >> tileShift) + hitOffsetX) / cellWidth * cellWidth;
                     int cellY = ((spriteY >> tileShift) + hitOffsetY) / cellHeight * cellHeight;
                     if ((occupancy[cellX / cellWidth] & 3L << cellY / cellHeight) == 0L && (occupancy[cellX / cellWidth + 1] & 3L << cellY / cellHeight) == 0L) {
                        if (exitOpen == 1) {
                           if (!rectsOverlap(playerX, playerY, tileWidth, tileHeight, cellX, cellY, tileWidth, tileHeight)) {
                              // exitOpen 1 turns the sprite into a block at its snapped cell,
                              // unless the player overlaps that cell. The block covers two columns
                              // by two rows. Example: pixel 70,40 gives cell 64,48, so bits 3–4
                              // are set in columns 4 and 5.
                              this.blockTypes[this.blockCount] = kindCode;
                              this.blockKinds[this.blockCount] = 0;
                              this.blockVariants[this.blockCount] = 0;
                              this.blockX[this.blockCount] = cellX;
                              this.blockY[this.blockCount] = cellY;
                              int colA = cellX / cellWidth;
                              int rowA = cellY / cellHeight;
                              occupancy[colA] |= 3L << rowA;
                              occupancy[colA + 1] |= 3L << rowA;
                              addVisibleId((byte)this.blockCount);
                              ++this.blockCount;
                              mapDirty = true;
                              spawnSpark((byte)24, cellX - 6, cellY - 6, (byte)0, (byte)0);
                              activeIds2[boxIndex] = activeIds2[--activeCount2];
                              removeItem(slot);

                              // Sprites with a cell in the column range colA-1 to colA+1 and the
                              // row range rowA-2 to rowA die in 3 ticks.
                              for(int idx2 = 0; idx2 < activeCount2; ++idx2) {
                                 byte other = activeIds2[idx2];
                                 int otherCol = ((itemX[other] >> tileShift) + hitOffsetX) / cellWidth;
                                 if (colA >= otherCol - 1 && colA <= otherCol + 1) {
                                    int otherRow = ((itemY[other] >> tileShift) + cellHeight - 1) / cellHeight;
                                    if (rowA >= otherRow - 2 && rowA <= otherRow) {
                                       boxDx[other] = 12;
                                       boxFlags[other] = 4;
                                    }
                                 }
                              }

                              checksumShort = 0;
                              --boxIndex;
                           }
                        } else {
                           if (kindCode == 23 && motionPhase == 1) {
                              boxFlags[slot] = (short)(0 | difficulty3 | (short)controlScheme << 8);
                              if (boxFrames[slot] > 49) {
                                 boxFrames[slot] = (byte)(boxFrames[slot] - 4);
                              }
                           } else {
                              int kind = remapIndex(kindCode);
                              setPieceTile(slot, (byte)kind, spriteX >> tileShift, spriteY >> tileShift, spriteX <= pixelX);
                           }

                           spawnSpark((byte)24, (spriteX >> tileShift) - 6, (spriteY >> tileShift) - 6, (byte)0, (byte)0);
                        }
                     }
                  } else {
                     // A throw hit while exitOpen is 0 kills the sprite rather than converting it.
                     debugMode = true;
                  }
               }

               if (!debugMode && barrierX != -1) {
                  level = (spriteX >> tileShift) + (kindCode == 23 ? hitOffsetX : 0);
                  this.boardHeight = (spriteY >> tileShift) + (airborne ? 0 : cellHeight);

                  for(int side = 0; side < 4; ++side) {
                     if (this.barrierSides[side] >= 0 && rectsOverlap(level, this.boardHeight, kindCode == 23 ? cellWidth : tileWidth, airborne ? tileHeight : cellHeight, barrierX + side * cellWidth, barrierY + hitOffsetY, cellWidth, tileHeight - hitOffsetY)) {
                        debugMode = true;
                        break;
                     }
                  }
               }

               // Killed sprites enter phase 4 with a 24-unit countdown. This clears the facing and
               // counter bits.
               if (debugMode) {
                  if (kindCode == 25 && motionPhase == 0) {
                     // The byte cast keeps bits 0–7 only, so this word drops the counter in bits
                     // 8–10. Kind 25 in phase 0 is not killed. It starts the 7-tick countdown held
                     // in boxStates and shows frame 60 or 62.
                     boxFlags[slot] = (short)((byte)(1 | difficulty3 | (short)controlScheme << 8));
                     boxFrames[slot] = (byte)(dirDown > 0 ? 62 : 60);
                     boxStates[slot] = 7;
                  } else {
                     boxDx[slot] = 24;
                     boxFlags[slot] = 4;
                  }
               }
            }
         }

         ++boxIndex;
      }

   }

}
