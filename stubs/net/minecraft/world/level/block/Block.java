// Stand-in for Minecraft's block (host not available here): a block with its destroy time
// (negative for unbreakable blocks).
package net.minecraft.world.level.block;

public class Block {
    private final float destroyTime;

    public Block(float destroyTime) {
        this.destroyTime = destroyTime;
    }

    /** defaultDestroyTime */
    public float m_155943_() {
        return destroyTime;
    }
}
