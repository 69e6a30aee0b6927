// Stand-in for Paper's API, written from the plug-in's calls; not the real source.
package org.bukkit.inventory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {
    private static final MiniMessage MINI = MiniMessage.miniMessage();
    private final Material type;
    private int amount;
    /**
     * Every stack carries a meta, AIR included, so getItemMeta never gives null here, unlike
     * Bukkit, where AIR yields null.
     */
    private Meta meta = new Meta();

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }

    /** A copy: changes show on the item only through setItemMeta. */
    public ItemMeta getItemMeta() { return meta.copy(); }

    /**
     * Always true here, and a null argument fails on the cast, while Paper clears the meta for
     * null and can reject meta of another kind.
     */
    public boolean setItemMeta(ItemMeta value) {
        meta = ((Meta) value).copy();
        return true;
    }

    /** Same type and meta; the amount is not compared. */
    public boolean isSimilar(ItemStack other) {
        return other != null && type == other.type && meta.equals(other.meta);
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.meta = meta.copy();
        return copy;
    }

    /** Type, amount, then name and lore as MiniMessage text. */
    public byte[] serializeAsBytes() {
        // Only type, amount, name and lore survive here, while Paper writes the item's full data
        // with a data version.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeUTF(type.name());
            out.writeInt(amount);
            out.writeUTF(meta.name == null ? "" : MINI.serialize(meta.name));
            out.writeInt(meta.lore == null ? -1 : meta.lore.size());
            if (meta.lore != null) for (Component line : meta.lore) out.writeUTF(MINI.serialize(line));
        } catch (IOException impossible) {
            throw new UncheckedIOException(impossible);
        }
        return bytes.toByteArray();
    }

    public static ItemStack deserializeBytes(byte[] bytes) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            ItemStack item = new ItemStack(Material.valueOf(in.readUTF()), in.readInt());
            String name = in.readUTF();
            item.meta.name = name.isEmpty() ? null : MINI.deserialize(name);
            int lines = in.readInt();
            if (lines >= 0) item.meta.lore = new ArrayList<>();
            for (int i = 0; i < lines; i++) item.meta.lore.add(MINI.deserialize(in.readUTF()));
            return item;
        } catch (IOException corrupt) {
            throw new IllegalArgumentException("Not a serialized item", corrupt);
        }
    }

    private static final class Meta implements ItemMeta {
        private Component name;
        private List<Component> lore;

        @Override public Component displayName() { return name; }
        @Override public void displayName(Component value) { name = value; }
        @Override public List<Component> lore() { return lore == null ? null : new ArrayList<>(lore); }
        @Override public void lore(List<Component> value) { lore = value == null ? null : new ArrayList<>(value); }

        Meta copy() {
            Meta copy = new Meta();
            copy.name = name;
            copy.lore(lore);
            return copy;
        }

        @Override public boolean equals(Object other) { return other instanceof Meta meta && Objects.equals(name, meta.name) && Objects.equals(lore, meta.lore); }
        @Override public int hashCode() { return Objects.hash(name, lore); }
    }
}
