// Stand-in for Minecraft's experience-dropping block (host not available here): ores.
package net.minecraft.world.level.block;

public class DropExperienceBlock extends Block {
    public DropExperienceBlock(float destroyTime) {
        super(destroyTime);
    }
}
