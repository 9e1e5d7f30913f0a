import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static helpers that draw menus and dialogs for a fixed 240x320 screen. Each dialog method blocks
 * in its own loop of poll keys, draw, flush and wait one frame until a confirm or back key ends
 * it.
 */
public class BattleMenu 
{
	public static int textColor = 0;
	public static int colorWhite = 0xFFFFFF;
	public static GameCanvas painter = Engine.canvas;
	public static int scrollY = 0;
	public static int offsetY = 0;
	private static byte[] cachedBytes;
	private static int state = 0;
	public static int coins = 0;
	public static int counter = 0;

	private static void drawCyclingLabels(Graphics g, int tick, String[] labels, int x, int y, int width, int height)
	{
		int period = 22;
		int holdTicks = 10;
		int lineGap = 24;
		int baseY = y + height / 2;
		
		drawButtonBackground(g, x, y, width, height, 1);
		
		if (labels == null) {
			return;
		}
		
		// Each label owns 22 ticks: 10 ticks still, then 11 ticks sliding. With 3 labels the cycle
		// is 66 ticks, and tick 50 gives phase 50, label 2, offset 6. An empty array divides by
		// zero here, so labels must be non-empty.
		int phase = tick % (period * labels.length);
		int idx = phase / period;
		int offset = phase % period;
		
		g.setColor(0xFF0000);
		GameCanvas.setClip(g, x, y + 2, width, height - 4);
		
		// after the hold time both labels slide up together
		if (offset > holdTicks && labels.length > 1) {
			// Both labels rise 2px per tick after the hold. At offset 15 the shift is 10px, and
			// the next label sits 24px lower until it reaches baseY.
			baseY -= (offset - holdTicks) * 2;
			// After the last label, the next label wraps to the first.
			int nextIdx = (idx + 1 < labels.length) ? idx + 1 : 0;
			painter.drawString(g, labels[nextIdx], x + width / 2, baseY + lineGap - scrollY + offsetY, 3);
		}
		
		painter.drawString(g, labels[idx], x + width / 2, baseY - scrollY + offsetY, 3);
		GameCanvas.resetClip(g);
	}

	private static void drawVerticalText(Graphics g, int tick, String text, int x, int y, int width, int height, boolean clipLine)
	{
		int fontH = 20;
		int charW = 5;

		if (text == null) {
			return;
		}
		
		int totalH = text.length() * fontH + height;
		// This reads as (tick % (totalH / 5)) * 5 - height, so the text starts one box height
		// below the top and rises 5px per tick. With 4 chars and height 60, totalH is 140, there
		// are 28 steps, and offset runs from -60 to 75.
		int offset = (tick % (totalH / charW) * charW) - height;
		GameCanvas.setClip(g, x, y, width, height);
		
		for (int i = 0; i < text.length(); i++) {
			if (clipLine) {
				// Only characters within 10px of the box are drawn. Without clipLine every
				// character is drawn once at a fixed position.
				if ((i * fontH - offset > -10) && (i * fontH - offset < height + 10)) {
					g.setColor(0xFFFF00);
					g.drawChar(text.charAt(i), x, y - offset + i * fontH, 0);
				}
			} else {
				g.setColor(0xFFFF00);
				g.drawChar(text.charAt(i), x, y + i * fontH, 0);
			}
		}
		GameCanvas.resetClip(g);
	}

	private static void drawScrollingItems(Graphics g, int tick, String[] items, int x, int y, int width, int height, int textColor, int bgColor)
	{
		int step = 23;
		int charW = 1;

		if (items == null) {
			return;
		}
		
		int totalH = items.length * step + height;
		// charW is 1 here, so the list rises 1px per tick and loops after items.length * 23 +
		// height ticks.
		int offset = (tick % (totalH / charW) * charW) - height;
		GameCanvas.setClip(g, x, y, width, height);
		
		for (int i = 0; i < items.length; i++) {
			// Rows closer than 11px to the box edges are drawn so that rows entering or leaving
			// are partly shown.
			if ((i * step - offset > -11) && (i * step - offset < height + 11)) {
				GameUtil.drawBorderedString(g, items[i], x + width / 2, y - offset + i * step, textColor, bgColor, 3);
			}
		}
		
		GameCanvas.resetClip(g);
	}
	
	public static void showLoadingProgress(int percent)
	{
		Graphics g = Engine.buffer;
		
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		
		Image barImg = Engine.loadImage("/u_loading.png");
		// The image holds two bar states side by side, so one state is half the image width.
		int barW = barImg.getWidth() / 2;
		int barH = barImg.getHeight();
		
		int barX = (240 - barW) / 2;
		int barY = (320 - barH) / 2;
		
		// percent is expected to be 0..100. With barH 100 and 40%, fillH is 40, which reveals the
		// bottom 40 rows.
		int fillH = barH * percent / 100;
		
		g.setColor(0xFFFFFF);
		GameCanvas.setClip(g, barX, barY, barW, barH);
		g.drawImage(barImg, barX, barY, 0);
		
		// the filled half of the image is revealed from the bottom up
		GameCanvas.setClip(g, barX, barY + barH - fillH, barW, fillH);
		
		// Drawing at barX - barW places the right half of the image over the bar, and the clip
		// shows only its bottom part.
		g.drawImage(barImg, barX - barW, barY, 0);
		
		GameCanvas.setClip(g, 0, 0, 240, 320);
		
		String pct = new StringBuffer().append(String.valueOf(percent)).append('%').toString();
		GameUtil.drawBorderedString(g, pct, 240 / 2, (barY + barH) + 10, 0x551704, 0xFA941B, 3);
		
		String info = Engine.loadingTips[Engine.tipIndex];
		GameUtil.drawBorderedString(g, info, 240 / 2, (barY + barH) + 35, 0x551704, 0xFA941B, 3);
		
		painter.flush();
		// Each call blocks 50ms so the progress screen stays visible between loading steps.
		Engine.sleep(50L);
	}
	
	/**
	 * Blocks until confirm, which returns true, or back, which returns false. Other keys are
	 * cleared each frame.
	 */
	private static boolean waitForKey(boolean usePaged)
	{
		boolean confirmed = false;
		boolean done = false;
		
		while (!done)
		{
			GameCanvas.pollKeys();
			
			if (GameCanvas.isConfirmPressed()) {
				confirmed = true;
				done = true;
			} else if (GameCanvas.isBackPressed()) {
				confirmed = false;
				done = true;
			}
			
			Engine.waitFrame();
			GameCanvas.clearKeys();
		}
		
		return confirmed;
	}
	
	private static boolean showMessageDialog(Graphics g, String text, boolean centered)
	{
		drawScreenBackground(g, true, false);
		
		String[] lines = GameUtil.splitLines(text, '|', 195);
		// Text shorter than a full screen is drawn as it is; anything longer scrolls.
		int maxLines = 320 / GameCanvas.fontHeight;
		
		int startLine = 0;
		boolean exit = false;
		boolean confirmed = false;
		
		while (!exit)
		{
			GameCanvas.pollKeys();
			g.setColor(textColor);
			
			int startY;
			
			if (lines.length < maxLines)
			{
				// The integer division happens before the multiply. With maxLines 16 and 6 lines,
				// 10 / 5 = 2, so the text starts 2 font heights below 6.
				startY = 6 + (maxLines - lines.length) / 5 * GameCanvas.fontHeight;
				
				for (int i = 0; i < lines.length; i++)
				{
					if (centered) {
						painter.drawString(g, lines[i], 120, startY + i * GameCanvas.fontHeight, 17);
					} else {
						painter.drawString(g, lines[i], 18, startY + i * GameCanvas.fontHeight, 0);
					}
				}
			}
			else
			{
				startY = 6;
				
				for (int i = 0; i < maxLines; i++)
				{
					if (centered) {
						painter.drawString(g, lines[startLine + i], 120, startY + i * GameCanvas.fontHeight, 17);
					} else {
						painter.drawString(g, lines[startLine + i], 18, startY + i * GameCanvas.fontHeight, 0);
					}
				}
				
				drawScrollArrows(g, 10, 7, 220, 318, 2, false);
				
				// Keys 1 and 16 scroll up and down while held. startLine stays within
				// 0..lines.length - maxLines, so the window never reads past the array.
				if (GameCanvas.isKeyHeld(1) && startLine > 0) {
					startLine--;
				}
				
				drawScrollArrows(g, 10, 7, 220, 318, 4, false);
				
				if (GameCanvas.isKeyHeld(16) && startLine < lines.length - maxLines) {
					startLine++;
				}
			}
			
			if (GameCanvas.isSelectPressed()) {
				confirmed = true;
				exit = true;
			} else if (GameCanvas.isBackPressed()) {
				confirmed = false;
				exit = true;
			}
			
			GameCanvas.clearKeys();
			painter.flush();
			Engine.waitFrame();
		}
		
		return confirmed;
	}
	
	private static boolean showTradeDialog(Graphics g, int mode, Item item)
	{
		GameState st = Engine.gameState;
		int dlgW = 128;
		int dlgH = 128;
		int mainX = 56;
		int mainY = 96;
		
		int[] boxColors = {0xCB9641, 0x3A1A06, 0x742813};
		int[] primaryColors = {0x717171, 0xB6B6B6};
		
		boolean confirmed;
		boolean finished;
		boolean selling;
		String title;
		int price;
		int count;
		int step;
		int limit;
		int money;
		byte[] priceDigits;
		byte[] limitDigits;
		byte[] totalDigits;
		byte[] moneyDigits;
		
		selling = false;
		
		// Modes 0 and 1 sell. Modes 0, 2 and 4 use step 0, the plain item store; other modes use
		// the equipment store. Mode 5 draws the shop style.
		if ((mode == 0) || (mode == 1)) {
			selling = true;
		}
		
		step = 1;
		if ((mode == 2) || (mode == 0) || (mode == 4)) {
			step = 0;
		}
		
		title = new StringBuffer().append(selling ? "出售" : (mode == 4 ? "收藏" : "购买")).append(item.name).toString();
		// In price mode 2, buying costs 70% with the result truncated: a price of 55 becomes 38.
		price = selling ? (int)item.sellPrice : item.price * (Engine.priceMode == 2 ? 7 : 10) / 10;
		limit = st.getTradeLimit(item.id, step, selling);
		
		// When a purchase is refused, the dialog never opens and false is returned.
		if (!selling && limit <= 0) {
			showTimedMessage(g, "已经达到最大数量", 10, (mode == 5) ? 3 : 2);
			return false;
		}
		
		count = 1;
		confirmed = false;
		finished = false;
		money = st.money;
		
		priceDigits = toGlyphIndices(String.valueOf(price));
		limitDigits = toGlyphIndices(new StringBuffer().append("").append(count).append("/").append(limit).toString());
		totalDigits = toGlyphIndices(String.valueOf(price * count));
		moneyDigits = toGlyphIndices(String.valueOf(money));
		
		while (!finished)
		{
			GameCanvas.pollKeys();
			
			if (GameCanvas.isKeyPressed(1)) {
				if (count > 1) {
					count--;
					// The digit glyphs are rebuilt only when count changes. moneyDigits is never
					// rebuilt while the dialog is open.
					limitDigits = toGlyphIndices(new StringBuffer().append("").append(count).append('/').append(limit).toString());
					totalDigits = toGlyphIndices(new StringBuffer().append("").append(price * count).toString());
				}
			}
			else if (GameCanvas.isKeyPressed(16)) {
				if (count < limit) {
					count++;
					limitDigits = toGlyphIndices(new StringBuffer().append("").append(count).append('/').append(limit).toString());
					totalDigits = toGlyphIndices(new StringBuffer().append("").append(price * count).toString());
				}
			}
			else if (GameCanvas.isConfirmPressed()) {
				if (selling) {
					st.money += price * count;
					
					if (step == 0) {
						st.removeItem(item.id, count);
					} else {
						st.removeEquipment(item.id, count);
					}
				} else {
					if (st.money < price * count) {
						showTimedMessage(g, "您的钱不够!", 10, (mode == 5) ? 3 : 2);
						// This call may raise st.money, so the funds are checked again afterwards
						// and the purchase is abandoned only if they are still short.
						sendPurchase(g, 1);
						if (st.money < price * count) {
							return false;
						}
					}
					// The goods are added before the money is deducted, and the limit is read
					// again afterwards.
					if (step == 0) {
						st.addItem(item.id, count);
					} else {
						st.addEquipment((int)item.id, count);
					}
					st.money -= price * count;
					
					limit = st.getTradeLimit(item.id, step, selling);
					
					showTimedMessage(g, "交易成功!", 10, (mode == 5) ? 3 : 2);
					if (mode != 5) {
						Engine.mainView.paint(g);
					}
				}
				
				confirmed = true;
				finished = true;
			}
			else if (GameCanvas.isBackPressed()) {
				confirmed = false;
				finished = true;
			}
			
			GameCanvas.clearKeys();
			
			// Drawing happens after the key checks, so a confirm or back still paints one last
			// frame before the loop ends.
			if (mode == 5)
				drawDialogFrame(g, null, true, true);
			else
				drawDialogFrame(g, null, true, false);
						
			drawSideArrows(g, mainX, mainY, dlgW, dlgH);
			
			if (mode == 5) {
				g.setColor(0xFF, 0xFF, 0xFF);
				painter.drawString(g, title, mainX + dlgW / 2, mainY + 19, 3);
			} else {
				GameUtil.drawShadowedString(g, title, mainX + dlgW / 2, mainY + 19, 0x990000, 0xFFFFFF, 3);
			}
			
			if (count > 1) {
				drawScrollArrows(g, mainX + 18, mainY + 36, 50, 0, 2, mode == 5);
			}
			if (count < limit) {
				drawScrollArrows(g, mainX + 18, mainY + 36, 50, 0, 4, mode == 5);
			}
			
			drawDigitString(g, 1, 0, limitDigits, mainX + 48, mainY + 37, 2);
			
			drawRoundedFrame(g, mainX + 83, mainY + 35, 32, 14, mode == 5?primaryColors:boxColors, true);
			
			drawDigitString(g, 1, 0, priceDigits, mainX + 99, mainY + 37, 2);
			
			if (mode == 5) {
				g.setColor(0xFF, 0xFF, 0xFF);
				painter.drawString(g, "花费:", mainX + 14, mainY + 63, 0 + 6);
			} else {
				GameUtil.drawShadowedString(g, "花费:", mainX + 14, mainY + 63, 0x990000, 0xFFFFFF, 0 + 6);
			}
			drawDigitString(g, 1, 0, totalDigits, mainX + 110, mainY + 59, 1);
			
			if (mode == 5) {
				g.setColor(0xFF, 0xFF, 0xFF);
				painter.drawString(g, "金钱:", mainX + 14, mainY + 85, 0 + 6);
			} else {
				GameUtil.drawShadowedString(g, "金钱:", mainX + 14, mainY + 85, 0x990000, 0xFFFFFF, 0 + 6);
			}
			drawDigitString(g, 1, 0, moneyDigits, mainX + 120, mainY + 81, 1);
			
			painter.flush();
			Engine.waitFrame();
		}
		
		return confirmed;
	}

	private static void drawDialogFrame(Graphics g, String message, boolean centered, boolean isShop)
	{
		int mainX = 56;
		int mainY = 96;
		int dlgW = 128;
		int dlgH = 128;
		int lineH = 22;
		
		// Shop dialogs use background style 2 and others use style 0. The text wraps at 103px with
		// 22px line spacing.
		if (isShop)
			drawButtonBackground(g, mainX, mainY, dlgW, dlgH, 2);
		else
			drawButtonBackground(g, mainX, mainY, dlgW, dlgH, 0);
		
		if (message != null) {
			g.setColor(0);
			
			String[] lines = GameUtil.splitLines(message, '|', 103);
			
			for (int i=0; i<lines.length; i++) {
				if (centered)
					painter.drawString(g, lines[i], mainX + dlgW / 2, mainY + 20 + i * lineH, 3);
				else
					painter.drawString(g, lines[i], mainX + 10, mainY + 20 + i * lineH, 6);
			}
		}
	}

	public static boolean showAlert(Graphics g, String message)
	{
		drawDialogFrame(g, message, false, false);
		
		drawSideArrows(g, 56, 96, 128, 128);
		
		painter.flush();
		
		return waitForKey(false);
	}
	
	public static boolean isUnlocked(String lockText, int id)
	{
		boolean result = false;
		
		// checkUnlock runs only when the player confirms the message, because && short-circuits.
		if (showMessageDialog(Engine.buffer, new StringBuffer().append(lockText).append(GameUtil.getMessage((byte)2)).toString(), false)
				&& GameUtil.checkUnlock(id))
		{
			result = true;
		}
		
		return result;
	}

	public static void showPagedMessage(Graphics g, String title, String text, boolean shouldRun)
	{
		int dialogWidth = 160;
		int lineHeight = 24;
		
		String[] lines = GameUtil.splitLines(text, '|', dialogWidth);
		
		// Empty text returns at once without drawing.
		if (lines.length <= 0) {
			return;
		}
		
		int pageSize = Math.min(4, lines.length);
		
		int dialogHeight = lineHeight * pageSize + 40;
		int dialogX = 40;
		// With 4 lines the height is 24*4+40 = 136, which centres the dialog at y = (320-136)>>1 =
		// 92.
		int dialogY = (320 - dialogHeight) >> 1;
		
		int viewStart = 0;
		boolean running = true;
		
		while (running)
		{
			drawButtonBackground(g, dialogX, dialogY - 4, dialogWidth, dialogHeight + 8, 2);
			
			if ((title != null) && (title.length() > 0)) {
				GameUtil.drawBorderedString(g, title, 120, dialogY + 6, 0xEEEEEE, 0x363126, 17);
			}
			
			for (int i = 0; i < pageSize; i++) {
				painter.drawString(g, lines[viewStart + i], 120, dialogY + lineHeight * i + 40, 3);
			}
			
			// Flag 1 is always set. Flag 2 means more lines lie above and flag 4 means more lie
			// below.
			int keyFlags = 1;
			
			if (viewStart > 0) {
				keyFlags |= 2;
			}
			
			if (viewStart + pageSize < lines.length) {
				keyFlags |= 4;
			}
			
			drawScrollArrows(g, dialogX, dialogY + 20, dialogWidth, dialogHeight - 20, keyFlags, true);
			
			painter.flush();
			
			GameCanvas.pollKeys();
			
			if (GameCanvas.isKeyRepeat(1)) {
				if (viewStart > 0) {
					viewStart--;
				}
			}
			else if (GameCanvas.isKeyRepeat(16)) {
				if (viewStart + pageSize < lines.length) {
					viewStart++;
				}
			}
			else if (GameCanvas.isConfirmPressed()) {
				running = false;
			}
			else if (GameCanvas.isBackPressed()) {
				running = false;
			}
			
			GameCanvas.clearKeys();
			Engine.waitFrame();
		}
	}
	
	public static int showSelectMenu(Graphics g, String titles, String[] options, boolean cancellable, boolean flag)
	{
		int rowHeight = 28;
		int selected = 0;
		int startY = 40;
		int visTop = 0;
		int shift = 0;
		boolean running = true;
		
		int w = 0;
		
		for (int i=0; i<options.length; i++)
			w = measureText(g, options[0], 0);
		// The menu is 176px wide when the measured option is wider than the reference string, and
		// 150px otherwise. options must be non-empty.
		if (w > measureText(g, "真爱无敌", 0))
			w = 176;
		else
			w = 150;
		
		int maxVisible = Math.min(4, options.length);
		// With a title and 4 options the height is 28*4+80 = 192.
		int dialogHeight = rowHeight * maxVisible + (titles != null ? 80 : 20);
		
		int dialogX = (240 - w) >> 1;
		int dialogY = (320 - dialogHeight) >> 1;
		// Without a title the rows move 20px up, into the space the title would use.
		int titleY = (titles == null) ? dialogY - 20 : dialogY;
		
		while (running)
		{
			GameCanvas.pollKeys();
			
			if (GameCanvas.isKeyRepeat(1)) {
				// The selection and the window move together so that visTop <= selected < visTop +
				// maxVisible always holds.
				if (selected > 0 && --selected < visTop) {
					visTop--;
				}
			}
			else if (GameCanvas.isKeyRepeat(16)) {
				if (selected < options.length - 1) {
					selected++;
					if (selected >= visTop + maxVisible) {
						visTop++;
					}
				}
			}
			else if (GameCanvas.isConfirmPressed()) {
				running = false;
			}
			else if (cancellable && GameCanvas.isBackPressed()) {
				// -1 is returned only when the menu is cancellable. It returns at once, without
				// drawing another frame.
				return -1;
			}
			
			drawButtonBackground(g, dialogX, dialogY, w, dialogHeight, 1);
			
			if (titles != null) {
				drawButtonBackground(g, dialogX, dialogY, w, dialogHeight, 1);
				GameUtil.drawShadowedString(g, titles, dialogX + w / 2, titleY + 10, 0xF4C67C, 0x363126, 17);
				if (cancellable) {
					drawSideArrows(g, dialogX, dialogY, w, dialogHeight);
				} else {
					drawCornerDecor(g, dialogX, dialogY, w, dialogHeight, true, false, false);
				}
				shift = 15;
			}
						
			for (int j = 0; j < maxVisible; j++) {
				int idx = j + visTop;
				if (selected == idx) {
					drawButton(g, dialogX + 3, titleY + rowHeight * j + startY - 10 + shift, w - 5, 28, options[idx], true);
				} else {
					drawButton(g, dialogX + 18, titleY + rowHeight * j + startY - 10 + shift, w - 37, 28, options[idx], false);
				}
			}
			
			GameCanvas.clearKeys();
			
			painter.flush();
			Engine.waitFrame();
		}
		
		return selected;
	}

	private static void drawButton(Graphics g, int x, int y, int w, int h, String text, boolean focused)
	{
		if (focused)
		{
			Image img = Engine.loadImage("/u_10.png");
			int capW = 40;
			int capH = 27;
			
			// The left cap is 40x27 and the right cap is the same region mirrored. The middle is
			// filled by repeating a 1px column w - 80 times, so no middle is drawn when w is 80 or
			// less.
			painter.drawRegion(img, 0, 0, capW, capH, 0, x, y, 0);
			painter.drawRegion(img, 0, 0, capW, capH, GameCanvas.flipTransform(true, false), x + w - capW, y, 0);
			for (int i=0; i<w-capW*2; i++)
				painter.drawRegion(img, 40, 4, 1, 19, 0, x+capW+i, y+4, 0);
			
			GameUtil.drawBorderedString(g, text, x + w/2, y + h/2 - scrollY + offsetY, 0x732712, colorWhite, 3);
		}
		else
		{
			Image img = Engine.loadImage("/u_9.png");
			int capW = 23;
			int capH = 25;
			
			// The unfocused style uses 23x25 caps with a 1px middle column taken from x=23.
			painter.drawRegion(img, 0, 0, capW, capH, 0, x, y, 0);
			for (int i=0; i<w-capW*2; i++)
				painter.drawRegion(img, 23, 3, 1, 19, 0, x+capW+i, y+3, 0);
			painter.drawRegion(img, 0, 0, capW, capH, GameCanvas.flipTransform(true, false), x + w - capW, y, 0);
			
			g.setColor(0);
			painter.drawString(g, text, x + w/2, y + h/2 - scrollY + offsetY, 3);
		}
	}
	
	private static void drawLabelBox(Graphics g, int x, int y, int w, int h, String text, boolean focused, int align)
	{
		int capW = 23;
		int capH = 27;
		int capW2 = 41;
		int capH2 = 27;
		
		int rx = 0;
		if (align == 1)
			rx = 10;
		
		if (focused)
		{
			Image img = Engine.loadImage("/u_5.png");
			painter.drawRegion(img, 0, 0, capW, capH, 0, x, y, 0);
			// The total width is 23 + w + 41, with w middle columns. Unfocused boxes draw only the
			// text, in whatever colour g currently holds.
			painter.drawRegion(img, 56, 0, capW2, capH2, 0, x + capW + w, y, 0);
			for (int i=0; i<w; i++)
				painter.drawRegion(img, 23, 0, 1, capH, 0, x+capW+i, y, 0);
			
			GameUtil.drawBorderedString(g, text, x + capW + w/2 + rx, y + h/2 - scrollY + offsetY, 0x732712, colorWhite, 3);
		}
		else
		{
			painter.drawString(g, text, x + capW + w/2 + rx, y + h/2 - scrollY + offsetY, 3);
		}
	}

	private static void drawItemCard(Graphics g, int x, int y, int w, int h, Hero h_hero, boolean selected)
	{
		Image img_ui_h = Engine.loadImage("/u_20.png");
		Image img_ui_h_mp = Engine.loadImage("/u_21.png");
		Image img_progress = Engine.loadImage("/u_18.png");
		Image img_hero_head = loadTitleImage(h_hero.heroIndex + 1);
		Image img_cursor = Engine.loadImage("/u_23.png");
		
		int off = 9;
		
		if (selected)
		{
			int capW = 32, capH = 32;
			
			drawCornerFrame(g, x, y);
			
			painter.drawRegion(img_cursor, 0, 0, capW, capH, 0, x-off, y-off, 0);
			painter.drawRegion(img_cursor, 0, 0, capW, capH, GameCanvas.flipTransform(true, true), x-off+w, y-off+h, 0);
		}
		else
		{
			drawCornerFrame(g, x, y);
		}
		
		g.drawImage(img_hero_head, x+4, y+4, 0);
		
		int capW = 18, capH = 52;
		int num_h = 1;
		for (int i=0; i<num_h; i++)
		{
			painter.drawRegion(img_ui_h_mp, capW*h_hero.heroIndex, 0, capW, capH, 0, x+53, y+i*100, 0);
		}
		
		int udw = 9;
		int udh = 7;
		int udx = 72;
		int udy = 25;
		int ww = 40;
		
		// h_hero must be a BattleHero, or this cast throws.
		BattleHero unit = (BattleHero) h_hero;
		
		// HP bar
		painter.drawRegion(img_progress, 0, 0, udw, udh, 0, x+udx, y+udy, 0);
		painter.drawRegion(img_progress, 0, 0, udw, udh, GameCanvas.flipTransform(true, false), x+udx+udw+ww, y+udy, 0);
		for(int i=0; i<ww; i++)
		{
			painter.drawRegion(img_progress, udw, 0, udw/udw, udh, 0, x+udx+udw+i, y+udy, 0);
		}
		if (unit.maxHp != 0)
		{
			// The fill is hp*40/maxHp + 2 columns starting 1px left of the track, so 50/100 draws
			// 22 columns. A maxHp of 0 skips the fill to avoid dividing by zero.
			for(int i=0; i<unit.hp * ww / unit.maxHp + 2; i++)
			{
				painter.drawRegion(img_progress, udw, 16, udw/udw, 3, 0, x+udx+udw+i-1, y+udy+2, 0);
			}
		}
		drawDigitString(g, 2, 1, toGlyphIndices(new StringBuffer().append(String.valueOf(unit.hp)).append('/').append(String.valueOf(unit.maxHp)).toString()), x + 100, y + 18, 2);
		
		udx = 72;
		udy = 40;
		
		// MP bar
		painter.drawRegion(img_progress, 0, 0, udw, udh, 0, x+udx, y+udy, 0);
		painter.drawRegion(img_progress, 0, 0, udw, udh, GameCanvas.flipTransform(true, false), x+udx+udw+ww, y+udy, 0);
		for(int i=0; i<ww; i++)
		{
			painter.drawRegion(img_progress, udw, 0, udw/udw, udh, 0, x+udx+udw+i, y+udy, 0);
		}
		if (unit.maxMp != 0)
		{
			// MP uses the same layout 15px lower, taking its fill from row 9 of the image instead
			// of row 16.
			for(int i=0; i<h_hero.mp * ww / unit.maxMp + 2; i++)
			{
				painter.drawRegion(img_progress, udw, 9, udw/udw, 3, 0, x+udx+udw+i-1, y+udy+2, 0);
			}
		}
		drawDigitString(g, 2, 0, toGlyphIndices(new StringBuffer().append(String.valueOf(h_hero.mp)).append('/').append(String.valueOf(unit.maxMp)).toString()), x + 100, y + 33, 2);
		
		g.drawRegion(img_ui_h, 105, 0, 26, 13, 0, x + 75, y, 0);
		drawDigitString(g, 2, 0, toGlyphIndices(String.valueOf(h_hero.level)), x + 105, y + 2, 0);
	}
}
