/*
 * Runs one turn-based fight against a fixed enemy group and ends it as won, lost or fled. fight
 * builds the field, publishes it in instance, and calls run, which repeats rounds. In each round
 * every standing hero's act loops on the menu screens until an action is taken, then every
 * standing enemy's strike hits a random standing hero. All damage goes through hit, which lowers
 * hp and drives the shake, flash and status line. result starts at 0, and the first nonzero value
 * ends the round loops at once; a win is paid before the battle screens are released.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Runs a battle on BattleMenu's screens: each round every standing hero picks on the action ring
 * (attack, skill, item, the discount shop, flee), then every standing enemy strikes a hero.
 */
public class BattleField {
    public static BattleField instance;
    // Per enemy kind: {maxHp, attack, defence, experience, money, portraitIndex}
    private static final int[][] ENEMY = {{40, 12, 2, 60, 40, 2}, {60, 15, 3, 90, 70, 3}};
    private static final String[] ENEMY_NAMES = {"山贼", "山贼头目"};
    /** Per group: the kinds of its enemies. */
    private static final int[][] GROUPS = {{0, 1}};
    static final int WON = 1;
    static final int LOST = -1;
    static final int FLED = 2;
    final HeroStats[] enemies;
    final int[] kinds;
    final Hero[] party;
    /**
     * Stays 0 while fighting and becomes WON, LOST or FLED once the fight is over.
     */
    int result;

    /**
     * Enemies are spread evenly over a 240-pixel width: with two enemies x is 240*1/3=80 and
     * 240*2/3=160, at y 110.
     */
    BattleField(int group) {
        kinds = GROUPS[group];
        enemies = new HeroStats[kinds.length];
        for (int i = 0; i < kinds.length; i++) {
            HeroStats e = new HeroStats();
            e.name = ENEMY_NAMES[kinds[i]];
            e.hp = e.maxHp = ENEMY[kinds[i]][0];
            e.portraitIndex = ENEMY[kinds[i]][5];
            e.sprite = new GameCanvas("u_e" + (kinds[i] + 1), 0, true);
            e.sprite.play(0, true, false, true, false, 240 * (i + 1) / (kinds.length + 1), 110);
            enemies[i] = e;
        }
        GameState gs = Engine.gameState;
        // Takes at most four active members in party order; inactive members are skipped, and
        // active ones after the fourth are left out.
        int n = 0;
        Hero[] active = new Hero[4];
        for (int i = 0; i < gs.memberCount && n < 4; i++)
            if (gs.members[i].active)
                active[n++] = gs.members[i];
        party = new Hero[n];
        System.arraycopy(active, 0, party, 0, n);
    }

    /** Fights enemy group group; true when it was won. */
    public static boolean fight(int group) {
        // Mode 1 starts the battle music; setMode(0) at the end restores the exploring music
        // unless the party was wiped out.
        Engine.setMode(1);
        for (int p = 0; p <= 100; p += 25)
            BattleMenu.showLoadingProgress(p);
        BattleMenu.initBattle();
        BattleField b = new BattleField(group);
        // Set before run so draw callers can reach this field; cleared after the battle screens
        // are released.
        instance = b;
        b.run();
        if (b.result == WON)
            b.reward();
        else if (b.result == LOST)
            BattleMenu.drawPopup(Engine.screenGraphics, "全军覆没!", -1, 3);
        BattleMenu.releaseBattle();
        instance = null;
        BattleMenu.target = null;
        // A lost fight returns to scene 0, the title menu, instead of going back to exploring.
        if (b.result == LOST)
            Engine.changeScene(0, -1, -1, -1);
        else
            Engine.setMode(0);
        return b.result == WON;
    }

    void run() {
        // The result == 0 checks in both inner loops stop the round as soon as a turn ends the
        // battle, so no one acts after a win, loss or flight.
        while (result == 0) {
            for (int i = 0; i < party.length && result == 0; i++)
                if (party[i].hp > 0)
                    act(party[i]);
            for (int i = 0; i < enemies.length && result == 0; i++)
                if (enemies[i].hp > 0)
                    strike(i);
        }
    }

    /**
     * Two passes: the first counts to size the array, the second fills it in enemy order.
     */
    HeroStats[] standingEnemies() {
        int n = 0;
        for (int i = 0; i < enemies.length; i++)
            if (enemies[i].hp > 0)
                n++;
        HeroStats[] list = new HeroStats[n];
        for (int i = 0, k = 0; i < enemies.length; i++)
            if (enemies[i].hp > 0)
                list[k++] = enemies[i];
        return list;
    }

    /**
     * Matches by identity; an enemy not in the array falls back to kind 0.
     */
    private int kindOf(HeroStats enemy) {
        for (int i = 0; i < enemies.length; i++)
            if (enemies[i] == enemy)
                return kinds[i];
        return 0;
    }

    /** One hero's turn; the back key on a later screen returns to the ring. */
    private void act(Hero h) {
        // Every continue returns to the action ring without spending the turn: a cancelled target
        // or item screen (null), the shop, or an unknown choice.
        while (true) {
            int choice = BattleMenu.selectBattleAction(h);
            KeyInput.clearKeys();
            if (choice == 0) {
                // Damage is the hero's roll minus the target kind's defence; for example, a roll
                // of 15 against kind 1 (defence 3) gives 12.
                HeroStats[] t = BattleMenu.selectTargets(standingEnemies(), 1, true, true);
                if (t == null)
                    continue;
                for (int i = 0; i < t.length; i++)
                    hit(h, t[i], h.attackRoll() - ENEMY[kindOf(t[i])][2]);
            } else if (choice == 1) {
                Item skill = BattleMenu.selectItem(h.getSkills(), h, 2);
                if (skill == null)
                    continue;
                // Skills of type 1 pass 3 instead of 1 to selectTargets; the cost is paid only
                // after targets are chosen, so backing out costs nothing.
                HeroStats[] t = BattleMenu.selectTargets(standingEnemies(), skill.type == 1 ? 3 : 1, true, true);
                if (t == null)
                    continue;
                h.paySkill(skill);
                for (int i = 0; i < t.length; i++)
                    hit(h, t[i], skill.power + h.attackRoll() - ENEMY[kindOf(t[i])][2]);
            } else if (choice == 2) {
                // Only items of type 0 are offered, and one of the chosen item is removed from the
                // bag after use.
                Item item = BattleMenu.selectItem(Engine.gameState.getItems(new int[] {0}, true), h, 1);
                if (item == null)
                    continue;
                h.useItem(Engine.gameState, item);
                Engine.gameState.removeItem(item.id, 1);
                BattleMenu.showStatusMessage(h.message);
                BattleMenu.renderFrames(10);
            } else if (choice == 3) {
                BattleMenu.showDiscountList(h, ItemFactory.createList(1, Engine.shopTable[0][1]));
                continue;
            } else if (choice == 4) {
                result = FLED;
            } else {
                continue;
            }
            if (standingEnemies().length == 0)
                result = WON;
            return;
        }
    }

    /** Enemy i strikes a standing hero. */
    private void strike(int i) {
        int n = 0;
        for (int k = 0; k < party.length; k++)
            if (party[k].hp > 0)
                n++;
        // random(n - 1) gives 0..n-1, and pick counts down over standing heroes only. Example:
        // with A down, B and C standing and pick 1, B takes pick to 0 and C is hit.
        int pick = GameUtil.random(n - 1);
        for (int k = 0; k < party.length; k++)
            if (party[k].hp > 0 && pick-- == 0) {
                // The enemy's attack comes from its kind's table row, not from its HeroStats.
                hit(enemies[i], party[k], ENEMY[kinds[i]][1] - party[k].defenceValue());
                break;
            }
        // The party is lost only when no hero stands after this strike; an empty party loses on
        // the first enemy's strike.
        for (int k = 0; k < party.length; k++)
            if (party[k].hp > 0)
                return;
        result = LOST;
    }

    /** Damage of at least 1; the screen shakes and flashes and the status line tells it. */
    void hit(HeroStats attacker, HeroStats target, int damage) {
        // Damage is raised to at least 1 and hp never drops below 0, so a defence above the attack
        // still costs 1 point.
        damage = Math.max(1, damage);
        target.hp = Math.max(0, target.hp - damage);
        BattleMenu.setShakeMode(true, false);
        BattleMenu.startFlash(2, 0xffffff);
        BattleMenu.showStatusMessage(attacker.name + "对" + target.name + "造成" + damage + "点伤害");
        BattleMenu.renderFrames(10);
    }

    /** Experience (times Engine.expRate) and money; a hero who levels up shows his gains. */
    void reward() {
        // Example for group 0: experience is 60+90=150 and money 40+70=110. With expRate 2 each
        // standing hero gains 300; money is never multiplied. Heroes at 0 hp get no experience.
        int exp = 0;
        int money = 0;
        for (int i = 0; i < kinds.length; i++) {
            exp += ENEMY[kinds[i]][3];
            money += ENEMY[kinds[i]][4];
        }
        exp *= Engine.expRate;
        Engine.gameState.money += money;
        BattleMenu.drawPopup(Engine.screenGraphics, "战斗胜利!|经验" + exp + " 金钱" + money, -1, 3);
        for (int i = 0; i < party.length; i++) {
            if (party[i].hp <= 0)
                continue;
            // A null result means no stats to show; otherwise the gains are drawn as stat bars
            // with the hero's portrait.
            int[] gains = party[i].gainExperience(exp);
            if (gains != null)
                BattleMenu.drawStatBars(Engine.screenGraphics, gains, true, party[i].portrait, false);
        }
    }

    /** Draws the standing enemies with their names. */
    public void draw() {
        Graphics g = Engine.screenGraphics;
        for (int i = 0; i < enemies.length; i++) {
            // Fallen enemies are not drawn. The name sits at the sprite's x, with its top at y 70,
            // above the sprite's centre at 110.
            if (enemies[i].hp <= 0)
                continue;
            enemies[i].sprite.draw(g, 0, 0);
            // Each draw also advances the animation one frame, so the animation runs at the draw
            // rate.
            enemies[i].sprite.advance();
            g.setColor(0xffffff);
            Engine.painter.drawString(g, enemies[i].name, 240 * (i + 1) / (enemies.length + 1), 70, Graphics.HCENTER | Graphics.TOP);
        }
    }
}
