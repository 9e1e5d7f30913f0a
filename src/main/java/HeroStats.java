/** What every unit in a battle has: a party hero (Hero) or an enemy. */
public class HeroStats {
    public String name;
    /**
     * Hero refills it to maxHp on construction and level-up; canUse treats zero or less as fallen.
     */
    public int hp;
    public int maxHp;
    /**
     * Hero copies it from base column 1; equipment never changes it.
     */
    public int maxMp;
    /** Current energy; a hero's maximum is Hero.maxEnergy. */
    public int sp;
    /** Acupoints opened so far, of maxAcupoints. */
    public int openedAcupoints;
    public int maxAcupoints = 9;
    public boolean selected;
    /** Cell of u_b14.png. */
    public int portraitIndex;
    public GameCanvas sprite;
}
