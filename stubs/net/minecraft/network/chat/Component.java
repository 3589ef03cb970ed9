// Stand-in for Minecraft's chat component (host not available here): a literal or translatable
// text with optional style; getString() resolves translation keys through the mod's en_us.json.
package net.minecraft.network.chat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Map;
import net.minecraft.ChatFormatting;

public class Component {
    private static Map<String, String> language;

    private final String text;
    private final boolean translatable;
    private final Object[] args;
    private ChatFormatting style;

    private Component(String text, boolean translatable, Object[] args) {
        this.text = text;
        this.translatable = translatable;
        this.args = args;
    }

    public static Component m_237113_(String text) {
        return new Component(text, false, new Object[0]);
    }

    public static Component m_237115_(String key) {
        return new Component(key, true, new Object[0]);
    }

    public static Component m_237110_(String key, Object... args) {
        return new Component(key, true, args);
    }

    public static Component m_237119_() {
        return m_237113_("");
    }

    /** withStyle: keeps the colour, which the plain-text stand-in does not print. */
    public Component m_130940_(ChatFormatting formatting) {
        // Keeps only the latest formatting, while the real component merges each one into its
        // style.
        this.style = formatting;
        return this;
    }

    public ChatFormatting style() {
        return style;
    }

    public String getString() {
        if (!translatable) return text;
        String pattern = lang().getOrDefault(text, text);
        Object[] resolved = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            resolved[i] = args[i] instanceof Component c ? c.getString() : args[i];
        }
        try {
            return String.format(pattern.replace("%d", "%s"), resolved);
        } catch (IllegalFormatException e) {
            return pattern;
        }
    }

    @Override
    public String toString() {
        return getString();
    }

    private static synchronized Map<String, String> lang() {
        if (language == null) {
            language = new HashMap<>();
            // Reads one bundled English file on first use, while the real game takes translations
            // from the selected language of its resource packs.
            try (InputStream in = Component.class.getResourceAsStream("/assets/evtano/lang/en_us.json")) {
                if (in != null) {
                    Map<String, String> read = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8),
                            new TypeToken<Map<String, String>>() {}.getType());
                    language.putAll(read);
                }
            } catch (Exception ignored) {
                // no language file: keys are shown as they are
            }
        }
        return language;
    }
}
