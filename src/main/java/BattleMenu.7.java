import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Battle screen drawing: party bars, item and shop lists, screen flash and shake, particle effects.
public class BattleMenu {
   public static int textColor = 0;
   public static int colorWhite = 16777215;
   public static int breakX = 0;
   public static int selectedIndex = 0;
   public static KeyInput painter = Engine.keyInput;
   public static int scrollY = 0;
   private static int panelY2;
   private static byte[] buffer;
   private static final String[] labels = new String[]{"\u767e\u4f1a", "\u5de8\u9aa8", "\u7487\u7391", "\u66f2\u6c60", "\u4f0f\u5154",
         "\u5730\u673a", "\u5927\u90fd", "\u81bb\u4e2d", "\u813e\u5173"};
   private static final short[] digitKeys = new short[]{101, 102, 103, 104, 105, 106, 107, 108, 109};
   private static int mode = 0;
   private static boolean dirty = false;
   private static int lastY;
   private static Hero[] items = new Hero[0];
   private static Image background;
   public static int coins = 0;
   public static int lastSelected = 0;
   public static Hero target;
   private static boolean isPaused = false;
   private static int shakeStep = 0;
   private static boolean isLocked = false;
   private static boolean isActive = false;
   private static int flashTimer = 0;
   private static int flashColor = 0;
   private static int[] particleArea = null;
   private static short[][] mapTiles;
   private static int listItemHeight = 20;
   private static int particleType = 0;
   private static int progressMax = 0;
   private static int animationStep = 0;

   private static void drawBarAnimation(Graphics g, int[][] before, int[][] after, Hero[] party) {
      Image hpimg = Engine.loadImage("/u_8.png");
      int width = hpimg.getHeight() / 4;
      int size = party.length;
      int space = 25;
      int outW = 130;
      // The portrait strip holds four rows, one per portrait; three members with 20 px rows give
      // 30 + 60 + 20 = 110, so dy = 105.
      int outH = 30 + width * party.length + (size - 1) * 10;
      int maxValue = 50;
      // Shift binds after subtraction: (240 - 130) >> 1 = 55 centres the panel.
      int dx = 240 - outW >> 1;
      int dy = 320 - outH >> 1;
      int start = 1;
      int param3 = 20;
      drawButtonBackground(g, dx, dy, outW, outH, 1);
      int[][] changed = new int[size][3];
      boolean[][] changedBool = new boolean[size][3];

      for(int i = 0; i < after.length; ++i) {
         changed[i][0] = after[i][0] - before[i][0];
         if (changed[i][0] != 0) {
            changedBool[i][0] = true;
         }

         changed[i][1] = after[i][1] - before[i][1];
         if (changed[i][1] != 0) {
            changedBool[i][1] = true;
         }

         changed[i][2] = after[i][2] - before[i][2];
         if (changed[i][2] != 0) {
            changedBool[i][2] = true;
         }
      }

      int changedCnt = 0;
      int doneCnt = 0;

      for(int i = 0; i < after.length; ++i) {
         for(int j = 0; j < 3; ++j) {
            boolean changed_3 = false;
            if (changedBool[i][j]) {
               changed_3 = true;
            }

            if (changed_3) {
               ++changedCnt;
            }
         }
      }

      // bar lengths are scaled to 50 pixels
      int[][] old = new int[size][3];

      for(int i = 0; i < after.length; ++i) {
         // Bar lengths: 120 of 200 hp gives 30 px; maxHp, maxMp and maxEnergy must be nonzero.
         old[i][0] = before[i][0] * 50 / ((HeroStats) party[i]).maxHp;
         old[i][1] = before[i][1] * 50 / ((HeroStats) party[i]).maxMp;
         old[i][2] = before[i][2] * 50 / party[i].maxEnergy;
      }

      int[][] tmp = new int[after.length][3];

      for(int i = 0; i < after.length; ++i) {
         tmp[i][0] = after[i][0] * 50 / ((HeroStats) party[i]).maxHp;
         tmp[i][1] = after[i][1] * 50 / ((HeroStats) party[i]).maxMp;
         tmp[i][2] = after[i][2] * 50 / party[i].maxEnergy;
      }

      int[][] tmpadd = new int[after.length][3];

      for(int i = 0; i < after.length; ++i) {
         // Step per frame: 1/20 of the change, in bar pixels, plus one so a change under 20 still
         // moves, e.g. change 100 with maxHp 200 gives 5 * 50 / 200 + 1 = 2 px.
         tmpadd[i][0] = changed[i][0] / param3 * 50 / ((HeroStats) party[i]).maxHp + 1;
         tmpadd[i][1] = changed[i][1] / param3 * 50 / ((HeroStats) party[i]).maxHp + 1;
         tmpadd[i][2] = changed[i][2] / param3 * 50 / ((HeroStats) party[i]).maxHp + 1;
      }

      boolean isAnimOver = false;
      while(!isAnimOver) {
         for(int j = 0; j < after.length; ++j) {
            painter.drawRegion(hpimg, 0, party[j].portrait * width, hpimg.getWidth(), width, 0, dx + 15, dy + 15 + 25 * j, 0);
         }

         for(int j = 0; j < after.length; ++j) {
            g.setColor(0);
            g.drawRect(dx + 8 + hpimg.getWidth() + 7, dy + 8 + 25 * j + 5, 51, 3);
            g.drawRect(dx + 8 + hpimg.getWidth() + 7, dy + 15 + 25 * j + 5, 51, 3);
            g.drawRect(dx + 8 + hpimg.getWidth() + 7, dy + 22 + 25 * j + 5, 51, 3);
            g.setColor(16711680);
            // Each bar grows from its old length by tmpadd px per frame and is capped at the new
            // length, so a shrinking bar jumps straight to its new length.
            g.fillRect(dx + 8 + hpimg.getWidth() + 8, dy + 9 + 25 * j + 5, old[j][0] + tmpadd[j][0] * start < tmp[j][0] ? old[j][0] + tmpadd[j][0] * start : tmp[j][0], 2);
            g.setColor(49149);
            g.fillRect(dx + 8 + hpimg.getWidth() + 8, dy + 16 + 25 * j + 5, old[j][1] + tmpadd[j][1] * start < tmp[j][1] ? old[j][1] + tmpadd[j][1] * start : tmp[j][1], 2);
            g.setColor(16774656);
            g.fillRect(dx + 8 + hpimg.getWidth() + 8, dy + 23 + 25 * j + 5, old[j][2] + tmpadd[j][2] * start < tmp[j][2] ? old[j][2] + tmpadd[j][2] * start : tmp[j][2], 2);
         }

         painter.flush();
         Engine.sleep(60L);
         // Ends after 19 frames of 60 ms each; changedCnt and doneCnt are only compared here.
         if (++start >= param3 || changedCnt == doneCnt) {
            isAnimOver = true;
         }
      }

      waitForKey(false);
   }

   public static void showMainMenu(Graphics g, boolean showBars) {
      int itemWidth = 45;
      int itemHeigth = 22;
      int itemX = (240 - itemWidth * 3) / 4;
      int panelY = 260;
      int itemY = 260;
      int REM = 2;
      int[] colorBgItem = new int[]{3355443, 10066329};
      Image bgImgItem = Engine.loadImage("/u_b13.png");
      Image barImg = Engine.loadImage("/u_8.png");
      Image barbg = Engine.loadImage("/u_b5.png");
      int width = barImg.getHeight() / 4;

      for(int i = 0; i < items.length; ++i) {
         // itemX = (240 - 135) / 4 = 26, so slots sit at 26, 97 and 168 with equal 26 px gaps.
         int x = itemX + (itemX + itemWidth) * i;
         if (showBars) {
            painter.drawRegion(bgImgItem, items[i].portrait * 45, 0, itemWidth, itemHeigth, 0, x, itemY, 0);
            painter.drawRegion(barbg, 0, 8, 2, 4, 0, x + 1, itemY + 29 + 2, 0);
            painter.drawRegion(barbg, 36, 8, 2, 4, 0, x + 1 + itemWidth - 4, itemY + 29 + 2, 0);

            // 39 middle segments join the two end caps into one bar frame.
            for(int j = 0; j < itemWidth - 6; ++j) {
               painter.drawRegion(barbg, 36, 8, 2, 4, 0, x + 1 + j + 2, itemY + 29 + 2, 0);
            }

            // Fill width is out of 41 px, e.g. 50 of 100 hp fills 20 px; maxHp must be nonzero.
            int filledHp = ((HeroStats) items[i]).hp * (itemWidth - 4) / ((HeroStats) items[i]).maxHp;

            for(int j = 0; j < filledHp; ++j) {
               painter.drawRegion(barbg, 1, 1, 1, 2, 0, x + 1 + j + 1, itemY + 30 + 2, 0);
            }

            drawNumber(g, 2, 0, toGlyphIndices(((HeroStats) items[i]).hp + "/" + ((HeroStats) items[i]).maxHp), x + 22, itemY + 22 + 1, 2);
            painter.drawRegion(barbg, 0, 8, 2, 4, 0, x + 1, itemY + 40 + 4, 0);
            painter.drawRegion(barbg, 36, 8, 2, 4, 0, x + 1 + itemWidth - 4, itemY + 40 + 4, 0);

            for(int j = 0; j < itemWidth - 6; ++j) {
               painter.drawRegion(barbg, 36, 8, 2, 4, 0, x + 1 + j + 2, itemY + 40 + 4, 0);
            }

            int filledMp = items[i].mp * (itemWidth - 4) / ((HeroStats) items[i]).maxMp;

            for(int j = 0; j < filledMp; ++j) {
               painter.drawRegion(barbg, 1, 5, 1, 2, 0, x + 1 + j + 1, itemY + 40 + 2 + 3, 0);
            }

            drawNumber(g, 2, 0, toGlyphIndices(items[i].mp + "/" + ((HeroStats) items[i]).maxMp), x + 22, itemY + 33 + 3, 2);
         }
      }

   }

   public static Item selectItem(Item[] list, Hero user, int kind) {
      Item target = null;
      Graphics g = Engine.screenGraphics;
      int outw = 195;
      int outh = 18;
      int outx = 255;
      int[][] bgColor = new int[][]{{12237498, 3421236, 6842461}, {12237498, 16711680, 6842461}, {12237498, 3421236, 6842461}};
      int selected = 0;
      int beginIndex = 0;
      boolean needExit = false;
      int timer = 0;

      while(!needExit) {
         ++timer;
         KeyInput.poll();
         if (list.length > 0) {
            showStatusMessage(list[selected].description);
         }

         // keep the selection inside the visible page of two rows
         if (selected < beginIndex) {
            // Moves the page by whole rows of two so the four visible items keep their column.
            for(; selected < beginIndex; beginIndex -= 2) {
               ;
            }
         } else if (selected >= beginIndex + 4) {
            for(; selected >= beginIndex + 4; beginIndex += 2) {
               ;
            }
         }

         // page is only used for its length, the visible count of up to four items.
         int endIndex = beginIndex + 4 > list.length ? list.length : beginIndex + 4;
         String[] page = new String[endIndex - beginIndex];
         if (KeyInput.isPressed(64)) {
            if (selected > 0) {
               --selected;
            }
         } else if (KeyInput.isPressed(4)) {
            if (selected < list.length - 1) {
               ++selected;
            }
         } else if (KeyInput.isPressed(1)) {
            if (selected > 0) {
               selected -= 2;
            }
         } else if (KeyInput.isPressed(16)) {
            if (selected < list.length - 1) {
               selected += 2;
            }
         } else if (KeyInput.isConfirm()) {
            if (list.length == 0) {
               continue;
            }

            target = list[selected];
            if (!user.canUse(kind, target)) {
               showMessage(g, user.message, -1, 3);
            } else {
               needExit = true;
            }
         } else if (KeyInput.isCancel()) {
            target = null;
            needExit = true;
         }

         KeyInput.clear();
         int textOffsetX = 0;
         int iconOffsetY = 0;
         int textOffsetY = 0;
         int leftOffsetX = 0;
         int leftOffsetY = 0;
         int rightOffsetX = 0;
         int rightOffsetY = 0;
         drawPanels(Engine.screenGraphics);
         drawBackground(g, false);
         // Row steps of 2 may overshoot either end; the clamp brings the index back before drawing
         // and before the next paging pass.
         selected = GameUtil.clamp(selected, 0, list.length - 1);

         for(int i = 0; i < page.length; ++i) {
            int color;
            if (i + beginIndex != selected) {
               color = 10066329;
            } else {
               color = 16776960;
            }

            g.setColor(color);
            if (beginIndex + i < list.length) {
               // Two columns 110 px apart and rows 30 px apart; i % 2 picks the column, i / 2 the
               // row.
               int iconX = 20 + 110 * (i % 2);
               int iconY = 260 - iconOffsetY + 30 * (i / 2);
               int ixPos = 73 + textOffsetX + 110 * (i % 2);
               int iyPos = 268 - textOffsetY + 30 * (i / 2);
               drawIcon(getIconIndex(kind, list[i + beginIndex]), iconX, iconY);
               painter.drawString(g, list[beginIndex + i].name, ixPos, iyPos - scrollY, 3);
            }
         }

         drawTargetHp((HeroStats) user);
         if (list.length > 0) {
            Image goldImg = Engine.loadImage("/u_b9.png");
            int goldImgWidth = 13;
            g.setColor(255, 255, 255);
            if (kind == 2) {
               // Cost is a percentage of the user's maximum plus a flat bonus, e.g. 10 percent of
               // 300 mp plus 5 gives 35; only the magnitude is shown.
               int outLeftMax = list[selected].mpPercent * ((HeroStats) user).maxMp / 100 + list[selected].mpBonus;
               int outRightMax = list[selected].energyPercent * user.maxEnergy / 100 + list[selected].energyBonus;
               painter.drawRegion(goldImg, 26, 0, 13, goldImg.getHeight(), 0, 206 + rightOffsetX, 235 + rightOffsetY, 0);
               drawNumber(g, 4, 0, toGlyphIndices(String.valueOf(Math.abs(outLeftMax))), 182 + leftOffsetX, 236 + leftOffsetY, 0);
               painter.drawRegion(goldImg, 13, 0, 13, goldImg.getHeight(), 0, 168 + leftOffsetX, 235 + leftOffsetY, 0);
               drawNumber(g, 4, 0, toGlyphIndices(String.valueOf(Math.abs(outRightMax))), 219 + rightOffsetX, 236 + rightOffsetY, 0);
            } else if (kind == 1) {
               painter.drawRegion(goldImg, 52, 0, 13, goldImg.getHeight(), 0, 206, 235 + leftOffsetY, 0);
               drawNumber(g, 4, 0, toGlyphIndices(String.valueOf(list[selected].power)), 221, 237 + rightOffsetY, 0);
            }
         }

         int part = 0;
         // Bit 2 marks earlier rows above the page.
         if (beginIndex > 0) {
            part |= 2;
         }

         // Bit 4 is set when items remain past the four shown, i.e. beginIndex + 4 < list.length.
         if (beginIndex + 3 < list.length - 1) {
            part |= 4;
         }

         // The timer runs 0 to 5, giving the icons a bob offset of 0, 1, 2, 3, 2, 1.
         timer %= 6;
         if (timer < 3) {
            drawCheckIcons(g, 116, 260 - timer, 0, 50 + timer * 2, part, true);
         } else {
            drawCheckIcons(g, 116, 260 - (6 - timer), 0, 50 + (6 - timer) * 2, part, true);
         }

         painter.flush();
         Engine.waitFrame();
      }

      return target;
   }

   public static void showDiscountList(Hero hero, Item[] goods) {
      if (Engine.discountCards > 1) {
         showStatusMessage("当前折扣7折");
      } else {
         showStatusMessage("未购买打折卡");
      }

      int outv = 35;
      int inH = 180;
      int outx = 30;
      int outH = 265;
      int inh = 24;
      int spacex = 8;
      int space = 30;
      int scroll = 7;
      int scrollheight = 2;
      int itemH = 8;
      Graphics g = Engine.screenGraphics;
      int timer = 0;
      int scrollTimer = 0;
      String[] items = new String[goods.length];
      String[] prices = new String[goods.length];
      String[][] strings = new String[goods.length][];

      for(int i = 0; i < goods.length; ++i) {
         items[i] = goods[i].name;
         prices[i] = goods[i].price + "两";
         strings[i] = GameUtil.splitText(goods[i].description, '|', 152);
      }

      int selected = 0;
      int page = 0;
      boolean needExit = false;

      while(!needExit) {
         KeyInput.poll();
         if (KeyInput.isConfirm()) {
            showTradeDialog(g, 5, goods[selected]);
         } else if (KeyInput.isCancel()) {
            needExit = true;
         } else if (KeyInput.isHeld(1)) {
            if (selected > 0) {
               scrollTimer = 0;
               --selected;
               if (selected < page) {
                  --page;
               }
            }
         } else if (KeyInput.isHeld(16) && selected < items.length - 1) {
            scrollTimer = 0;
            ++selected;
            // Eight rows fit, so the page moves down once the selection would fall below the
            // eighth row.
            if (selected - page > 7 && page < items.length - 1) {
               ++page;
            }
         }

         KeyInput.clear();
         drawBackground(g, true);
         drawButtonBackground(g, 30, 35, 180, 265, 2);
         ++timer;
         g.setColor(16777215);
         drawCyclingLabels(g, scrollTimer++, strings[selected], 37, 270, 166, 23);
         timer %= 6;
         if (timer < 3) {
            drawCheckIcons(g, 30, 35 + timer, 180, -timer * 2 + 192 + 30 - 2, 6, true);
         } else {
            drawCheckIcons(g, 30, 35 + (6 - timer), 180, -(6 - timer) * 2 + 192 + 30 - 2, 6, true);
         }

         // Always eight frames are drawn; rows past the list end get a frame but no text.
         for(int j = 0; j < 8; ++j) {
            if (selected != page + j) {
               g.setColor(5592405);
            } else {
               g.setColor(16777045);
            }

            g.drawRect(37, 50 + j * 24, 165, 21);
            if (page + j < items.length) {
               painter.drawString(g, items[page + j], 44, 50 + j * 24 + 11, 6);
               painter.drawString(g, prices[page + j], 196, 50 + j * 24 + 11, 10);
            }
         }

         painter.flush();
         Engine.waitFrame();
      }

   }

   public static void renderFrames(int count) {
      for(int i = 0; i < count; ++i) {
         drawBackground(Engine.screenGraphics, true);
         painter.flush();
         Engine.waitFrame();
      }

   }

   public static void drawBackground(Graphics g, boolean drawMoney) {
      int[] BATTLE_MENU_SHAKE_ARRAY = new int[]{15, 0, -9, 0, 6, 0, -3};
      int SHAKE_EDGE = 2;
      // while flashing, every other frame is filled with the flash color
      if (flashTimer-- > 0 && flashTimer % 2 == 0) {
         g.setColor(flashColor);
         g.fillRect(0, 0, 240, 320);
      } else {
         int index = 0;
         int iy = 0;
         // After setShakeMode the index is read after the increment, so seven frames use offsets
         // 0, -9, 0, 6, 0, -3, 15, then none.
         if (shakeStep++ < BATTLE_MENU_SHAKE_ARRAY.length) {
            // The offset moves the tiled background horizontally; iy gets the same value but is
            // not used for drawing.
            if (isActive) {
               index += BATTLE_MENU_SHAKE_ARRAY[shakeStep % BATTLE_MENU_SHAKE_ARRAY.length];
            }

            if (isLocked) {
               iy += BATTLE_MENU_SHAKE_ARRAY[shakeStep % BATTLE_MENU_SHAKE_ARRAY.length];
            }
         }

         int iBackWidth = background.getWidth();
         // Tiles 240 / width copies; the image width must be nonzero.
         for(int i = 0; i < 240 / iBackWidth; ++i) {
            g.drawImage(background, index + i * iBackWidth, 0, 0);
         }
      }

      // Draw order keeps the battlefield over the background and the status message on top of all.
      BattleField.instance.draw();
      drawPanels(Engine.screenGraphics);
      showMainMenu(Engine.screenGraphics, drawMoney);
      if (target != null) {
         drawTargetHp((HeroStats) target);
      }

      drawStatusMessage(g);
   }

   public static void drawPanels(Graphics g) {
      int x = 0;
      int y = 0;
      Image imgTopBg = Engine.loadImage("/u_b10.png");
      g.drawImage(imgTopBg, 0, 0, 0);
      // One 120x18 image drawn four times with different transforms covers the 240x36 top strip.
      painter.drawRegion(imgTopBg, 0, 0, 120, 18, KeyInput.getTransform(true, false), 120, 0, 0);
      painter.drawRegion(imgTopBg, 0, 0, 120, 18, KeyInput.getTransform(false, true), 0, 18, 0);
      painter.drawRegion(imgTopBg, 0, 0, 120, 18, KeyInput.getTransform(true, true), 120, 18, 0);
      Image imgBottomBg = Engine.loadImage("/u_b1.png");
      int w = 120;
      int h = 36;
      // The same is done with the 120x36 bottom image to fill the 240x72 strip at y = 248.
      painter.drawRegion(imgBottomBg, 0, 0, w, h, KeyInput.getTransform(false, false), 0, 320 - h * 2, 0);
      painter.drawRegion(imgBottomBg, 0, 0, w, h, KeyInput.getTransform(true, false), w, 320 - h * 2, 0);
      painter.drawRegion(imgBottomBg, 0, 0, w, h, KeyInput.getTransform(false, true), 0, 320 - h, 0);
      painter.drawRegion(imgBottomBg, 0, 0, w, h, KeyInput.getTransform(true, true), w, 320 - h, 0);
   }

   public static void setPaused(boolean pause) {
      isPaused = pause;
   }

   public static void setShakeMode(boolean active, boolean locked) {
      GameUtil.vibrate(500);
      // Restarting at zero replays the full shake sequence in drawBackground.
      shakeStep = 0;
      isLocked = locked;
      isActive = active;
   }

   public static void startFlash(int count, int color) {
      flashColor = color;
      // Doubled because only every other frame is filled.
      flashTimer = count * 2;
   }

   private static void resetParticle(int i) {
      switch(particleType) {
      case 0:
      case 1:
      case 2:
         // Slots are x, y, dx, dy; types 0 to 2 start at a random x inside the area, drifting
         // sideways by -1 to 1.
         mapTiles[i][0] = (short)(particleArea[0] + GameUtil.random(particleArea[2]));
         mapTiles[i][2] = (short)GameUtil.randomRange(-1, 1);
         if (particleType == 0) {
            // Type 0 starts within one area height above the top and falls 1 to 2 px per frame;
            // types 1 and 2 start within one area height below the bottom and rise.
            mapTiles[i][1] = (short)(particleArea[1] - particleArea[3] + GameUtil.random(particleArea[3]));
            mapTiles[i][3] = (short)GameUtil.randomRange(1, 2);
         } else {
            mapTiles[i][1] = (short)(particleArea[1] + particleArea[3] + GameUtil.random(particleArea[3]));
            mapTiles[i][3] = (short)GameUtil.randomRange(-1, -2);
         }
         break;
      case 3:
         // Type 3 starts at the area centre with a random speed of 1 to 4 and a random sign on
         // each axis.
         mapTiles[i][0] = (short)(particleArea[0] + particleArea[2] / 2);
         mapTiles[i][1] = (short)(particleArea[1] + particleArea[3] / 2);
         mapTiles[i][2] = (short)(GameUtil.randomRange(1, 4) * (GameUtil.random(1) > 0 ? 1 : -1));
         mapTiles[i][3] = (short)(GameUtil.randomRange(1, 4) * (GameUtil.random(1) > 0 ? 1 : -1));
         break;
      default:
         break;
      }

   }

   public static void initParticles(int type, int style, int count, int[] area) {
      particleType = type;
      // listItemHeight holds the particle count here, and progressMax and animationStep the sheet
      // cell, e.g. style 4 gives x 10, y 10.
      listItemHeight = count;
      particleArea = area;
      // style selects a 10x10 cell of the particle sheet, three per row
      progressMax = style % 3 * 10;
      animationStep = style / 3 * 10;
      mapTiles = new short[listItemHeight][4];

      for(int i = 0; i < listItemHeight; ++i) {
         resetParticle(i);
      }

   }

   public static void clearParticles() {
      // updateParticles must not run after this until initParticles is called again, since the
      // count is kept.
      particleArea = null;
      mapTiles = (short[][])null;
   }

   public static void updateParticles(Graphics g, int tick) {
      Image img = Engine.loadImage("/u_lizi.png");

      for(int i = 0; i < listItemHeight; ++i) {
         switch(particleType) {
         case 0:
         case 1:
         case 2:
            mapTiles[i][0] += mapTiles[i][2];
            // A type 2 particle below the area's middle rises 3 px per frame, ignoring its own dy.
            if (2 == particleType && mapTiles[i][1] > particleArea[1] + particleArea[3] / 2) {
               mapTiles[i][1] -= 3;
            } else {
               mapTiles[i][1] += mapTiles[i][3];
            }

            if (mapTiles[i][0] >= particleArea[0] && mapTiles[i][0] + 10 <= particleArea[0] + particleArea[2]) {
               // Above the top edge, types 1 and 2 have risen out and respawn below, while type 0
               // is still falling in and is only hidden.
               if (mapTiles[i][1] < particleArea[1]) {
                  if (particleType != 1 && particleType != 2) {
                     continue;
                  }

                  resetParticle(i);
                  continue;
               }

               // Below the bottom edge, type 0 has fallen out and respawns above, while types 1
               // and 2 are still rising in and are only hidden.
               if (mapTiles[i][1] + 10 > particleArea[1] + particleArea[3]) {
                  if (particleType == 0) {
                     resetParticle(i);
                  }
                  continue;
               }
               // The break leaves only the switch, so the particle is drawn; every continue above
               // skips drawing it for this frame.
               break;
            }

            // Leaving the area sideways respawns every type; the 10 allows for the particle's
            // width.
            resetParticle(i);
            continue;
         case 3:
            mapTiles[i][0] += mapTiles[i][2];
            mapTiles[i][1] += mapTiles[i][3];
            // Leaving the area on any side sends the particle back to the centre.
            if (mapTiles[i][0] >= particleArea[0] && mapTiles[i][1] >= particleArea[1] && mapTiles[i][0] + 10 <= particleArea[0] + particleArea[2] && mapTiles[i][1] + 10 <= particleArea[1] + particleArea[3]) {
               break;
            }

            resetParticle(i);
            continue;
         case 4: {
            // ring of particles with gaps, every seventh pair is skipped
            int x = GameUtil.cos(tick + i * 72 / listItemHeight) / 6;
            int y = GameUtil.sin(tick + i * 72 / listItemHeight) / 6;
            // Particles with i % 7 of 0 or 1 are neither moved nor drawn, leaving 2 of every 7 as
            // gaps.
            if (i % 7 < 2) {
               continue;
            }

            mapTiles[i][0] = (short)(x + 120);
            mapTiles[i][1] = (short)(y + panelY2 + 44);
            break;
         }
         case 5: {
            // spiral around the screen centre
            int x = i * 3;
            // Radius shrinks by 3 per particle, e.g. i = 10 gives 50; past i = 26 it turns
            // negative and the point lands on the opposite side.
            mapTiles[i][0] = (short)((GameUtil.cos(tick + x) * (80 - x) >> 8) + 120);
            mapTiles[i][1] = (short)((GameUtil.sin(tick + x) * (80 - x) >> 8) + 160);
            break;
         }
         default:
            break;
         }

         // Even type 0 particles use the top half of the cell, 10x5.
         if (particleType == 0 && i % 2 == 0) {
            painter.drawRegion(img, progressMax, animationStep, 10, 5, 0, mapTiles[i][0], mapTiles[i][1], 0);
         } else {
            painter.drawRegion(img, progressMax, animationStep, 10, 10, 0, mapTiles[i][0], mapTiles[i][1], 0);
         }
      }

   }
}
