import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleMenu {

  public static int textColor = 0x000000;
  public static int colorWhite = 0xffffff;
  public static int breakX = 0;
  public static int selectedIndex = 0;

  /**
   * Replaced by drawSpeechBubble with dispSpeed*70 and passed to Engine.pause after each full box.
   */
  public static int maxValue=0x2710;
  
  /**
   * Read once when the class is initialised; a later change to Engine.canvas is not picked up.
   */
  public static KeyInput painter = Engine.canvas;
  
  public static int scrollY = 0;
  public static int offsetY = 0;

  private static int panelX = 0;
  private static int panelY = 0;
  private static int panelWidth;
  private static int panelHeight;
  private static int panelX2;
  private static int panelY2;
  private static byte[] buffer;
  
  private static GameState currentMenu;

  /**
   * Parallel to labels: entry i here is the position for labels[i], so both must keep the same
   * order and length.
   */
  private static final int[][] buttonPositions = {
    { 0x79, 0x63 }, // 百会
    { 0x68, 0x78 }, // 巨骨
    { 0x7c, 0x7c }, // 璇玑
    { 0x7f, 0x8f }, // 曲池
    { 0x70, 0x90 }, // 伏兔
    { 0x78, 0xa2 }, // 地机
    { 0x6f, 0xbf }, // 大都
    { 0x80, 0xd1 }, // 膻中
    { 0x7a, 0xec }  // 脾关
  };

  private static final String[] labels = {
    "百会", // Baihui
    "巨骨", // Jugu
    "璇玑", // Xuanji
    "曲池", // Quchi
    "伏兔", // Futu
    "地机", // Diji
    "大都", // Dadu
    "膻中", // Danzhong
    "脾关"  // Piguan
  };

  private static Hero[] heroes = new Hero[0];
  
  private static Image background;
  
  public static int counter = 0;
  
  //Draw a dialogue box with title and text
  public static void showDialog(Graphics graphics,String title, String text) {
    // BOX_X works out to 32, centring the 176-wide box on a 240-wide screen.
    final int BOX_W = 176, BOX_H = 150, BOX_X = (240-BOX_W)/2, BOX_Y = 68;
    final int SPACE_Y = 20;

    String[] titleLines = GameUtil.splitText(title,'|', BOX_W-36);
    String[] lines = GameUtil.splitText(text,'|', BOX_W-36);
   
    drawButtonBackground(graphics,BOX_X,BOX_Y, BOX_W,BOX_H, 1);
 
    //Draw the title and text
    if (title != null) {     
      graphics.setColor(0xff0000);
      for (int i=0; i<titleLines.length; i++) {
        painter.drawString(graphics, titleLines[i], 120, BOX_Y+7, 17);
      }
    }
    if (text != null) {
      graphics.setColor(0x000000);
      for (int i=0; i<lines.length; i++) {
        painter.drawString(graphics, lines[i], BOX_X+10, BOX_Y+25+i*SPACE_Y+10, 6);
      }
    }
    painter.flush();

    // Blocks until confirm or cancel, one frame per poll.
    while (true) { 
      KeyInput.pollKeys();
      if (KeyInput.isConfirmPressed() || KeyInput.isCancelPressed()) break;
      KeyInput.clearKeys();  Engine.nextFrame();
    }    
  }

  private static int selectEquipment(Graphics graphics,String title, Item[] equipments,Hero hero,
                                 String[] texts,boolean cancel,int type) {
    final int WIDTH = 80, lineSpace = 24;
    final int lines = (texts.length>3? 3: texts.length);
    final int Hright = 85;
    final int X = 123, Y = 170, SUB_X = 52, SUB_Y = 97+3, SUB_W = 120, SUB_H = 34+3;

    // The list starts lower when there is a title, leaving room for it.
    int top = title==null? 150: 170;
    int currentLine = 0;
    int top_idx = 0;
    int key = 0;
    
    // Line 0 is the unequip entry and line n stands for equipments[n-1], so equipments needs at
    // least texts.length-1 items. Returns the chosen line, or -1 when cancel is allowed and
    // pressed.
    while (key == 0) {
      KeyInput.pollKeys();
      if (KeyInput.isPressed(1)) {
        if (currentLine > 0) {
          currentLine--;
          // Only `lines` rows (at most 3) are visible; top_idx scrolls the window so the cursor
          // stays inside it.
          if (currentLine < top_idx) top_idx--;
        }
      }
      else if (KeyInput.isPressed(16)) {
        if (currentLine < texts.length-1) {
          currentLine++;
          if (currentLine >= top_idx+lines) top_idx++;
        }
      }
      else if (KeyInput.isConfirmPressed()) key = 1;
      else if (cancel && KeyInput.isCancelPressed()) return -1;
     
      drawStatPanel(graphics,SUB_X,SUB_Y,SUB_W,SUB_H,hero);
      drawButtonBackground(graphics,X,Y,WIDTH,Hright, 1);
   
      if (title != null) {    
        drawButtonBackground(graphics,X,Y,WIDTH,Hright, 1);
        GameUtil.drawOutlinedString(graphics,title,X+WIDTH/2,top+10,16041596,0x363126,17);
      }
      for (int i=0; i<lines; i++) {
        int idx = top_idx+i;
        if (currentLine == idx) {
          GameUtil.drawHighlightedString(graphics,texts[idx],X+WIDTH/2,top+lineSpace*i+40-10,7546642,colorWhite,3);
        }
        else {
          graphics.setColor(textColor);
          painter.drawString(graphics,texts[idx],X+WIDTH/2,top+lineSpace*i+40-10,3);            
        }
      }

      currentLine = GameUtil.clamp(currentLine,0,texts.length);
      
      // print out equipment differences.
      Item E_old = hero.getEquipment(type);  // old equipment
      if (currentLine != 0) {
        if (E_old != null) {
          for (int i=0; i<getBasicStats(E_old).length; i++) {
            if (getBasicStats(E_old)[i] - getBasicStats(equipments[currentLine-1])[i] != 0) {
              // Shows new minus old from the wearer's view: old attackMin 12, new 15 gives
              // 12-15=-3, drawn as "+3". Row i sits 13 pixels below row i-1.
              drawDigitString(graphics,2,0,toGlyphIndices("" + (getBasicStats(E_old)[i] - getBasicStats(equipments[currentLine-1])[i] > 0 ? '-' : '+') + Math.abs(getBasicStats(E_old)[i] - getBasicStats(equipments[currentLine-1])[i])),SUB_X+36+23, 79+SUB_Y+13*i, 2);
            }
          }
        }
        else {
          for (int i=0; i<getBasicStats(equipments[currentLine-1]).length; i++) {
            if (getBasicStats(equipments[currentLine-1])[i] != 0) {
              drawDigitString(graphics,2,0,toGlyphIndices("" + (getBasicStats(equipments[currentLine-1])[i] < 0 ? '-' : '+') + getBasicStats(equipments[currentLine-1])[i]),SUB_X+36+23, 79+SUB_Y+13*i, 2);
            }
          }
        }
      }
      else {  //Unequip. Show removed stats.
        Item E_cur = hero.getEquipment(type);  // currently worn equipment
        if (E_cur != null) {
          for (int i=0; i<getBasicStats(E_cur).length; i++) {
            if (getBasicStats(E_cur)[i] != 0) {
              drawDigitString(graphics,2,0,toGlyphIndices("" + '-' + getBasicStats(E_cur)[i]),SUB_X+36+23, 79+SUB_Y+13*i, 2);
            }
          }
        }
      }
    
      KeyInput.clearKeys();
      painter.flush();
      Engine.nextFrame();
    }
   
    return currentLine;
  }

  public static void drawPopup(Graphics graphics,String text,int time,int type) {
	if (text.length() == 0) return;
	  
    final int BOX_W = 176,BOX_H = 30, BOX_X=(240-BOX_W)/2, BOX_Y=116;
          
    if (text == null) return;
    String[] lines = GameUtil.splitText(text,'|', BOX_W-36);

    //Draw the expand box
    if (type == 1) Engine.scene.paint(graphics);
    else if (type == 3) {
      if (background != null) renderFrames(0);
    }
    

    // Three-frame opening animation: the box grows to 44, 88 and 132 wide and 7, 14 and 21 high,
    // kept centred at 2/5 of the height, e.g. the last frame sits at (54, 119).
    for (int i=1; i<4; i++) {
      if (type == 3) { 
        drawBackground(graphics,true);
        drawButtonBackground(graphics,(240-44*i)/2,(320-7*i)*2/5,44*i,7*i,2);
      }
      else drawButtonBackground(graphics,(240-44*i)/2,(320-7*i)*2/5,44*i,7*i,0);
      painter.flush();
      Engine.nextFrame();
    }
    
    for (int i=0; i<lines.length; i++) {
      int cnt = 0;
      
      if (type == 3) drawButtonBackground(graphics,BOX_X,BOX_Y,BOX_W,BOX_H, 2);
      else drawButtonBackground(graphics,BOX_X,BOX_Y,BOX_W,BOX_H, 0);
      
    //Draw the text
      textColor = 0x000000;
      int X = 0;
      int lineHeight = graphics.getFont().getHeight()+2;
      int startX = BOX_X+(BOX_W-measureText(graphics,lines[i],1))/2;
      X = startX;
      for (int j=0; j<lines[i].length(); j++) {
        int charWidth = graphics.getFont().charWidth(lines[i].charAt(j));
        // A nonzero result is treated as the length of a colour tag: the index jumps past it,
        // minus one for the loop's own increment, and nothing is drawn for it.
        int colorChanged = parseColorTag(text, 0, charWidth, lineHeight, j);
        if (colorChanged != 0) {
          j += colorChanged-1;
          continue;
        }
        
        graphics.setColor(textColor);
        graphics.drawChar(lines[i].charAt(j),X,123-scrollY+offsetY,0);
        X += charWidth+1;
      }
      painter.flush();
    
      // A negative time waits for confirm with no limit; a positive time waits up to that many
      // frames, ignoring confirm in the first five; zero does not wait. Each line gets its own box
      // in turn.
      while (cnt++ < time || time < 0) {
        KeyInput.pollKeys();
        if ( KeyInput.isConfirmPressed() && (time <= 0 || cnt>5)) break;
        KeyInput.clearKeys();  Engine.nextFrame();
      }
    }
  }
  
  /**
   * Returns without drawing when the text is empty or the box cannot hold one line or the first
   * character.
   */
  public static void drawSpeechBubble(Graphics graphics,String Title,String text,int dispSpeed,int X,int Y,int BOX_W,int BOX_H, boolean leftRight) {
    if (text == null) return;
    if (text.length() == 0) return;  
    if (BOX_H < graphics.getFont().getHeight()) return;
    if (BOX_W < graphics.getFont().charWidth(text.charAt(0))) return;
      
    final int DELTA_Y = 2;
    final int MARGIN = 6;
  
    textColor = 0x000000;
    maxValue = dispSpeed * 70;
    
    //Draw the window
    drawButtonBackground(graphics,X,Y,BOX_W,BOX_H, 1);

    //Draw the Character name
    if (Title != null) {
      Image npcHead = Engine.loadImage("/u_26.png");
   
      graphics.setColor(0x000000);
      if (leftRight) {
        // Anchor 40 is BOTTOM|RIGHT, so the head's bottom-right corner sits at (BOX_W, Y-1); 36
        // below is BOTTOM|LEFT.
        graphics.drawImage(npcHead, BOX_W , Y-1, 40);
        painter.drawString(graphics,Title,BOX_W -npcHead.getWidth()/2,Y-npcHead.getHeight()/2-2-scrollY+offsetY,3);
      }
      else {
        graphics.drawImage(npcHead, 0, Y-1, 36);
        painter.drawString(graphics,Title,npcHead.getWidth()/2,Y-npcHead.getHeight()/2-2-scrollY+offsetY,3);
      }
    }
    
    // breakX and selectedIndex serve as the remaining width and height of the box, so callers
    // reading these public fields afterwards see what this call left.
    breakX = BOX_W -MARGIN*2;
    selectedIndex = BOX_H -MARGIN*2;
    
    int lineHeight = graphics.getFont().getHeight();
    int baseX = X+MARGIN+2;
    int baseY = Y+MARGIN+2;
    int fastThisBox = 0;
    
    for (int i=0; i<text.length(); i++) {        
      KeyInput.pollKeys();
      // The skip key switches to instant drawing only until the current box fills.
      if (KeyInput.isPressed(256)) fastThisBox = 1;
      int charWidth = graphics.getFont().charWidth(text.charAt(i));  

      int colorChanged = parseColorTag(text, 0, charWidth, lineHeight, i);
      if(colorChanged != 0) {
        i += colorChanged-1;
        continue;
      }
            
      //going to draw outside of textbox
      if (breakX < charWidth) { 
        selectedIndex -= (lineHeight+DELTA_Y);
        breakX = BOX_W -MARGIN*2;
        baseX = X+MARGIN+2;
        baseY += (lineHeight+DELTA_Y);
      }

      // A full box pauses, then clears and restarts at the top-left corner.
      if (selectedIndex <= lineHeight){ //Box is full: wait, then redraw the window

        fastThisBox = 0;
        painter.flush();
        Engine.pause(maxValue,0x100);

        drawButtonBackground(graphics,X,Y,BOX_W,BOX_H, 1);
        
        selectedIndex = BOX_H -MARGIN*2;
        breakX = BOX_W -MARGIN*2;
        baseX = X+MARGIN+2;
        baseY = Y+MARGIN+2;
      }
      
      if(fastThisBox == 0) {
        // Reveals each character through a clip that grows from a third to the full cell: a
        // 12-wide character with DELTA_Y 2 shows 4, 7, then 14 pixels. The white copy one pixel
        // down-right is drawn first, so the text colour lies on top.
        for (int sx=3; sx>0; sx--) {
          KeyInput.setClip(graphics,baseX,baseY,(charWidth+DELTA_Y)/sx,(lineHeight+DELTA_Y)/sx);
          graphics.setColor(colorWhite);
          graphics.drawChar(text.charAt(i),baseX+1,baseY+1,0);
          graphics.setColor(textColor);
          graphics.drawChar(text.charAt(i),baseX,baseY,0);
          KeyInput.resetClip(graphics); //restore the clip
          painter.flush();
        }
        Engine.sleep(70);
      }
      else {
        graphics.setColor(colorWhite);
        graphics.drawChar(text.charAt(i),baseX+1,baseY+1,0);
        graphics.setColor(textColor);
        graphics.drawChar(text.charAt(i),baseX,baseY,0);
      }

      baseX += charWidth+DELTA_Y;
      breakX -= (charWidth+DELTA_Y);
    }

    painter.flush();
    Engine.pause(maxValue,0x100);
  }
  
  public static void drawWrappedText(Page page,Graphics graphics,String text,int align, int mode,int baseX,int baseY, 
                                     int availableWidth, int availableHeight,int segmentWidth,int segmentHeight) {
    if (text == null) return;
    if (availableHeight < graphics.getFont().getHeight()) {
      System.out.println("Error: not enough HEIGHT to draw."); return;
    }
    if (availableWidth < graphics.getFont().charWidth(text.charAt(0))) {
      System.out.println("Error: not enough WIDTH to draw."); return;
    }
    
  
    final int alignment = mode;
    int curX, curY;
    
    boolean fastmode = false;
    
    breakX = availableWidth;
    selectedIndex = availableHeight;
    
    curX = baseX;
    curY = baseY;
    // Mode 0 fills rows left to right; mode 1 fills columns top to bottom starting at the right
    // edge and moving left, e.g. width 200 and segment 16 start 184 pixels right of baseX.
    if (alignment == 1) {
      curX += (availableWidth - segmentWidth);
    }
    

    for (int i=0; i<text.length(); i++) {       
      int colorChanged = parseColorTag(text, mode, segmentWidth, segmentHeight, i);
      if(colorChanged != 0) {
        i += colorChanged-1;
        continue;
      }
      
      //going to draw outside of textbox
      
      if (alignment == 0) {
        if (breakX < segmentWidth) {
          selectedIndex -= segmentHeight;
          breakX = availableWidth;
          curX = baseX;
          curY += segmentHeight;          
        }
  	    // A full page waits for confirm, then repaints the page and restarts from the first cell.
  	    if (selectedIndex < segmentHeight) {  //Redraw the page
      
          fastmode = false;
          painter.flush();
          
          Engine.waitForConfirm();
          page.paint(graphics);
     
          selectedIndex = availableHeight;
          breakX = availableWidth;
          curX = baseX;
          curY = baseY;
        }
      }
      else {
        if (selectedIndex < segmentHeight) { 
          breakX -= segmentWidth;
          selectedIndex = availableHeight;
          curY = baseY;
          curX -= segmentWidth;
        }
  	    if (breakX < segmentWidth) {  //Redraw the page
      
          fastmode = false;
          painter.flush();
          
          Engine.waitForConfirm();
          page.paint(graphics);
     
          selectedIndex = availableHeight;
          breakX = availableWidth;
          curX = baseX + (availableWidth - segmentWidth);
          curY = baseY;
        }
      }
      if (fastmode == false) {
        for(int sx=3; sx>0; sx--) {
          KeyInput.setClip(graphics,curX,curY,(segmentWidth+2)/sx,(segmentHeight+2)/sx);
          graphics.setColor(colorWhite);
          graphics.drawChar(text.charAt(i),curX+1,curY,0);
          graphics.setColor(textColor);
          graphics.drawChar(text.charAt(i),curX,curY,0);
          KeyInput.resetClip(graphics); //restore the clip
          painter.flush();
        }
        Engine.sleep(2*60);
      }
      else {
        graphics.setColor(colorWhite);
        graphics.drawChar(text.charAt(i),curX+1,curY,0);
        graphics.setColor(textColor);
        graphics.drawChar(text.charAt(i),curX,curY,0);
      }
      if (alignment == 0) {
        curX += segmentWidth;
        breakX -= segmentWidth;
      }
      else {
        curY += segmentHeight;
        selectedIndex -= segmentHeight;
      }
    }

    painter.flush();
    Engine.waitForConfirm();
  }
  
  //Draw lines of text in a scrollable list.
  public static void showScrollableText(Graphics graphics,String str,boolean centered) {
	graphics.setFont(KeyInput.font);
    String[] lines = GameUtil.splitText(str,'|', 215);
    // Visible rows fit in the screen height minus 16, e.g. line height 19 gives 16 rows.
    int LINES = (320-16)/KeyInput.lineHeight;
    int topLine = 0;
    
    boolean end = false;    
    while (!end) {
      KeyInput.pollKeys();
      
      drawButtonBackground(graphics,0,0,240,320,1);
   
      graphics.setColor(0x000000);
      for (int i=0; i<LINES&&topLine+i<lines.length; i++) {
        if (centered) painter.drawString(graphics,lines[topLine+i],240/2,10+i*KeyInput.lineHeight,1);
        else painter.drawString(graphics,lines[topLine+i],10,10+i*KeyInput.lineHeight,0);
      }      
      drawCornerDecor(graphics,0,0,240,320,false,true,false);
      
      if (KeyInput.isHeld(1)) {
        if (topLine > 0) topLine--;
      }
      // Cancel is only checked while the down key is not held.
      if (KeyInput.isHeld(16)) {
        if (topLine+LINES < lines.length) topLine++;
      }
      else if (KeyInput.isCancelPressed()) {
        end = true;
      }
      KeyInput.clearKeys(); painter.flush();
      Engine.sleep(60);
    }
  }  

  public static void initLayout() {

    currentMenu = Engine.gameState;

    panelX=32;
    panelY=56;
    // Gives panelX2 40, panelWidth 160, panelY2 88 and panelHeight 152. Reads Engine.gameState, so
    // call it after that is set.
    panelX2 = panelX + 8;
    panelWidth = 240 - panelX2 * 2;
    panelY2 = panelY + 32;
    panelHeight = 208 - panelY2 - 24+panelY;
    if (GameUtil.useAlternateMenu()){
        buffer = new byte[]{0, 1, 2, 3, 10, 6};
      } else {
        buffer = new byte[]{0, 1, 2, 3, 4, 6};
      }
  }

  public static boolean sendPurchase(Graphics g, int item) {
    StringBuffer pn = new StringBuffer();
    pn.append(GameUtil.purchasePrompt);
    pn.append(GameUtil.purchaseNames[item]);
    pn.append(GameUtil.getPurchaseSuffix((byte)2));
    // Returns true only when the dialog is confirmed and the message send succeeds; item indexes
    // both purchaseNames and purchaseSuccessTexts.
    if( showMessageDialog(g, pn.toString(), true) ) {
      boolean sendResult = GameUtil.sendPurchaseMessage(item);
      if(sendResult){
        Engine.onPurchase(item);
        drawPopup(g, GameUtil.purchaseSuccessTexts[item], -1, 2);
        return true;
      } else {
        drawPopup(g, "信息发送失败", -1, 2);
      }
    }else{
      drawPopup(g, "没有进行付费操作", -1, 2);
    }
    
    return false;
  }

  // Draw comparison and stats of an equipment object.
  public static void drawEquipCompare(Graphics g, int[] B_new, boolean plus, Hero hero, Item wearing, boolean bg_trans) {
    if (hero == null) return;
    Engine.loadImage("/u_8.png");
    Image statIcons = Engine.loadImage("/u_20.png");
    // wearing is dereferenced here, so it must not be null; an empty slot compares against all
    // zeros.
    Item equipped = hero.getEquipment(wearing.slot);
    
    int[] B_current = new int[B_new.length];
    if (equipped == null) for (int i=0; i<B_new.length; i++) B_current[i] = 0;
    else B_current = getFullStats(equipped);
    
    String[] strings = new String[B_new.length];
    for (int i=0; i<B_new.length; i++) {
      // A positive difference gets '+' and anything else gets a space before its own sign, e.g.
      // 12-5 gives "+7", 3-5 gives " -2", 0 gives " 0".
      if (plus) strings[i] = ((B_new[i] - B_current[i] > 0) ? '+' : ' ') + "" + (B_new[i] - B_current[i]);
      else strings[i] = "" + (B_new[i] - B_current[i]);
    }
    
    final int SUB_W = 128-15, SUB_H = 130, SUB_X = 56, SUB_Y = 95;
    final int offset = 15;
    final byte[][] BS = new byte[][] 
      { { 6 }, { 7 }, { 8 }, { 9 }, 
        { 3 }, { 1 }, { 2 } };
    final int iLen = 7; // the number of stat rows
    final int width = 26; // stat icon width
    final int left = 61; // icons x value
    final int top = 100; // icons y value
    final int width2 = statIcons.getHeight(); // stat icon height
    final int lineSpace = 15;

    boolean end = false;
    int color;
    int xp; // x - position
    int yp; // y - position
    while (!end) {
      KeyInput.pollKeys();
      
      // Draw the panel
      if (!bg_trans) 
        drawButtonBackground(g,SUB_X,SUB_Y,SUB_W+offset,SUB_H, 0);
        
      drawSideArrows(g,SUB_X,SUB_Y,SUB_W+offset,SUB_H);
      
      // Draw the stat icons.
      for (int i=0; i<iLen; i++) {
        color = 1; 
        yp = top + lineSpace*i;
        for (int j=0; j<BS[i].length; j++) {
          xp = left + j*width;
          painter.drawRegion(statIcons, BS[i][j]*width, 0, width, width2, 0, xp, yp, 0);
        }
        if (i==0) {
          // Row 0 pairs entries 0 and 1 and row i reads entry i+1, so seven rows read indexes 0 to
          // 7; B_new needs eight entries, the length getFullStats returns.
          if ((B_new[0]-B_current[0]!=0)||(B_new[1]-B_current[1]!=0)) 
            if (bg_trans) color = 1;
            else color = 2;
          drawDigitString(g,color,0,toGlyphIndices(strings[0] + '/' + strings[1]),179, yp+2, 1);
        }
        else {
          if ((B_new[i+1]-B_current[i+1])!=0) 
            if (bg_trans) color = 1;
            else color = 2;
          drawDigitString(g,color,0,toGlyphIndices(strings[i+1]),179, yp+2, 1);
        } 
      }
      
      // Handle the key press.
      if (KeyInput.isCancelPressed()) {
        end = true;
      }
      else if (KeyInput.isConfirmPressed()) {
        // Confirm closes the panel whether or not equipping succeeds; on refusal the hero's
        // message is shown instead.
        end = true;
        if (hero.canEquip(0,wearing)) {
          hero.equip(wearing.slot,wearing);
          drawPopup(g,"装备成功",-1,2);
          drawSideArrows(g,SUB_X,SUB_Y,SUB_W+offset,SUB_H);
        }
        else {
          drawPopup(g,hero.message,-1,2);
        }
      }
      KeyInput.clearKeys();
      painter.flush();
      Engine.nextFrame();
    }
  }
  
  // Draw a stat panel; the last two values are divided by 100 before drawing.
  public static void drawStatBars(Graphics g, int[] stats, boolean plus, int gender, boolean alternatePanel) {
    
    // Divides the caller's array in place, so the last two entries are changed after return, and
    // passing the same array twice divides them by 100 again.
    stats[stats.length-2] /= 100; stats[stats.length-1] /= 100;
    Image statWindow = Engine.loadImage("/u_8.png");
    Image statIcons = Engine.loadImage("/u_20.png");
    String[] strings = new String[stats.length];
    for (int i=0; i<stats.length; i++) {
      if (plus && stats[i] >= 0) strings[i] = '+' + "" + stats[i];
      else strings[i] = "" + stats[i];
    }
    final int SUB_W = 128, SUB_H = 128, SUB_X = 56, SUB_Y = 96;
    final int offset = 10;
    final byte[][] BS = new byte[][] 
      { { 6 }, { 1 }, { 2 }, 
        { 7 }, { 8 }, { 9 } };
    final int iLen = 6;
    final int width = 26;
    final int left = 66;
    final int top = 96 + offset;
    final int width2 = statIcons.getHeight();
    final int lineSpace = 15;

    int xp, yp;
    int color;
    if (alternatePanel) drawButtonBackground(g,SUB_X,SUB_Y,SUB_W,SUB_H, 2);
    else drawButtonBackground(g,SUB_X,SUB_Y,SUB_W,SUB_H, 1);

    // The title image holds four strips stacked vertically and gender picks one, so gender must be
    // 0 to 3.
    int TITLE_Y = (statWindow.getHeight()/4);
    painter.drawRegion(statWindow,0,gender*TITLE_Y,statWindow.getWidth(),TITLE_Y,0, SUB_X+(SUB_W-statWindow.getWidth())/2, SUB_Y+offset, 0);

    // Draw stats.
    for (int i=0; i<iLen; i++) {
      color = 1;
      yp = top + lineSpace * i + 20;
      for (int j=0; j<BS[i].length; j++) {
        xp = left + j*width;
        painter.drawRegion(statIcons, BS[i][j]*width, 0, width, width2,0, xp, yp, 0);
      }
      if (i==0) {
        // Row 0 shows stats[0]/stats[1] together and every later row i shows stats[i+1], so six
        // rows read seven entries and stats needs at least seven.
        if (((stats[i] != 0) || (stats[i+1] != 0)) && !alternatePanel) color = 0;
        drawDigitString(g,color,0,toGlyphIndices(strings[i] + '/' + strings[i+1]),174, yp+2, 1);
      }
      else {
        if (stats[i+1] != 0 && !alternatePanel) color = 2;
        drawDigitString(g,color,0,toGlyphIndices(strings[i+1]),174, yp+2, 1);
      } 
    }

    painter.flush();
    waitForKey(false);
  }

  // Return the stats of an equipment item shown in the equipment list.
  private static int[] getBasicStats(Item E) {
    // Integer division drops the remainder, e.g. hitRate 1550 shows as 15. The array order is the
    // row order in the equipment panel.
    return new int[] {E.attackMin, E.attackMax, E.defence, E.hitRate/100, E.dodgeRate/100, E.agility};
  }
  
  private static int[] getFullStats(Item E) {
    // The first six entries match getBasicStats in order; the two magic stats follow.
    return new int[] {E.attackMin, E.attackMax, E.defence, E.hitRate/100, E.dodgeRate/100, E.agility, E.magicAttack, E.magicDefence};
  }
  
}
