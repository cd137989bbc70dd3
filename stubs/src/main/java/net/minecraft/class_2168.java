// Stand-in for Minecraft's ServerCommandSource (net.minecraft.server.command.ServerCommandSource), only what the mod calls.
package net.minecraft;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;

/**
 * Who runs a command, where, and at which permission level. Feedback lines and error lines (the
 * latter prefixed "[error] ") go to the source's output.
 */
public class class_2168 {
    private final MinecraftServer server;
    private final class_3218 world;
    private final class_243 position;
    private final class_1297 entity;
    private final int level;
    private final Consumer<String> output;

    public class_2168(MinecraftServer server, class_3218 world, class_243 position, class_1297 entity, int level,
                      Consumer<String> output) {
        this.server = server;
        this.world = world;
        this.position = position;
        this.entity = entity;
        this.level = level;
        this.output = output;
    }

    /** withLevel: the same source at another permission level. */
    public class_2168 method_9206(int level) {
        return new class_2168(server, world, position, entity, level, output);
    }

    /** hasPermissionLevel */
    public boolean method_9259(int level) {
        return this.level >= level;
    }

    /** getEntity */
    public class_1297 method_9228() {
        return entity;
    }

    /** getPosition */
    public class_243 method_9222() {
        return position;
    }

    /**
     * getWorld. The game returns ServerWorld; declared as World here because the mod tests the
     * result with {@code instanceof class_3218 world}, which Java 17 rejects on a ServerWorld.
     */
    public class_1937 method_9225() {
        return world;
    }

    /** sendFeedback; broadcasting to other operators has no one to reach here. */
    public void method_9226(Supplier<class_2561> feedback, boolean broadcastToOps) {
        output.accept(feedback.get().getString());
    }

    /** sendError */
    public void method_9213(class_2561 message) {
        output.accept("[error] " + message.getString());
    }
}
