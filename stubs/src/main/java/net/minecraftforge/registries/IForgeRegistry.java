// Stand-in for Forge's IForgeRegistry: the registry id of an entry.
package net.minecraftforge.registries;

import net.minecraft.resources.ResourceLocation;

@FunctionalInterface
public interface IForgeRegistry<V> {
    ResourceLocation getKey(V value);
}
