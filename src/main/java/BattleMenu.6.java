import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleMenu {

    // === Menu field declarations ===

    // Currently highlighted / last-pressed item index
    public static int selectedItemIndex = 0;

    // 共9个坐标 (x, y)
    private static final int[][] BUTTON_POSITIONS = {
        { 121,  99 },
        { 104, 120 },
        { 124, 124 },
        { 127, 143 },
        { 112, 144 },
        { 120, 162 },
        { 111, 191 },
        { 128, 209 },
        { 122, 236 },
    };

    // 九个文字标签（索引对应 BUTTON_POSITIONS）
    private static final String[] BUTTON_LABELS = {
        "百会", "巨骨", "璇玑", "曲池", "伏兔", "地机", "大都", "膻中", "脾关"
    };

    /**
     * BUTTON_POSITIONS, BUTTON_LABELS and BUTTON_KEYS are parallel: entry i of each describes the
     * same one of the 9 buttons.
     */
    private static final short[] BUTTON_KEYS = { 101, 102, 103, 104, 105, 106, 107, 108, 109 };

    private static int tradeLabelX = 0;

    private static boolean showTradePanel = false;

    private static int menuTapRow = 0;
    private static int menuSelection = 0;

    // 物品操作菜单
    private static final String[] STR_ITEM_DETAIL_MENU = { "使用物品", "淘汰出售" };

    private static GameState menuState;
    
    // 装备编号按装备类型分组（下标即装备类型）
    public static final byte[][] F_EQUIPMENT_TYPE = { 
            {},
            { 'T' },
            { 'U' },
            { 'V' },
            { 'W' },
            { 'X' },
            { 'Y' },
            { 'P' },
    };

    /**
     * Created in initBattle and nulled in releaseBattle. selectBattleTarget uses it, so it only
     * works between those two calls.
     */
    private static GameCanvas u_b12;
    // 参战角色（最多 4 个）
    private static Hero[] heroImg = new Hero[0];

    private static Image battleBgImage;

    public static int goldAmount = 0;

    private static String uiStr;
    
    public static int scrollY = 0;

    public static int color_white = 0xffffff;
    
    public static int color_cursor = 0x000000;

    public static int bugfixedOffset = 0;

    /**
     * Each row is {ring radius, start-angle offset}, read by moveCursorOrbit one row per animation
     * frame.
     */
    private static final short[][] orbitOffsets = {
        { 26, 10 },
        { 20, 30 },
        { 15, 40 },
        { 20, 0  },
        { 26, -5 },   // 第4帧特殊处理
        { 25, 0  }
    };
    public static int CURSOR = 0;

    public static int xCoord = 45;
    public static int menuHeight = 90;

    public static KeyInput painter = Engine.painter;

    private static int menuX = 0;

    private static int panelX2;
    private static int panelY2;
    private static int panelWidth;
    private static int panelHeight;

    private static Hero[] sortedc = new Hero[0];
    
    private static void USE_ITEM(Graphics g) {
        GameState gameState = Engine.gameState;
        int oldNum = sortedc.length;
        boolean exit = false;
        while (!exit) {
            // 查询
            Item[] g_Items = Engine.gameState.getItems(new int[]{1}, true);
            String[] g_01 = new String[g_Items.length];
            String[] g_02 = new String[g_Items.length];
            String[] g_Detail = new String[g_Items.length];
            byte[] F_goods_Array = new byte[g_Items.length];
            boolean[] g_GetDe = new boolean[g_Items.length];
            for (int i = 0; i < g_Items.length; i++) {
                g_01[i] = g_Items[i].name;
                g_02[i] = String.valueOf(g_Items[i].count);
                g_Detail[i] = g_Items[i].description;
                F_goods_Array[i] = getIconIndex(1, g_Items[i]);
                g_GetDe[i] = !g_Items[i].locked;
            }
            // 物品减少后把光标收回到列表范围内
            while (menuTapRow >= g_01.length) {
                menuTapRow--;
                menuSelection = Math.max(0, menuSelection - 1);
            }
            int selected = runListMenu(g, F_goods_Array, g_01, g_02, 4, g_Detail, g_GetDe);
            if (selected >= 0) {
                Item targetItem = g_Items[selected];
                int type = targetItem.type;
                switch (showSelectMenu(g, null, STR_ITEM_DETAIL_MENU, true, false)) {
                    case 0:
                        // 使用物品
                        Hero mansc;
                        mansc = selectCharacter(g);
                        // Only type 1 items can be used. Its linkedId is resolved as a category-2
                        // item to check for the vent requirement.
                        if (type == 1) {
                            if (mansc != null) {
                                Item change_01;
                                change_01 = ItemFactory.create(2, targetItem.linkedId);
                                if (change_01.type == 2) {
                                    if (!Engine.ventOpened) {
                                        if (isUnlocked(GameUtil.unlockConditions[12], 12)) {
                                            Engine.ventOpened = true;
                                            drawPopup(Engine.screenGraphics, GameUtil.unlockMessages[12], 20, 2);
                                            Engine.notifyEvent(2);
                                        } else {
                                            drawPopup(Engine.screenGraphics, "没有打开输气通穴", 20, 2);
                                        }
                                        Engine.currentPage.paint(g);
                                        // Leaves the switch without consuming the item when the
                                        // vent gate applies, whether or not it was just unlocked.
                                        break;
                                    }
                                }
                                // The item is removed only if canUse allows it, but the hero's
                                // message is shown either way.
                                if (mansc.canUse(1, targetItem)) {
                                    mansc.useItem(gameState, targetItem);
                                    gameState.removeItem(targetItem.id, 1);
                                }
                                drawPopup(g, mansc.lastMessage, -1, 2);
                            }
                        } else {
                            drawPopup(g, "当前物品不能用", -1, 2);
                        }
                        break;
                    case 1:
                        // 淘汰出售
                        showTradeDialog(g, 1, targetItem);
                        break;
                }
            } else {
                exit = true;
            }
        }
    }

    /**
     * 任务列表
     */
    private static void runQuestMenu(Graphics g, Page page) {
        int frame = 0;
        int padX = 0;
        int padY = 0;
        int listX = 55;
        int listY = 106;
        int frameWidth = 64;
        int visibleRows = 4;
        int selected = 0;
        int top = 0;
        String[] headerLines = GameUtil.wrapText(Engine.questHeader, '|', 120);
        drawPanel(g, 0, 0, 176, 208);
        drawTabBar(g, null, 4);
        boolean done = false;
        while (!done) {
            KeyInput.beginFrame();
            frame++;
            drawPanel(g, 0, 0, 176, 208);
            drawTabBar(g, null, 4);
            drawMirroredImage(g, listX, listY + 20, frameWidth, 0);
            for (int row = 0; row < headerLines.length; row++) {
                g.setColor(16777164);
                g.drawString(headerLines[row], listX, listY + row * (KeyInput.lineHeight - 4) - 15 - (scrollY + 3), 0);
            }
            // The quest list always has 15 slots, whatever is filled. The top index can reach 11,
            // so row 3 reads slot 14.
            selected = GameUtil.clamp(selected, 0, 15 - 1);
            for (int row = 0; row < visibleRows; row++) {
                if (Page.questSlots[row + top] != null) {
                    g.setColor(16777164);
                    // 已完成的任务显示为灰色
                    if (Page.questSlots[row + top][1] == 3) {
                        g.setColor(10066329);
                    }
                    if (selected == row + top) {
                        g.setColor(16777215);
                    }
                    drawMenuButton(g, menuX + 8, listY + 60 + row * 26 - 25, 95, 28,
                            Page.questTexts[Page.questSlots[row + top][0]][0], selected == row + top, 1);
                } else {
                    g.setColor(13421772);
                    if (selected == row + top) {
                        g.setColor(16777215);
                    }
                    drawMenuButton(g, menuX + 8, listY + 60 + row * 26 - 25, 95, 28, "未接任务",
                            selected == row + top, 1);
                }
            }
            if (KeyInput.keyRepeated(16)) {
                if (selected < 15 - 1) {
                    selected++;
                    if (selected >= top + visibleRows) {
                        top++;
                    }
                }
            } else if (KeyInput.keyRepeated(1)) {
                if (selected > 0 && --selected < top) {
                    top--;
                }
            } else if (KeyInput.keyHit(68)) {
                done = true;
            } else if (KeyInput.backPressed()) {
                done = true;
            } else if (KeyInput.confirmPressed()) {
                int arrows = 0;
                if (top > 0) {
                    arrows |= 2;
                }
                // Bit 2 marks more rows above and bit 4 more rows below. The down arrow clears
                // once top reaches 11.
                if (top + 3 < 15 - 1) {
                    arrows |= 4;
                }
                // The frame counter is folded into a 0..5 cycle, giving offsets 0,1,2,3,2,1 so the
                // arrows bob. Frame 4 gives offset 2 and height 126.
                frame %= 6;
                if (frame < 3) {
                    // The arrows are drawn before the info dialog opens, so they appear beneath
                    // it.
                    drawScrollArrows(g, 113, panelY2 + 2 + frame + 40, 20, 130 - frame * 2, arrows, false);
                } else {
                    drawScrollArrows(g, 113, panelY2 + 2 + (6 - frame) + 40, 20, 130 - (6 - frame) * 2, arrows, false);
                }
                if (Page.questSlots[selected] != null) {
                    showInfoDialog(g, Page.questTexts[Page.questSlots[selected][0]][0],
                            Page.questTexts[Page.questSlots[selected][0]][1]
                            + (Page.questSlots[selected][1] == 3 ? "（已完成）" : ""));
                }
            }
            int arrows = 0;
            if (top > 0) {
                arrows |= 2;
            }
            if (top + 3 < 15 - 1) {
                arrows |= 4;
            }
            frame %= 6;
            if (frame < 3) {
                drawScrollArrows(g, 113, panelY2 + 2 + frame + 40, 20, 130 - frame * 2, arrows, false);
            } else {
                drawScrollArrows(g, 113, panelY2 + 2 + (6 - frame) + 40, 20, 130 - (6 - frame) * 2, arrows, false);
            }
            KeyInput.endFrame();
            painter.flush();
            Engine.nextFrame();
        }
    }

    /**
     * 画一张图，并在偏移处画它的水平镜像
     */
    private static void drawMirroredImage(Graphics g, int x, int y, int dx, int dy) {
        Image image = Engine.loadImage("/u_25.png");
        int width = image.getWidth();
        int height = image.getHeight();
        painter.drawRegion(image, 0, 0, width, height, 0, x, y, 0);
        // The second copy is the horizontal mirror placed at (x+dx, y+dy). The quest list passes
        // dx 64 so the two halves sit side by side.
        painter.drawRegion(image, 0, 0, width, height, KeyInput.getTransform(true, false), x + dx, y + dy, 0);
    }

    /**
     * 角色选择
     *
     * @return 选中的 Hero，或 null
     */
    private static Hero selectCharacter(Graphics g) {
        String[] nodes = new String[sortedc.length];
        for (int i = 0; i < nodes.length; i++) {
            HeroStats mc = sortedc[i];
            nodes[i] = mc.name;
        }
        int sel = showSelectMenu(g, "选择人物", nodes, true, false);
        // -1 from the menu means cancel, which is mapped to null.
        if (sel == -1) {
            return null;
        }
        return sortedc[sel];
    }


    /**
     * 购买系统
     */
    public static void runShop(Graphics g, int shopType, Page page) {
        // Paired with releaseStates(false) after the loop. Every exit path goes through that
        // release.
        copySavedStates(false);

        // -2 never equals a menu result, including the -1 returned on cancel, so absent options
        // and cancel both fall through to exit.
        int idxBuy = -2;
        int idxBounty = -2;
        int idxUpgrade = -2;

        boolean hasBounty = Engine.shopTable[shopType][0][1] > 0;
        boolean hasUpgrade = false;

        String[] options;
        idxBuy = 0;
        if (hasBounty) {
            options = new String[]{"购买商品", "鉴赏神器", "退出商店"};
            idxBounty = 1;
        } else if (hasUpgrade) {
            options = new String[]{"购买商品", "武器强化", "退出商店"};
            idxUpgrade = 1;
        } else {
            options = new String[]{"购买商品", "退出商店"};
        }

        menuTapRow = 0;
        menuSelection = 0;

        boolean exit = false;
        while (!exit) {
            page.paint(g);

            int choice = showSelectMenu(g, "欢迎光临", options, true, false);

            if (choice == idxBuy) {
                runSkillMenu(g, shopType);
            } else if (choice == idxBounty) {
                runEquipmentPanel(Engine.shopTable[shopType][0][1], true);
            } else if (choice == idxUpgrade) {
                drawPlaceholder(g, shopType);
            } else {
                exit = true;
            }
        }
        releaseStates(false);
    }

    /**
     * 商品购买列表
     */
    private static void runSkillMenu(Graphics g, int shopType) {
        short category = Engine.shopTable[shopType][0][0];

        boolean exit = false;
        while (!exit) {
            Item[] items = ItemFactory.createList(category, Engine.shopTable[shopType][1]);

            String[] nodes = new String[items.length];
            String[] goodsPrice = new String[items.length];
            String[] goodsDescriptions = new String[items.length];
            byte[] goodsList = new byte[items.length];

            for (int i = 0; i < items.length; i++) {
                goodsList[i] = getIconIndex(category, items[i]);
                nodes[i] = items[i].name;
                goodsPrice[i] = String.valueOf(items[i].price);
                goodsDescriptions[i] = items[i].description;
            }

            int selected = runListMenu(g, goodsList, nodes, goodsPrice, 6, goodsDescriptions, null);

            if (selected >= 0) {
                // Category 0 lists open the trade dialog in mode 2; all other categories use mode
                // 3.
                if (category == 0) {
                    showTradeDialog(g, 2, items[selected]);
                } else {
                    showTradeDialog(g, 3, items[selected]);
                }
            } else {
                exit = true;
            }
        }
    }

    private static void runEquipmentPanel(int equipId, boolean showDetail) {
        Graphics g = Engine.screenGraphics;

        int typeIndex = -1;
        int equipmentType = getEquipmentType(equipId);
        // A result of -1 (no match) exits before equipInfo is indexed.
        if (equipmentType <= 0) {
            return;
        }

        // 各装备类型的特效参数与主色
        int[][] equipInfo = {
            {}, {7, 1, 20, 25115}, {2, 4, 21, 10888211}, {3, 3, 20, 10763839},
            {8, 5, 20, 2651650}, {5, 3, 20, 10178700}, {4, 4, 20, 4693916}, 
            {5, 1, 20, 10106647}, {6, 3, 20, 7541642}, {6, 2, 20, 8466114},
            {7, 3, 20, 1729302}, {0, 5, 20, 6890270}, {7, 1, 20, 747837},
        };

        // equipInfo columns are passed in this order: particle type, particle count, the third
        // initParticles argument, and the base colour for the gradient.
        int type      = equipInfo[equipmentType][0];
        int count     = equipInfo[equipmentType][1];
        int[] colors  = GameUtil.gradient(10, equipInfo[equipmentType][3], 0);
        // The last of the 10 gradient colours is forced to black.
        colors[colors.length - 1] = 0x0000;

        int panelY = 0;
        int panelX = panelX2 + 0;
        int panelTop2 = panelY2;
        int panelW    = panelWidth - (0 );
        int panelH    = panelHeight;

        initParticles(count, type, equipInfo[equipmentType][2],
            new int[]{panelX, panelTop2, panelW, panelH});

        Item equipment = ItemFactory.create(0, equipId);
        Image equipImg = Engine.loadImage("/u_hv" + equipmentType + ".png");

        String[] descLines = GameUtil.wrapText(equipment.description, '|', panelW - 20);
        int scrollPixel = 0;

        drawBorderBox(g, true, true);
        drawTabBar(g, equipment.name, 6);
        boolean exit = false;
        while (!exit) {
            drawRoundedFrame(g, panelX2, panelY2, panelWidth, panelHeight, colors, true);
            //装备图
            g.drawImage(equipImg, panelX + panelW / 2, panelTop2 + 9, Graphics.HCENTER | Graphics.TOP);
            // scrollPixel advances once per frame. It drives both the scrolling description and
            // the particle update.
            drawScrollingItems(g, scrollPixel++, descLines,
                panelX2 + 0, panelY2 + 0 + 94,
                panelWidth - (0 ), 50, colors[0], 16777215);

            updateParticles(g, scrollPixel);
            KeyInput.beginFrame();
            if (KeyInput.confirmPressed()) {
                if (showDetail) {
                    showTradeDialog(g, 2, equipment);
                }
                exit = true;
            } else if (KeyInput.backPressed()) {
                exit = true;
            }
            KeyInput.endFrame();
            painter.flush();
            Engine.nextFrame();
        }
        // Particles are cleared on every exit path of the loop, including backing out.
        clearParticles();
    }

    /**
     * 按装备编号查找装备类型，找不到返回 -1
     */
    private static int getEquipmentType(int equipId) {
        int equipmentType = -1;
        // Row 0 is skipped, so a match can only return type 1 or higher. The equipment id is
        // compared with the byte codes in the table, and the first matching row wins.
        for (int e = 1; e < F_EQUIPMENT_TYPE.length; e++) {
            for (int wo = 0; wo < F_EQUIPMENT_TYPE[e].length; wo++) {
                if (equipId == F_EQUIPMENT_TYPE[e][wo]) {
                    equipmentType = e;
                    break;
                }
            }
            if (equipmentType > 0) {
                return equipmentType;
            }
        }
        return equipmentType;
    }

    /** 功能占位页 */
    private static void drawPlaceholder(Graphics g, int shopType) {
    }

    public static void initBattle() {
        GameState gs = Engine.gameState;
        int count = 0;
        // display only first 4 active members
        for (int i = 0; i < gs.memberCount; i++) {
            // Only the first four active members are counted. count<=3 is checked before the
            // increment, so count stops at 4.
            if (Engine.gameState.members[i].active && count <= 3) {
                count++;
            }
        }

        heroImg = new Hero[count];
        int filled = 0;
        // The second pass uses the same cap and order, so it fills the array sized by the first
        // pass exactly.
        for (int i = 0; i < gs.memberCount; i++) {
            if (Engine.gameState.members[i].active && filled <= 3) {
                heroImg[filled++] = Engine.gameState.members[i];
            }
        }

        // There is one background number per stage. The table has 52 entries, so stageIndex must
        // stay within 0..51, and each entry is a background file number from 1 to 4.
        final byte[] xy = new byte[]{
            1, 1, 2, 1, 3, 1,
            3, 3, 4, 2, 4, 4,
            2, 2, 3, 3, 4, 1,
            4, 2, 3, 2, 3, 4,
            3, 2, 3, 3, 4, 4,
            1, 4, 2, 1, 3, 2,
            2, 3, 3, 3, 3, 3,
            3, 3, 3, 3, 2, 2,
            2, 4, 4, 4};

        battleBgImage = null;
        //创建一个精灵类
        u_b12 = new GameCanvas("u_b12", 0, true);
        //创建图片
        battleBgImage = Engine.loadImage("/battle_" + xy[Engine.stageIndex] + ".png");
    }

    public static void releaseBattle() {
        // Requires a prior initBattle. Otherwise u_b12 is null here.
        u_b12.release();
        u_b12 = null;
        battleBgImage = null;
        //内存回收
        Engine.freeResources(2);
    }

    /**
     * 在顶部状态栏显示一条文字
     */
    public static void showStatusMessage(String text) {
        uiStr = text;
        Graphics g = Engine.screenGraphics;
        g.setColor(0);
        // Clears the 240x30 top strip to black before the new text, so a shorter message leaves no
        // trace of the old one.
        g.fillRect(0, 0, 240, 30);
        drawStatusMessage(g);
    }

    private static void drawStatusMessage(Graphics g) {
        if (uiStr != null && uiStr != "") {
            int textX = 16;
            int textY = 11;
            g.setColor(16777215);
            painter.drawString(g, uiStr, 16, 19 - scrollY, 2);
            return;
        }
    }

    /**
     * 多目标选择界面
     * @return 选中的目标数组；取消时返回 null
     */
    public static HeroStats[] selectTargets(HeroStats[] targets, int maxSelect, boolean canBack, boolean drawTargetBar) {
        // Returns an empty array, not null, when there is nothing to pick. Null means only that
        // the player backed out.
        if (targets.length == 0 || maxSelect == 0) {
            return new HeroStats[0];
        }
        Graphics g = Engine.screenGraphics;
        if (targets.length == 0 || maxSelect == 0) {
            return new HeroStats[0];
        }
        KeyInput.reset();
        // Never selects more targets than exist, so the wrap-around below cannot select an index
        // twice.
        int selectCount = Math.min(maxSelect, targets.length);
        Vector Selectcunsing = new Vector();
        int index = 0;
        int unit_id = index;
        showStatusMessage(targets[unit_id].name);

        boolean done = false;
        while (!done) {
            KeyInput.beginFrame();
            if (KeyInput.keyPressed(1)) {
                unit_id--;
                if (unit_id < 0) {
                    unit_id += targets.length;
                }
                showStatusMessage(targets[unit_id].name);
            } else if (KeyInput.keyPressed(16)) {
                unit_id = (unit_id + 1) % targets.length;
                showStatusMessage(targets[unit_id].name);
            } else if (KeyInput.confirmPressed()) {
                for (int i = 0; i < targets.length; i++) {
                    if (targets[i].selected) {
                        Selectcunsing.addElement(targets[i]);
                    }
                }
                done = true;
            } else if (canBack && KeyInput.backPressed()) {
                for (int i = 0; i < targets.length; i++) {
                    targets[i].selected = false;
                }
                KeyInput.endFrame();
                return null;
            }
            KeyInput.endFrame();
            // 从当前目标起连续选中 selectCount 个（越界时从头绕回）
            for (int i = 0; i < targets.length; i++) {
                // Selects selectCount targets in a row from unit_id, wrapping past the end. For
                // example, with 5 targets, unit_id 3 and selectCount 3, the threshold is
                // 3-(5-3)=1, so indices 1 and 2 are cleared and 3, 4 and 0 are selected.
                if (i >= selectCount - (targets.length - unit_id) && (i < unit_id || i >= unit_id + selectCount)) {
                    targets[i].selected = false;
                } else {
                    targets[i].sprite.setAction(0, false);
                    targets[i].selected = true;
                }
            }

            if (targets[unit_id] instanceof Hero) {
                selectedHero = (Hero) targets[unit_id];
            }
            drawBackground(g, true);
            if (drawTargetBar) {
                Image pcimg = Engine.loadImage("/u_b14.png");
                painter.drawRegion(pcimg, targets[unit_id].portraitIndex * 52, 0, 52, 52, 0, 94, 134, 0);
                drawRing(g, 26, menuHeight, 0, 5, 68, 67, false);
                drawTargetHp(targets[unit_id]);
            }
            painter.flush();
            Engine.nextFrame();
        }

        // Clears every flag before returning, so the next call starts with no stale selection.
        for (int i = 0; i < targets.length; i++) {
            targets[i].selected = false;
        }
        HeroStats[] selectedunit = new HeroStats[Selectcunsing.size()];
        for (int i = 0; i < Selectcunsing.size(); i++) {
            HeroStats hero = (HeroStats) Selectcunsing.elementAt(i);
            selectedunit[i] = hero;
        }

        return selectedunit;
    }

    public static void drawTargetHp(HeroStats mcon) {
        //画血
        Image redBarImg = Engine.loadImage("/u_b4.png");
        painter.drawRegion(redBarImg, 34, 0, 34, 36, 0, 206, 0, 0);
        // The fill height is scaled to the 36 px bar. For example, hp 50 of maxHp 200 gives 9 px.
        // maxHp must not be 0, or the integer division throws.
        int aa = 36 * mcon.hp / mcon.maxHp;
        // The fill is cut from the bottom of the source, so the bar empties from the top down.
        painter.drawRegion(redBarImg, 0, 36 - aa, 34, aa, 0, 206, 36 - aa, 0);
        drawProgressBar(Engine.screenGraphics, 2, 0, toNumberBytes(String.valueOf(mcon.hp)), 223, 25, 2);
    }

    public static Hero selectedHero;

    /** 选择要对目标执行的操作，取消时返回 -1 */
    public static int selectBattleTarget(Hero mcon) {
        boolean rightAligned = true;
        u_b12.play(0, true, false, true, false, 120, 137);

        Graphics g = Engine.screenGraphics;
        boolean done = false;
        while (!done) {
            KeyInput.beginFrame();
            if (KeyInput.keyPressed(64)) {
                counter = moveCursorOrbit(g, counter, -1, mcon);
            } else if (KeyInput.keyPressed(4)) {
                counter = moveCursorOrbit(g, counter, 1, mcon);
            } else if (KeyInput.confirmPressed()) {
                done = true;
            } else if (KeyInput.backPressed()) {
                // counter is static and persists between calls. Only backing out resets it to 0;
                // confirm returns the ring index it was left at.
                counter = 0;
                return -1;
            }
            KeyInput.endFrame();
            drawBackground(g, rightAligned);
            drawTargetHp(mcon);
            Image pcimg = Engine.loadImage("/u_b14.png");
            painter.drawRegion(pcimg, mcon.portraitIndex * 52, 0, 52, 52, 0, 94, 134, 0);
            u_b12.draw(g, 0, 0);
            u_b12.advance();
            drawRing(g, 26, menuHeight, counter, 5, 68, 67, true);
            painter.flush();
            Engine.nextFrame();
        }
        return counter;
    }

    public static int counter = 0;

    // 播放图标环转动一格的动画，返回新的光标位置
    private static int moveCursorOrbit(Graphics g, int cursor, int direction, Hero mcon) {
        int pos = 0;
        int idx = cursor;
        int moveCount = 0;
        // Plays one frame per orbitOffsets row, so the turn animation always lasts six frames
        // before the new index is returned.
        while (moveCount < orbitOffsets.length) {
            // The cursor index changes only on the fifth of the six animation frames; the other
            // frames just move the ring. Adding 5 until the value is non-negative wraps it, so
            // cursor 0 moving -1 gives 4.
            if (moveCount == 4) {
                for (pos = idx + direction; pos < 0; pos += 5) {
                }
                idx = pos % 5;
            }
            // The orbit row sets the ring radius and an angle offset that is mirrored by
            // direction. Frame 1 with direction -1 gives radius 20 and start angle 90-30=60.
            xCoord = orbitOffsets[moveCount][0];
            menuHeight = 90 + orbitOffsets[moveCount][1] * direction;
            CURSOR = idx;

            drawBackground(g, true);
            Image pcimg = Engine.loadImage("/u_b14.png");
            painter.drawRegion(pcimg, mcon.portraitIndex * 52, 0, 52, 52, 0, 94, 134, 0);
            drawTargetHp(mcon);
            drawRing(g, xCoord, menuHeight, CURSOR, 5, 68, 67, true);
            moveCount++;
            Engine.painter.flush();
            Engine.nextFrame();
        }
        return idx;
    }

    private static void drawRing(Graphics g, int radius, int startAngle, int cursor, int count, int width, int height,
            boolean active) {
        drawRingAt(88, 133, radius, startAngle, cursor, count, width, height, active);
    }

    // 以 (centerX, centerY) 为圆心画一圈图标，坐标用 4096 倍定点数计算
    private static void drawRingAt(int centerX, int centerY, int radius, int startAngle, int cursor, int count,
            int width, int height, boolean active) {
        Object frame = null;
        Image image;
        if (!active) {
            image = Engine.loadImageVariant("/u_b3.png", 5);
        } else {
            image = Engine.loadImage("/u_b3.png");
        }
        // The ring is spaced evenly: 5 icons give 72 degrees each. The icon frame (cursor+k)%count
        // rotates which icon sits in each slot.
        int step = 360 / count;
        // Drawn from the last slot down, so slot 0 is painted last and overlaps its neighbours.
        for (int k = count - 1; k >= 0; k--) {
            // width*2048/4096 adds half the width to the centre. With centerX 88 and width 68 the
            // ring centre is x 122, before the radius term is added.
            int px = (centerX * 4096 + radius * cos(-startAngle + k * step) + width * 2048) / 4096;
            int py = (centerY * 4096 + radius * sin(-startAngle + k * step) + height * 2048) / 4096;
            // Icons are 22x22 frames in one strip, and each is placed 13 px left of and above its
            // computed point.
            painter.drawRegion(image, 22 * ((cursor + k) % count), 0, 22, 22, 0, px - 13, py - 13, 0);
        }
    }

    // 查表求余弦（角度制）
    private static int cos(int angle) {
        // Negative angles are raised by whole turns, so -72 is looked up as 288.
        for (; angle < 0; angle += 360) {
        }
        int deg = angle % 360;
        int offset = 0;
        int value;
        if (deg >= 0 && deg < 90) {
            // At 0 degrees this reads sinTable[90], so the table must hold at least 91 entries,
            // covering 0..90.
            value = sinTable[90 - deg];
        } else if (deg >= 90 && deg < 180) {
            value = -sinTable[deg - 90];
        } else if (deg >= 180 && deg < 270) {
            value = -sinTable[270 - deg];
        } else {
            value = sinTable[deg - 270];
        }
        return value;
    }

    // 查表求正弦（角度制）
    private static int sin(int angle) {
        for (; angle < 0; angle += 360) {
        }
        int deg = angle % 360;
        int offset = 0;
        int value;
        if (deg >= 0 && deg < 90) {
            value = sinTable[deg];
        } else if (deg >= 90 && deg < 180) {
            value = sinTable[180 - deg];
        } else if (deg >= 180 && deg < 270) {
            value = -sinTable[deg - 180];
        } else {
            // For 270..359 degrees the index 360-deg stays within 1..90.
            value = -sinTable[360 - deg];
        }
        return value;
    }
}
