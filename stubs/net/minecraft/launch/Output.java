// Stand-in for what a player sees and hears (host not available here): every chat line,
// action-bar line and sound that reaches a player is printed and kept, so a run or a test can read it.
package net.minecraft.launch;

import java.util.ArrayList;
import java.util.List;

public final class Output {
    private static final List<String> LINES = new ArrayList<>();

    private Output() {}

    public static synchronized void line(String text) {
        System.out.println(text);
        LINES.add(text);
    }

    /** The lines since the last call, which are then forgotten. */
    public static synchronized List<String> drain() {
        List<String> out = new ArrayList<>(LINES);
        LINES.clear();
        return out;
    }
}
