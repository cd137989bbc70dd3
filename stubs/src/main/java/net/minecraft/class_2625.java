// Stand-in for Minecraft's SignBlockEntity (net.minecraft.block.entity.SignBlockEntity), only what the mod calls.
package net.minecraft;

/** A sign's front and back text. */
public class class_2625 extends class_2586 {
    private class_8242 frontText = new class_8242(), backText = new class_8242();

    public class_2625(class_2338 pos, class_2680 state) { super(pos, state); }

    public class_8242 method_49853() { return frontText; }

    /** Sets one side; true when it changed. */
    public boolean method_49840(class_8242 text, boolean front) {
        if ((front ? frontText : backText) == text) return false;
        if (front) frontText = text; else backText = text;
        return true;
    }
}
