// Stand-in for Minecraft's BlockTags (net.minecraft.registry.tag.BlockTags), only the tags the mod tests.
package net.minecraft;

/** Tags whose blocks are not defined here stay empty. */
public final class class_3481 {
    private class_3481() {}

    public static final class_6862<class_2248> field_15471 = new class_6862<>("planks", class_2246.field_10161);
    public static final class_6862<class_2248> field_16443 = new class_6862<>("beds", class_2246.field_10069);
    public static final class_6862<class_2248> field_15495 = new class_6862<>("doors");
    public static final class_6862<class_2248> field_15459 = new class_6862<>("stairs");
    public static final class_6862<class_2248> field_15469 = new class_6862<>("slabs");
    public static final class_6862<class_2248> field_16584 = new class_6862<>("fences");
    public static final class_6862<class_2248> field_15481 = new class_6862<>("wool");
}
