/*
 * Holds what a saved game needs: party members, money and two stores of {id, count} entries. add
 * and remove keep at most one entry per id and drop it once its count reaches zero. list turns
 * entries into fresh Item objects from ItemFactory for the menus. write and read serialise
 * everything in the same order for Engine's save slot 1.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/** The party, its money and its bag: an item store and an equipment store, each id with a count. */
public class GameState {
    /** Most of one id either store may hold. */
    public static final int MAX_COUNT = 99;
    public int money;
    public int memberCount;
    public Hero[] members;
    // {id, count} pairs in the order they were first obtained; [0] items (ItemFactory category 1),
    // [1] equipment (category 0)
    private final Vector[] stores = {new Vector(), new Vector()};

    public static GameState newGame() {
        GameState s = new GameState();
        // A new game starts with heroes 0 and 1, 500 money, and a few items and pieces of
        // equipment.
        s.members = new Hero[] {new Hero(0), new Hero(1)};
        s.memberCount = s.members.length;
        s.money = 500;
        s.addItem(1, 3);
        s.addItem(3, 1);
        s.addItem(4, 1);
        s.addItem(101, 1);
        s.addEquipment(2, 1);
        s.addEquipment(3, 1);
        return s;
    }

    /**
     * Linear search that returns the stored pair itself, so callers change its count in place.
     */
    private int[] find(int store, int id) {
        Vector v = stores[store];
        for (int i = 0; i < v.size(); i++)
            if (((int[]) v.elementAt(i))[0] == id)
                return (int[]) v.elementAt(i);
        return null;
    }

    private void add(int store, int id, int count) {
        int[] e = find(store, id);
        // MAX_COUNT is not applied here; only getTradeLimit reads it.
        if (e == null)
            stores[store].addElement(new int[] {id, count});
        else
            e[1] += count;
    }

    private void remove(int store, int id, int count) {
        int[] e = find(store, id);
        // Removing an id that is not held does nothing.
        if (e == null)
            return;
        e[1] -= count;
        // Removing more than is held drops the entry, so a count never stays at zero or below.
        if (e[1] <= 0)
            stores[store].removeElement(e);
    }

    public void addItem(int id, int count) {
        add(0, id, count);
    }

    public void removeItem(int id, int count) {
        remove(0, id, count);
    }

    public void addEquipment(int id, int count) {
        add(1, id, count);
    }

    public void removeEquipment(int id, int count) {
        remove(1, id, count);
    }

    /** Store 0 (items) or 1 (equipment): how many can be sold, or how many more can be bought. */
    public int getTradeLimit(int id, int store, boolean selling) {
        int[] e = find(store, id);
        int owned = e == null ? 0 : e[1];
        // Example: holding 5 of an id, selling allows 5 and buying allows 94 more.
        return selling ? owned : MAX_COUNT - owned;
    }

    /**
     * The owned items whose type is listed, each with its count. Grouped lists them type by type
     * in the order given; otherwise they come in the order they were obtained.
     */
    public Item[] getItems(int[] types, boolean grouped) {
        return list(0, types, grouped);
    }

    /** The owned equipment, slot by slot in the order given. */
    public Item[] getEquipment(int[] slots) {
        return list(1, slots, true);
    }

    private Item[] list(int store, int[] kinds, boolean grouped) {
        Vector out = new Vector();
        Vector v = stores[store];
        // grouped makes one pass per listed kind, giving kind-by-kind order, and a kind listed
        // twice lists its entries twice. Ungrouped makes a single pass and keeps every entry whose
        // kind is anywhere in the list.
        for (int k = 0; k < (grouped ? kinds.length : 1); k++)
            for (int i = 0; i < v.size(); i++) {
                int[] e = (int[]) v.elementAt(i);
                // Store 0 maps to ItemFactory category 1 and store 1 to category 0; each call
                // builds a new Item per entry and copies the held count into it.
                Item item = ItemFactory.create(1 - store, e[0]);
                // Items are filtered by type, equipment by slot.
                int kind = store == 0 ? item.type : item.slot;
                if (grouped ? kind == kinds[k] : GameUtil.contains(kind, kinds)) {
                    item.count = e[1];
                    out.addElement(item);
                }
            }
        Item[] list = new Item[out.size()];
        out.copyInto(list);
        return list;
    }

    /**
     * Layout: money, member count, each member's own data, then for each store its size and its
     * {id, count} pairs.
     */
    void write(DataOutputStream out) throws IOException {
        out.writeInt(money);
        out.writeInt(memberCount);
        for (int i = 0; i < memberCount; i++)
            members[i].write(out);
        for (int s = 0; s < stores.length; s++) {
            out.writeInt(stores[s].size());
            for (int i = 0; i < stores[s].size(); i++) {
                int[] e = (int[]) stores[s].elementAt(i);
                out.writeInt(e[0]);
                out.writeInt(e[1]);
            }
        }
    }

    static GameState read(DataInputStream in) throws IOException {
        GameState s = new GameState();
        s.money = in.readInt();
        s.memberCount = in.readInt();
        s.members = new Hero[s.memberCount];
        for (int i = 0; i < s.memberCount; i++) {
            // Members are rebuilt by position, so member i becomes Hero(i) before its saved data
            // is read.
            s.members[i] = new Hero(i);
            s.members[i].read(in);
        }
        for (int st = 0; st < s.stores.length; st++)
            for (int n = in.readInt(); n > 0; n--)
                s.stores[st].addElement(new int[] {in.readInt(), in.readInt()});
        return s;
    }
}
