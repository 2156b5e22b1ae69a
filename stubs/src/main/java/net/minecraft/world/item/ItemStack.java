// Stand-in for Minecraft, written from Forever Bank's calls: not the game.
package net.minecraft.world.item;

import com.google.gson.JsonObject;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** A count of one item with its component changes (here only a custom name). */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);
    private final Item item;
    private int count;
    private final DataComponentPatch patch;

    public ItemStack(Item item) { this(item, 1); }
    public ItemStack(Item item, int count) { this(item, count, new DataComponentPatch()); }
    private ItemStack(Item item, int count, DataComponentPatch patch) { this.item = item; this.count = count; this.patch = patch; }

    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    public int getCount() { return isEmpty() ? 0 : count; }
    public void setCount(int n) { count = n; }
    public void grow(int n) { count += n; }
    public void shrink(int n) { count -= n; }
    public boolean isEmpty() { return this == EMPTY || item == Items.AIR || count <= 0; }
    public boolean is(Item other) { return getItem() == other; }
    /**
     * Reads the item's default only; the game lets a max stack size component on the stack
     * override it.
     */
    public int getMaxStackSize() { return item.getDefaultMaxStackSize(); }
    public DataComponentPatch getComponentsPatch() { return patch; }
    public <T> void set(DataComponentType<T> type, T value) { patch.set(type, value); }
    public <T> T get(DataComponentType<T> type) { return patch.get(type); }
    public ItemStack copy() { return copyWithCount(count); }
    public ItemStack copyWithCount(int n) { return isEmpty() ? EMPTY : new ItemStack(item, n, patch.copy()); }

    /** Takes up to n off this stack into a new one. */
    public ItemStack split(int n) {
        int k = Math.min(n, getCount());
        ItemStack out = copyWithCount(k);
        shrink(k);
        return out;
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem() && a.patch.equals(b.patch);
    }

    public JsonObject toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("id", BuiltInRegistries.ITEM.getKey(getItem()).toString());
        o.addProperty("count", getCount());
        Component name = get(DataComponents.CUSTOM_NAME);
        if (name != null) o.addProperty("name", name.getString());
        return o;
    }

    public static ItemStack fromJson(JsonObject o) {
        Item item = BuiltInRegistries.ITEM.getOptional(Identifier.parse(o.get("id").getAsString())).orElse(Items.AIR);
        ItemStack st = new ItemStack(item, o.get("count").getAsInt());
        if (o.has("name")) st.set(DataComponents.CUSTOM_NAME, Component.literal(o.get("name").getAsString()));
        return st;
    }

    @Override public String toString() {
        Component name = get(DataComponents.CUSTOM_NAME);
        return getCount() + " " + BuiltInRegistries.ITEM.getKey(getItem()) + (name == null ? "" : " \"" + name.getString() + "\"");
    }
}
