/*
 * Shows a high-score table read from an RMS record store and lets the player type a name for a new
 * score. setScore must come before show, which calls isHighScore; that call loads the table and
 * decides whether name entry opens. Key presses edit the name. The left soft key calls store,
 * which reloads the table, inserts the entry and rewrites the whole store. The names and scores
 * arrays are kept sorted best first, hold count filled rows, and are sized by rows(). paint reads
 * that shared state and adds the entry box while entering is set.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The high-score screen: the table kept in a record store, best first, and the name entry for a new score.
 * The name is typed with the joystick: up/down pick a letter, fire adds it, left deletes the last one.
 */
public final class MenuScreen extends Canvas {
    /**
     * The letter field indexes this string, so a name can hold only these 36 characters.
     */
    private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final int NAME_LENGTH = 10;

    public int textX;
    public int textWidth;
    public int listX;
    public int listWidth;
    public int fontHeight;
    public int textColor;
    public int titleColor;
    public int infoX;
    public int infoY;
    public int infoWidth;
    public int infoBackground;

    private final String storeName;
    private final PenguinCanvas canvas;
    private final Font font;
    private final int leftSoftKey;
    private final int rightSoftKey;
    // 1: the highest score is the best
    private final int order;
    private final int listY;
    private final int listHeight;
    /**
     * rows() divides by this value, so it must be nonzero. It must also be set before load runs,
     * because load sizes the arrays from rows().
     */
    private int itemHeight;

    private String[] names = new String[0];
    private int[] scores = new int[0];
    /**
     * Number of filled rows in names and scores; it never exceeds the array length.
     */
    private int count;
    private int newScore;
    private boolean entering;
    private final StringBuffer name = new StringBuffer();
    private int letter;
    /**
     * Row of the entry just saved, drawn highlighted; -1 means no row is highlighted.
     */
    private int highlighted = -1;

    public MenuScreen(String storeName, PenguinCanvas canvas, Font font, int leftSoftKey, int rightSoftKey, int order,
            int x, int y, int width, int height) {
        setFullScreenMode(true);
        this.storeName = storeName;
        this.canvas = canvas;
        this.font = font;
        this.leftSoftKey = leftSoftKey;
        this.rightSoftKey = rightSoftKey;
        this.order = order;
        textX = x;
        listX = x;
        infoX = x;
        textWidth = width;
        listWidth = width;
        infoWidth = width;
        listY = y;
        infoY = y;
        listHeight = height;
        fontHeight = font.getHeight();
        itemHeight = fontHeight;
        infoBackground = 16777215;
    }

    public void setItemHeight(int height) {
        itemHeight = height;
    }

    private int rows() {
        // For example, a list height of 100 and an item height of 24 give 4 rows.
        return listHeight / itemHeight;
    }

    private boolean better(int score, int than) {
        // A tie is not better, so a new entry equal to an existing score is placed after it.
        return score * order > than * order;
    }

    // Puts an entry in its place in the table, best first; returns its row, or -1 when it falls off the end.
    private int insert(String entryName, int entryScore) {
        // Walks up from the end past every worse score. With scores 90, 50, 30 in a full table of
        // 3 rows, an entry of 60 stops at row 1; an entry of 20 stays at 3 and returns -1.
        int at = count;
        while (at > 0 && better(entryScore, scores[at - 1])) {
            at--;
        }
        if (at >= names.length) {
            return -1;
        }
        // When the table is full, shifting starts at the last slot, so the worst row is
        // overwritten instead of written past the end. In the 60 example, 50 moves to row 2 and 30
        // is dropped.
        for (int i = Math.min(count, names.length - 1); i > at; i--) {
            names[i] = names[i - 1];
            scores[i] = scores[i - 1];
        }
        names[at] = entryName;
        scores[at] = entryScore;
        if (count < names.length) {
            count++;
        }
        return at;
    }

    private void load() {
        // Records come back in no set order; insert sorts them, and any beyond rows() fall off. A
        // failure partway leaves whatever was read so far.
        names = new String[rows()];
        scores = new int[rows()];
        count = 0;
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            while (records.hasNextElement()) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(records.nextRecord()));
                insert(in.readUTF(), in.readInt());
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    // The table is written anew with the entry in its place, keeping only the rows the list holds.
    private void store(String entryName, int entryScore) {
        // Reloading first makes the insert work on the stored table rather than on arrays that may
        // be stale.
        load();
        highlighted = insert(entryName, entryScore);
        try {
            // Deleting the store removes the dropped rows, so only count records are written back.
            // A failure here, such as a store that does not exist yet, is ignored.
            RecordStore.deleteRecordStore(storeName);
        } catch (Exception e) {
        }
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            for (int i = 0; i < count; i++) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeUTF(names[i]);
                out.writeInt(scores[i]);
                store.addRecord(bytes.toByteArray(), 0, bytes.size());
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public boolean isHighScore(int score) {
        load();
        // Thanks to the short-circuit, scores[count - 1] is read only when the table is full and
        // the new score must beat its last row.
        return score > 0 && (count < rows() || better(score, scores[count - 1]));
    }

    public void setScore(int score) {
        newScore = score;
    }

    public void show() {
        entering = isHighScore(newScore);
        name.setLength(0);
        letter = 0;
        highlighted = -1;
        repaint();
    }

    protected void keyPressed(int keyCode) {
        if (keyCode == rightSoftKey) {
            canvas.closeMenu();
            return;
        }
        if (entering) {
            // The left soft key is not translated to a game action, so it cannot also match UP,
            // DOWN, FIRE or LEFT.
            int action = keyCode == leftSoftKey ? 0 : getGameAction(keyCode);
            if (keyCode == leftSoftKey) {
                if (name.length() > 0) {
                    // An empty name does not save, so entry stays open until at least one letter
                    // is added.
                    store(name.toString(), newScore);
                    entering = false;
                }
            } else if (keyCode == KEY_NUM2 || action == UP) {
                // Cycling wraps around: up from index 35 goes to 0, and down from 0 goes to 35.
                letter = (letter + 1) % LETTERS.length();
            } else if (keyCode == KEY_NUM8 || action == DOWN) {
                letter = (letter + LETTERS.length() - 1) % LETTERS.length();
            } else if (keyCode == KEY_NUM5 || action == FIRE) {
                if (name.length() < NAME_LENGTH) {
                    name.append(LETTERS.charAt(letter));
                }
            } else if ((keyCode == KEY_NUM4 || action == LEFT) && name.length() > 0) {
                name.setLength(name.length() - 1);
            }
        }
        repaint();
    }

    private void drawLine(Graphics g, String text, int y) {
        g.drawString(text, infoX + canvas.getPadding(), y, Graphics.LEFT | Graphics.TOP);
    }

    protected void paint(Graphics g) {
        g.setFont(font);
        canvas.paintMenuBackground(g);
        // Resets the clip to the whole canvas before text is drawn, whatever the background
        // painting left set.
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(titleColor);
        String title = canvas.getMenuText(0);
        // Centres the title horizontally, one font height above the first list row.
        g.drawString(title, textX + (textWidth - font.stringWidth(title)) / 2, listY - fontHeight, Graphics.LEFT
                | Graphics.TOP);
        int margin = canvas.getMargin();
        int padding = canvas.getPadding();
        if (count == 0) {
            g.setColor(textColor);
            // Shown in place of rows when the table is empty.
            drawLine(g, canvas.getMenuText(4), listY + margin);
        }
        for (int i = 0; i < count; i++) {
            int y = listY + i * itemHeight;
            canvas.paintMenuItem(g, listX, y, listWidth, itemHeight, i == highlighted, false);
            String rank = (i + 1) + ".";
            g.drawString(rank, listX + padding, y + margin, Graphics.LEFT | Graphics.TOP);
            g.drawString(names[i], listX + padding + font.stringWidth(rank) + canvas.getSpacing(), y + margin,
                    Graphics.LEFT | Graphics.TOP);
            String points = canvas.getMenuText(12) + " " + scores[i];
            // The score is right-aligned on the row's second text line, so itemHeight needs room
            // for two font heights plus the margin.
            g.drawString(points, listX + listWidth - padding - font.stringWidth(points), y + margin + fontHeight,
                    Graphics.LEFT | Graphics.TOP);
        }
        if (entering) {
            // Seven text lines are drawn below, so the box height is 7 font heights plus a margin
            // at the top and bottom.
            int lines = 7;
            int height = lines * fontHeight + 2 * margin;
            g.setColor(infoBackground);
            g.fillRect(infoX, infoY, infoWidth, height);
            canvas.paintMenuFrame(g, infoX, infoY, infoWidth, height);
            g.setColor(titleColor);
            int y = infoY + margin;
            drawLine(g, canvas.getMenuText(1), y);
            g.setColor(textColor);
            drawLine(g, canvas.getMenuText(2) + " " + newScore, y += fontHeight);
            drawLine(g, canvas.getMenuText(3), y += fontHeight);
            // The current letter is shown in brackets after the typed name as a cursor.
            drawLine(g, name.toString() + "[" + LETTERS.charAt(letter) + "]", y += fontHeight);
            drawLine(g, canvas.getMenuText(7), y += fontHeight);
            drawLine(g, canvas.getMenuText(8), y += fontHeight);
            drawLine(g, canvas.getMenuText(9), y += fontHeight);
            // The left soft key label appears only while entering, the only time that key saves;
            // the right key label is always drawn because it always closes.
            canvas.paintLeftSoftkey(g, canvas.getMenuText(5));
        }
        canvas.paintRightSoftkey(g, canvas.getMenuText(6));
    }
}
