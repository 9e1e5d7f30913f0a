import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * These are static menu screens. Each show or run method keeps its own loop of poll, draw, flush
 * and next frame until its exit condition, and all of them share the static state below.
 */
public class BattleMenu {
    public static int textColor = 0;
    public static int colorWhite = 0xffffff;
    public static int breakX = 0;
    public static int selectedIndex = 0;
    public static int maxValue = 10000;
    public static PictureTool painter = Engine.pictureTool;
    public static int scrollY = 0;
    private static int panelX = 0;
    private static int panelY = 0;
    private static int panelY2;
    private static int panelHeight;
    private static byte[] buffer;
    private static Hero[] itemList = new Hero[0];
    /**
     * These three tables are parallel, one entry per acupoint, all indexed by the same hole
     * number.
     */
    private static final int[][] buttonPositions = { { 0x79, 0x63 }, { 0x68, 0x78 }, { 0x7c, 0x7c }, { 0x7f, 0x8f },
            { 0x70, 0x90 }, { 0x78, 0xa2 }, { 0x6f, 0xbf }, { 0x80, 0xd1 }, { 0x7a, 0xec } };
    private static final String[] labels = { "百会", "巨骨", "璇玑", "曲池", "伏兔", "地机", "大都", "膻中", "脾关" };
    /**
     * Each hole's required manual is the type 1 item with this id.
     */
    private static final short[] digitKeys = { 0x65, 0x66, 0x67, 0x68, 0x69, 0x6a, 0x6b, 0x6c, 0x6d };
    private static int mode = 0;
    private static int menuScroll = 0;
    private static boolean dirty = false;
    private static int lastX;
    private static int lastY;
    private static Hero[] items = new Hero[0];
    public static int counter = 0;

    private static void drawStatPanel(Graphics graphics, int x, int y, int w, int h, Hero hero) {
        Image image = Engine.loadImage("/u_20.png");
        Image iconImage = Engine.loadImage("/u_13.png");
        drawPanelFrame(graphics, 0, 0, 240 - 64, 208);
        drawHeader(graphics, null, 0);
        drawHeroCard(graphics, x, y, w, h, hero, false);
        graphics.setColor(0xffffcc);
        byte[][] frames = { { 6 }, { 0 }, { 7 }, { 8 }, { 9 }, { 3 } };
        int rowCount = 6;
        int cellWidth = 26;
        int height = image.getHeight();
        for (int row = 0; row < rowCount; row++)
            for (int col = 0; col < frames[row].length; col++)
                painter.drawRegion(image, frames[row][col] * cellWidth, 0, cellWidth, height, 0, x, y + 75 + 14 * row, 0);
        for (int row = 0; row < hero.getStats().length; row++)
            drawDigitString(graphics, 2, 1, toGlyphIndices(String.valueOf(hero.getStats()[row])), x + 38, y + 78 + 14 * row,
                    2);
        Image statBar = Engine.loadImage("/u_22.png");
        // The cast requires hero to be a HeroStats. The bar strip is picked by thirds of maximum,
        // using integer division. With maximum 10 the limits are 3 and 6: current 0..3 draws the
        // strip at y 26, 4..6 the strip at y 13, and anything above 6 or below 0 the strip at y 0.
        if (((HeroStats) hero).current <= ((HeroStats) hero).maximum / 3 && ((HeroStats) hero).current >= 0) {
            painter.drawRegion(statBar, 0, 26, 112, 13, 0, x + 8, y + 55, 0);
        } else if (((HeroStats) hero).current <= ((HeroStats) hero).maximum * 2 / 3
                && ((HeroStats) hero).current > ((HeroStats) hero).maximum / 3) {
            painter.drawRegion(statBar, 0, 13, 112, 13, 0, x + 8, y + 55, 0);
        } else {
            painter.drawRegion(statBar, 0, 0, 112, 13, 0, x + 8, y + 55, 0);
        }
        image = iconImage;
        frames = new byte[][] { { 0 }, { 1 }, { 2 }, { 3 }, { 4 } };
        rowCount = 5;
        cellWidth = 14;
        int cellHeight2 = 14;
        for (int row = 0; row < rowCount; row++)
            for (int col = 0; col < frames[row].length; col++)
                painter.drawRegion(image, frames[row][col] * cellWidth, 0, cellWidth, cellHeight2, 0, x + 72, y + 75 + 18 * row,
                        0);
    }

    private static void showEquipmentMenu(Graphics graphics, Hero hero, boolean flag) {
        int s = 0;
        int offset = 0;
        int x = 52;
        int y = 100;
        int w = 120;
        int h = 37;
        int count = 0;
        int[] stats = hero.getStats();
        boolean stop = false;
        String[] statStrings = new String[stats.length];
        while (!stop) {
            // Convert stat array to strings
            for (int i = 0; i < stats.length; i++) {
                if (flag) {
                    statStrings[i] = (stats[i] < 0 ? '-' : '+') + String.valueOf(stats[i]);
                } else {
                    statStrings[i] = String.valueOf(stats[i]);
                }
            }
            drawStatPanel(graphics, x, y, w, h, hero);
            String[] equipmentNames = new String[5];
            // There are five equipment slots, and empty slots stay null in equipmentNames.
            for (int i = 0; i < equipmentNames.length; i++) {
                Item equipment = hero.getEquipment(i);
                if (equipment != null) {
                    equipmentNames[i] = equipment.name;
                }
            }
            int selectedSlot = selectMenuItem(graphics, equipmentNames, (byte) 0);
            // The only way out of this loop is backing out of the slot menu.
            if (selectedSlot < 0) {
                int exitCode = 3;
                break;
            }
            Item[] equipmentArray = hero.getEquipmentChoices(hero.getEquipment(selectedSlot), selectedSlot);
            String[] options = new String[equipmentArray.length + 1];
            options[0] = "卸下装备";
            int j;
            for (j = 0; j < equipmentArray.length; j++) {
                options[j + 1] = equipmentArray[j].name;
            }
            j = selectEquipment(graphics, null, equipmentArray, hero, options, true, selectedSlot);
            // Option 0 means unequip, so a choice j > 0 maps to equipmentArray[j - 1]. A negative
            // choice leaves the slot unchanged.
            if (j > 0) {
                hero.setEquipment(selectedSlot, equipmentArray[j - 1]);
                equipmentNames[selectedSlot] = equipmentArray[j - 1].name;
            } else if (j == 0) {
                hero.setEquipment(selectedSlot, null);
            }
        }
    }

    private static void playCoverAnimation(Graphics graphics) {
        Object first = null;
        Object second = null;
        Object third = null;
        Image backImage = Engine.loadImage("/u_cover2.png");
        Image coverImage = Engine.loadImage("/u_cover1.png");
        Image slideImage = Engine.loadImage("/u_cover3.png");
        int x = 0;
        int offsetY = 0;
        boolean done = false;
        while (!done) {
            x += 30;
            painter.drawRegion(backImage, 0, 0, backImage.getWidth(), backImage.getHeight(), 0, 0, 0, 0);
            graphics.drawImage(slideImage, x, (320 - slideImage.getHeight()) / 2, 0);
            // The upper strip grows upward from the image's middle and ends at screen y 160. The
            // strip below mirrors it downward.
            painter.drawRegion(coverImage, 0, coverImage.getHeight() / 2 - offsetY, coverImage.getWidth(), offsetY, 0, 0,
                    160 - offsetY, 0);
            painter.drawRegion(coverImage, 0, coverImage.getHeight() / 2, coverImage.getWidth(), offsetY, 0, 0, 160, 0);
            // The slide advances 30 px per frame and reaches 240 after 8 frames. It is then parked
            // at 241, off the 240-wide screen. From that frame on, the two cover halves open 13 px
            // per frame from the centre line at 160.
            if (x >= 240) {
                x = 241;
                offsetY += 13;
            }
            // offsetY reaches 169 on the 21st frame and is clamped to 160. The full cover is then
            // drawn over the strips so the last frame is complete.
            if (offsetY >= 160) {
                offsetY = 160;
                painter.drawRegion(coverImage, 0, 0, coverImage.getWidth(), coverImage.getHeight(), 0, 0, 0, 0);
                done = true;
            }
            painter.flush();
            Engine.nextFrame();
        }
    }

    public static void showMainMenu(Graphics graphics) {
        
        GameUtil.playMusic(0, true);

        int selected = 0;
        Object first = null;
        Object second = null;
        Object third = null;
        Image starImage = Engine.loadImage("/u_17.png");
        Image coverImage = Engine.loadImage("/u_cover1.png");
        boolean hasStarted = false;
        int mainMenu = 0;
        int unusedRow = 0;
        int unusedColumn = 0;
        playCoverAnimation(graphics);
        Image menuImage = Engine.loadImage("/u_menu1.png");
        int itemWidth = menuImage.getWidth();
        // u_menu1.png is treated as 11 rows of equal height, and only the row for the selected
        // entry is drawn.
        int itemHeight = menuImage.getHeight() / 11;
        int menuX = (240 - itemWidth) / 2;
        int menuY = 320 - itemHeight - 20;
        while (true) {
            if (hasStarted) {
                break;
            }
            painter.pollKeys();
            ++mainMenu;
            int d;
            if (painter.isFirePressed()) {
                // 按菜单顺序表取出选中项对应的动作
                d = buffer[selected];
                switch (d) {
                    case 0:
                        Engine.startNewGame();
                        hasStarted = true;
                        continue;
                    case 1:
                        if (Engine.loadGame()) {
                            hasStarted = true;
                            continue;
                        }
                        // A failed load keeps the menu open.
                        drawPopup(graphics, "没有游戏记录!", 10, 2);
                        continue;
                    case 2:
                        Engine.showHelp();
                        continue;
                    case 3:
                        showScrollableText(graphics, GameUtil.getText((byte) 0), false);
                        continue;
                    case 4:
                        showScrollableText(graphics, GameUtil.getText((byte) 1), true);
                        continue;
                    case 5:
                        // The loop ends only if the URL opened, but the game is told to exit
                        // either way.
                        hasStarted = GameUtil.openUrl(GameUtil.getText((byte) 20), true);
                        Engine.exitGame();
                        continue;
                    case 6:
                        hasStarted = true;
                        Engine.exitGame();
                        if (GameUtil.canOpenUrl()
                                && showMessageDialog(graphics,
                                        "更多游戏心得，|百万经典大作|尽在wap.portal.example|是否跳转星云官网？",
                                        true)) {
                            GameUtil.openUrl(GameUtil.getText((byte) 21), true);
                        }
                        continue;
                    case 10:
                        hasStarted = GameUtil.openUrl(GameUtil.getText((byte) 21), true);
                        if (hasStarted) {
                            Engine.exitGame();
                        }
                        continue;
                    default:
                        continue;
                }
            } else if (painter.isKeyRepeated(65)) {
                mainMenu = 0;
                if (selected > 0)
                    --selected;
                else
                    selected = buffer.length - 1;
            } else if (painter.isKeyRepeated(20)) {
                mainMenu = 0;
                if (selected < buffer.length - 1)
                    ++selected;
                else
                    selected = 0;
            }
            painter.resetKeys();
            painter.drawRegion(coverImage, 0, 0, coverImage.getWidth(), coverImage.getHeight(), 0, 0, 0, 0);
            painter.drawRegion(menuImage, 0, buffer[selected] * itemHeight, itemWidth, itemHeight, 0, menuX, menuY, 0);
            painter.drawRegion(starImage, starImage.getWidth() / 2, 0, starImage.getWidth() / 2, starImage.getHeight(), 0,
                    menuX - starImage.getWidth() / 2 - 3 + ((mainMenu % 2 == 0) ? 0 : -2), menuY + 5, 0);
            // This is the same right half of the star sheet, mirrored, placed to the right of the
            // menu item.
            painter.drawRegion(starImage, starImage.getWidth() / 2, 0, starImage.getWidth() / 2, starImage.getHeight(), PictureTool.getTransform(true, false),
                    menuX + itemWidth + 5 + ((mainMenu % 2 == 0) ? -2 : 0), menuY + 5, 0);
            painter.flush();
            Engine.nextFrame();
        }
        // This runs after any choice that set hasStarted.
        Engine.setMode(0);
        Engine.setPhase(2);
    }

    public static void showStageSelect(Graphics graphics, Page page) {
        int p = panelHeight + 48;
        int lineHeight = 23;
        // This is the number of rows that fit below one header row, capped at the option count.
        // With panelHeight 160, (208 - 23) / 23 = 8.
        int visibleItems = Math.min((p - lineHeight) / lineHeight, optionLabels.length);
        int startY = panelY2 + 17 - 15;
        int topIndex = 0;
        // 当前选中的菜单项
        int selected = 0;
        // 闪烁周期（帧）
        int difference = 14;
        int redrawCount = (difference / 2);
        // 闪烁颜色表
        int[] colorTable = GameUtil.makeColorTable(redrawCount, 0xffff, 0x000000);
        // 是否退出菜单
        boolean refreshUI = false;
        // 记录描画循环的执行次数
        int count = 0;
        while (!refreshUI) {
            painter.pollKeys();
            ++count;
            if (painter.isFirePressed()) {
                switch (selected) {
                    case 0:
                        // 判断双倍经验是否已经开启过了
                        if (Engine.expRate > 1) {
                            drawPopup(graphics, "双倍经验已经开启|不能重复购买", 10, 2);
                            break;
                        }
                        sendPurchase(graphics, 0);
                        break;
                    case 1:
                        sendPurchase(graphics, 1);
                        break;
                    case 2:
                        // 判断七折优惠是否已经触发过了
                        if (Engine.discountRate > 1) {
                            drawPopup(graphics, "当前折扣7折|不能重复购买", 10, 2);
                            break;
                        }
                        sendPurchase(graphics, 9);
                        break;
                    case 3:
                        if (GameUtil.musicOn) {
                            GameUtil.musicOn = false;
                            // 停止播放音乐
                            GameUtil.stopMusic();
                            drawPopup(graphics, "已经关闭音乐!", 10, 2);
                        } else {
                            GameUtil.musicOn = true;
                            // 播放音乐
                            GameUtil.playMusic(GameUtil.musicId, true);
                            drawPopup(graphics, "已经打开音乐!", 10, 2);
                        }
                        // Toggling music also closes the menu.
                        refreshUI = true;
                        break;
                    case 4:
                        // Saving is refused in these four scenes.
                        if (Engine.sceneId == 8 || Engine.sceneId == 51 || Engine.sceneId == 50 || Engine.sceneId == 49) {
                            drawPopup(graphics, "此处无法存档", 10, 2);
                            break;
                        }

                        if (showAlert(graphics, "是否确定要存档?")) {
                            Engine.saveGame(1);
                            drawPopup(graphics, "存档完成!", 10, 2);
                            refreshUI = true;
                        }
                        break;
                    case 5:
                        if (showAlert(graphics, "是否确定要读取游戏记录?")) {
                            Engine.loadGame();
                            Engine.reloadScene();
                            refreshUI = true;
                        }
                        break;
                    case 6:
                        if (showAlert(graphics, "是否确定要退回主菜单?")) {
                            Engine.changeScene(0, -1, -1, -1);
                            refreshUI = true;
                        }
                        break;
                }
            } else {
                // Back leaves the menu with no action.
                if (painter.isBackPressed()) {
                    refreshUI = true;
                    continue;
                }
                if (painter.isKeyPressed(1)) {
                    // Resetting count restarts the blink on the newly selected row.
                    count = 0;
                    if (selected > 0) {
                        --selected;
                        if (selected < topIndex)
                            --topIndex;
                    } else {
                        selected = optionLabels.length - 1;
                    }
                } else if (painter.isKeyPressed(16)) {
                    count = 0;
                    if (selected < optionLabels.length - 1) {
                        ++selected;
                        if (selected > topIndex + visibleItems - 1)
                            ++topIndex;
                    } else {
                        selected = 0;
                    }
                }
            }
            Engine.background.draw(graphics);
            drawButtonBackground(graphics, panelX, panelY, 240 - panelX * 2, 208, 0);
            for (int n = 0; n < visibleItems; n++) {
                if (selected == n + topIndex) { // 当前选中的项高亮
                    // One blink cycle is 14 frames. Frames 0..6 read colorTable[0..6] and frames
                    // 7..13 read colorTable[6..0], so the colour ramps up and back down. Both
                    // ranges stay within the 7 entries requested from makeColorTable.
                    if (count % difference < difference / 2) {
                        GameUtil.drawHighlightText(graphics, optionLabels[selected], 
                                120, startY + n * lineHeight,
                                colorTable[count % difference],
                                0xffffff, 17);
                    } else {
                        GameUtil.drawHighlightText(graphics, optionLabels[selected], 
                                120, startY + n * lineHeight,
                                colorTable[difference - 1 - count % difference],
                                0xffffff, 17);
                    }
                } else { // 当前并未选中的项，普通描画
                    GameUtil.drawText(graphics, optionLabels[n + topIndex], 
                            120, startY + n * lineHeight,
                            0x990000, 0xffffff, 17);
                }
            }
            painter.resetKeys();
            painter.flush();
            Engine.nextFrame();
        }
        // This releases itemList and sets phase 2.
        releaseStates(true);
    }

    /**
     * 按序号加载标题图片
     * 
     * @param index 图片序号
     * @return 返回加载好的Image
     */
    public static Image loadTitleImage(int index) {
        // For example, index 3 loads "/u_t3.png".
        String fileName = new StringBuffer().append("/u_t").append(index).append(".png").toString();
        return Engine.loadImage(fileName);
    }

    /**
     * 根据下标加载图标图像
     */
    public static Image loadIconImage(int index) {
        // Indices outside 0..4 return null.
        switch (index) {
            case 0:
                return Engine.loadImage("/u_12.png");
            case 1:
                return Engine.loadImage("/u_27.png");
            case 2:
                return Engine.loadImage("/u_19.png");
            case 3:
                return Engine.loadImage("/u_39.png");
            case 4:
                return Engine.loadImage("/u_b11.png");
        }
        return null;
    }

    public static void copySavedStates(boolean flag) {
        // This copies the references of the first party.count heroes.
        itemList = new Hero[Engine.party.count];
        for (int i = 0; i < itemList.length; i++)
            itemList[i] = Engine.party.heroes[i];
    }

    public static void releaseStates(boolean flag) {
        // After this call itemList is null until copySavedStates fills it again.
        GameUtil.releaseHeroes(itemList);
        itemList = null;
        Engine.setPhase(2);
    }

    public static void runPanelLoop(Graphics graphics, Page page) {
        copySavedStates(true);
        int s = 5;
        int state = 0;
        int pending = 0;
        for (boolean running = false; !running; painter.flush(), Engine.nextFrame()) {
            painter.pollKeys();
            // The remembered cursor is cleared every pass, before the tab handler runs.
            lastX = 0;
            lastY = 0;
            switch (state) {
                case 0:
                    showItemMenu(graphics);
                    break;
                case 1:
                    runUseMenu(graphics);
                    break;
                case 2:
                    runItemMenu(graphics);
                    break;
                case 3:
                    runItemMenu2(graphics);
                    break;
                case 4:
                    drawTaskMenu(graphics, page);
            }
            // Keys are read after the tab handler returns. showItemMenu returns before its own
            // resetKeys, so the press that ended it is still visible here.
            if (painter.isBackPressed()) {
                running = true;
                dirty = false;
            } else if (painter.isKeyPressed(64)) {
                // The new tab index passes through GameUtil.wrap with bounds 0 and 4, matching the
                // five cases above.
                state = GameUtil.wrap(state - 1, 0, 4);
            } else if (painter.isKeyPressed(4)) {
                state = GameUtil.wrap(state + 1, 0, 4);
            }
            painter.resetKeys();
        }
        releaseStates(true);
    }
    private static void showItemMenu(Graphics graphics) {
        int start = 0;
        boolean finished = false;
        while (!finished) {
            painter.pollKeys();
            // A result of -1 leaves the item menu.
            int d = selectItem(graphics, itemList);
            if (d == -1) {
                return;
            }
            // This pulls the remembered cursor back inside the list. Each step lowers lastY by
            // one, but never below 0. With 3 items and lastX 5, lastX ends at 2 and lastY drops by
            // 3.
            for (; lastX >= itemList.length; lastX--) {
                lastY = Math.max(0, lastY - 1);
            }
            Hero item = itemList[d];
            d = showSelectMenu(graphics, null, new String[] { "详细属性", "输气通穴", "查看技能" }, true, false);
            // Choices outside 0..2 do nothing and return to the list.
            switch (d) {
                case 0:
                    showEquipmentMenu(graphics, item, false);
                    break;
                case 1:
                    showUnlockMenu(graphics, item);
                    break;
                case 2:
                    drawItemPage(graphics, item);
            }
            painter.resetKeys();
            painter.flush();
            Engine.nextFrame();
        }
    }



    private static void showUnlockMenu(Graphics graphics, Hero hero) {
        int base = 0;
        int speed = 0;
        int x = 50;
        int y = 148;
        boolean[] flags = { false, false, false, false, false, false, false, false, false };
        // 文字滚动计数
        int frameCount = 0;
        Item[] items2 = new Item[labels.length];
        // These are type 2 items looked up by skillId.
        Item[] items3 = new Item[100];
        Item[] equipment = Engine.party.findItems(new int[] { 1 }, false);
        for (int i = 0; i < items3.length; i++)
            items3[i] = ItemFactory.create(2, i);
        for (int i = 0; i < 9; i++)
            items2[i] = ItemFactory.create(1, digitKeys[i]);

        drawPanelFrame(graphics, 0, 0, 176, 208);
        drawHeader(graphics, null, 0);
        Image gridImage = Engine.loadImage("/u_24.png");
        int selectedHole = 0;
        boolean hasStarted = false;
        while (!hasStarted) {
            painter.pollKeys();
            int d;
            if (painter.isBackPressed()) {
                hasStarted = true;
            } else if (painter.isKeyPressed(16)) {
                selectedHole++;
                frameCount = 0;
            } else if (painter.isKeyPressed(1)) {
                selectedHole--;
                frameCount = 0;
            } else if (painter.isFirePressed()) {
                d = showSelectMenu(graphics, null, new String[] { "打通穴位", "打通条件" }, true, false);
                switch (d) {
                    case 0:
                        if (equipment.length == 0) {
                            drawPopup(graphics, "没有秘籍供你学习", -1, 2);
                            break;
                        } else if (GameUtil.contains(items2[selectedHole].skillId, hero.learnedSkills)) {
                            drawPopup(graphics, "此秘籍已经领悟", -1, 2);
                            break;
                        }
                        boolean found = false;
                        for (int j = 0; j < equipment.length; j++) {
                            if (equipment[j].id == digitKeys[selectedHole]) {
                                found = true;
                                // If channeling is not yet open, this press only unlocks it: it
                                // sets the flag and saves to slot 2. The manual is learned on a
                                // later press.
                                if (Engine.channelingOpen) {
                                    tryOpenPassage(graphics, hero, equipment[j], selectedHole);
                                    flags[selectedHole] = true;
                                    break;
                                } else {
                                    // 判断输气通穴是否已经开启
                                    if (isUnlocked(GameUtil.featureCodes[12], 12)) {
                                        Engine.channelingOpen = true;
                                        drawPopup(Engine.screen, GameUtil.featureMessages[12], 20, 2);
                                        Engine.saveGame(2);
                                    } else {
                                        drawPopup(Engine.screen, "没有打开输气通穴", 20, 2);
                                    }
                                    Engine.background.draw(graphics);
                                }
                            }
                        }
                        if (!found) {
                            drawPopup(graphics, "没有此秘籍", -1, 2);
                        }
                        break;
                    case 1:
                        // 显示打开此穴位需要的道具的名称
                        showDialog(graphics, new StringBuffer().append("需要获得").append(items2[selectedHole].name).toString(),
                                "");
                        break;
                }
            }
            // Flags are rebuilt from learnedSkills every frame and are only ever set to true, so a
            // learned hole stays lit.
            for (int k = 0; k < flags.length; k++) {
                if (GameUtil.contains(items2[k].skillId, hero.learnedSkills)) {
                    flags[k] = true;
                }
            }
            // Up/down move selectedHole without bounds and it is clamped here, so it never wraps.
            // Up/down and fire are exclusive branches, so when fire reads items2[selectedHole] the
            // index was already clamped on the previous frame.
            selectedHole = GameUtil.clamp(selectedHole, 0, buttonPositions.length - 1);
            // 画穴位图
            drawUnlockGrid(graphics, hero, gridImage, buttonPositions[selectedHole][0], buttonPositions[selectedHole][1],
                    selectedHole, true, flags);
            drawVerticalText(graphics, 0, labels[selectedHole], x, y, 20, 40, false);
            // frameCount is passed and then incremented, so the description starts scrolling from
            // 0 after each hole change. The skillId indexes items3, so it must lie in 0..99.
            drawVerticalText(graphics, frameCount++, items3[items2[selectedHole].skillId].description,
                    x + 20, y - 38, 20, 100, true);
            painter.resetKeys();
            painter.flush();
            Engine.nextFrame();
        }
    }

    /**
     * 画穴位图的九个点
     * 
     * @param selectedIndex 当前选中的穴位点的下标
     * @param drawLine      是否画选中标记
     * @param flags         各穴位是否已打通
     */
    private static void drawUnlockGrid(Graphics graphics, Hero hero, Image image, int currentX, int currentY,
            int selectedIndex, boolean drawLine, boolean[] flags) {

        drawPanelFrame(graphics, 0, 0, 176, 208);
        drawHeader(graphics, null, 0);

        int offsetX = 0;
        int offsetY = 0;
        // 画穴位图底图
        painter.drawRegion(image, 0, 0, 65, 176, 0, 90, 87, 0);
        // 画选中标记
        if (drawLine) {
            // The selection marker sits 8 px above the hole's position.
            painter.drawRegion(image, 64, 32, 16, 14, 0, currentX, currentY - 8, 0);
        }

        // flags must not be longer than buttonPositions, which has nine entries.
        for (int i = 0; i < flags.length; i++) {
            if (!flags[i]) { // 穴位未打通
                painter.drawRegion(image, 69, 22, 6, 6, 0, buttonPositions[i][0], buttonPositions[i][1], 0);
            } else { // 穴位已经打通
                // The 12x12 opened mark is drawn 3 px up and to the left, so it shares its centre
                // with the 6x6 closed dot.
                painter.drawRegion(image, 66, 3, 12, 12, 0, buttonPositions[i][0] - 3, buttonPositions[i][1] - 3, 0);
            }
        }
    }

    /**
     * 尝试打开穴位
     * 
     * @param graphics  画笔
     * @param hero      英雄
     * @param item      道具
     * @param selectedHole 选择穴位下标
     */
    private static void tryOpenPassage(Graphics graphics, Hero hero, Item item, int selectedHole) {
        // Only type 1 items with a non-null hero are handled. Any other input does nothing.
        if (item.type == 1 && hero != null) {
            if (hero.canLearn(1, item)) {
                // The skill is learned first, and then one copy of the manual is consumed. On
                // failure nothing is removed, and the hero's message is shown.
                hero.learn(Engine.party, item);
                // 消耗秘籍
                Engine.party.removeItem(item.id, 1);
                // 打通穴位，打印提示信息
                drawPopup(graphics, "穴位打通成功", -1, 2);
            } else {
                drawPopup(graphics, hero.message, -1, 2);
            }
        }
    }

    private static int selectMenuItem(Graphics graphics, String[] texts, byte style) {
        int result = -1;
        int w = 0;
        int h = 5;
        
        boolean stop = false;
        while (!stop) {
            painter.pollKeys();
            if (painter.isFirePressed()) {
                // mode and menuScroll are static, so the cursor and scroll position carry over to
                // the next call. Back resets mode to 0 but leaves menuScroll as it is.
                result = mode;
                stop = true;
            } else if (painter.isBackPressed()) {
                stop = true;
                mode = 0;
            } else if (painter.isKeyPressed(1)) {
                if (mode > 0) {
                    mode--;
                    if (mode < menuScroll) {
                        menuScroll--;
                    }
                }
            } else if (painter.isKeyPressed(16) && mode > -1 && mode < texts.length - 1) {
                mode++;
                // The window shows h = 5 rows. Moving from row 4 to row 5 with menuScroll 0
                // scrolls it to 1.
                if (mode >= menuScroll + h) {
                    menuScroll++;
                }
            }
            painter.resetKeys();
            
            drawMenuList(graphics, mode, menuScroll, texts, style);
            
            painter.flush();
            Engine.nextFrame();
        }
        return result;
    }

}
