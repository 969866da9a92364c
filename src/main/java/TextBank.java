// Holds every text of the game and the placeholder table filled in from the jad
public final class TextBank {
    // Text id = line number of the resource /texts
    public static String[] texts;

    // Rows of {placeholder, value}; 8 name, 9/10 soft keys, 11-16 label and demo lines,
    // 21 version, 22 vendor, 24 support
    public static String[][] tables;

    public static void init() {
        tables = new String[][]{
                {"{UP}", "2"},
                {"{DOWN}", "8"},
                {"{LEFT}", "4"},
                {"{RIGHT}", "6"},
                {"{FIRE}", "5"},
                {"{SPECIAL}", "0"},
                {"{LEVELS}", "4"},
                {"{STAGES}", "36"},
                {"{NAME}", "Asteroid Zone"},
                {"{LSK}", "left soft key"},
                {"{RSK}", "right soft key"},
                {"{LABEL}", ""},
                {"{DEMOLABEL}", "Demo"},
                {"{DEMO}", "Demo"},
                {"{LABELLINE}", ""},
                {"{DEMOLINE}", ""},
                {"{EXTRA}", ""},
                {"{SHIPS}", "5"},
                {"{GALLERY}", "16"},
                {"{R19}", ""},
                {"{R20}", ""},
                {"{VERSION}", "1.0.0"},
                {"{VENDOR}", "Asteroid Zone Developers"},
                {"{R23}", ""},
                {"{SUPPORT}", "your game provider"}
        };
    }

    // Reads /texts: UTF-8, one text per line, a backslash followed by 'n' stands for a newline
    public static void load() {
        String all = "";
        try {
            all = new String(Assets.readAll("/texts"), "UTF-8");
        } catch (Exception e) {
        }
        int lines = 1;
        for (int i = 0; i < all.length(); i++) {
            if (all.charAt(i) == '\n') {
                lines++;
            }
        }
        texts = new String[lines];
        StringBuffer line = new StringBuffer();
        int id = 0;
        for (int i = 0; i <= all.length(); i++) {
            char ch = i < all.length() ? all.charAt(i) : '\n';
            if (ch == '\n') {
                texts[id++] = line.toString();
                line.setLength(0);
            } else if (ch == '\\' && all.charAt(i + 1) == 'n') {
                line.append('\n');
                i++;
            } else {
                line.append(ch);
            }
        }
    }

    // Replaces each row's placeholder with its value in every text
    public static void apply() {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < texts.length; i++) {
            if (texts[i].indexOf('{') < 0) {
                continue;
            }

            text.setLength(0);
            text.append(texts[i]);
            for (int row = 0; row < tables.length; row++) {
                String key = tables[row][0];
                String value = tables[row][1];
                int at = 0;
                while ((at = text.toString().indexOf(key, at)) >= 0) {
                    text.delete(at, at + key.length());
                    text.insert(at, value);
                    at += value.length();
                }
            }

            texts[i] = text.toString();
        }
    }
}
