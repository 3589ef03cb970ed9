// Stand-in for Minecraft's item argument (host not available here): an item id looked up in the
// item registry.
package net.minecraft.commands.arguments.item;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.ForgeRegistries;

public final class ItemArgument implements ArgumentType<ItemInput> {
    /** item */
    public static ItemArgument m_235279_(CommandBuildContext context) {
        return new ItemArgument();
    }

    /** getItem */
    public static <S> ItemInput m_120963_(CommandContext<S> ctx, String name) {
        return ctx.getArgument(name, ItemInput.class);
    }

    @Override
    public ItemInput parse(StringReader reader) throws CommandSyntaxException {
        // Only an item id is read, where Minecraft also accepts item NBT in braces after it.
        String text = reader.readUnquotedString();
        ResourceLocation id = ResourceLocation.m_135820_(text);
        Item item = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
        if (item == null || !ForgeRegistries.ITEMS.containsKey(id)) throw new CommandSyntaxException("Unknown item '" + text + "'");
        return new ItemInput(item);
    }
}
