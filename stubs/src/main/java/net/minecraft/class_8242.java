// Stand-in for Minecraft's SignText (net.minecraft.block.entity.SignText), only what the mod calls.
package net.minecraft;

/** The four lines on one side of a sign; immutable. */
public final class class_8242 {
    private final class_2561[] messages;

    public class_8242() {
        this(new class_2561[] {class_2561.method_43470(""), class_2561.method_43470(""), class_2561.method_43470(""), class_2561.method_43470("")});
    }

    private class_8242(class_2561[] messages) { this.messages = messages; }

    /** A copy with line {@code line} (0..3) replaced. */
    public class_8242 method_49857(int line, class_2561 message) {
        class_2561[] next = messages.clone();
        next[line] = message;
        return new class_8242(next);
    }
}
