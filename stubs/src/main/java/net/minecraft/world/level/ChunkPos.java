// Stand-in for Minecraft's ChunkPos: a chunk's X and Z, packed into one long as its key.
package net.minecraft.world.level;

public record ChunkPos(int x, int z) {
    public long m_45588_() {
        return (x & 0xFFFFFFFFL) | (z & 0xFFFFFFFFL) << 32;
    }

    @Override
    public String toString() {
        return "[" + x + ", " + z + "]";
    }
}
