// Stand-in for Minecraft's ItemTags (net.minecraft.registry.tag.ItemTags), only the tags the mod tests.
package net.minecraft;

/**
 * Item tags with fixed members, unlike Minecraft, where a tag's contents are loaded from data
 * packs and can change on reload.
 */
public final class class_3489 {
    private class_3489() {}

    public static final class_6862<class_1792> field_42611 = new class_6862<>("swords", class_1802.field_8528, class_1802.field_8371);
    public static final class_6862<class_1792> field_42612 = new class_6862<>("axes",
            class_1802.field_8406, class_1802.field_8062, class_1802.field_8475, class_1802.field_8556, class_1802.field_22025);
    public static final class_6862<class_1792> field_42613 = new class_6862<>("hoes",
            class_1802.field_8167, class_1802.field_8431, class_1802.field_8609, class_1802.field_8527, class_1802.field_22026);
    public static final class_6862<class_1792> field_42614 = new class_6862<>("pickaxes",
            class_1802.field_8647, class_1802.field_8387, class_1802.field_8403, class_1802.field_8377, class_1802.field_22024);
    /** No shovel item is defined. */
    public static final class_6862<class_1792> field_42615 = new class_6862<>("shovels");
}
