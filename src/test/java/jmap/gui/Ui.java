package jmap.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.ComboPopup;

/**
 * Drives the program's window in the tests as a user would: menus, dialogs, clicks on the map.
 */
public class Ui {

    static {
        // MouseEvent's class set-up takes the toolkit's lock: done while windows are open it can
        // deadlock with the toolkit's own first mouse event.
        MouseEvent.getMouseModifiersText(0);
    }

    /**
     * Starts Main on a shipped configuration with its tile cache in dir; each pair of replacements
     * is a text of the configuration and what it becomes.
     */
    public static JFrame start(String shipped, Path dir, String... replacements) throws Exception {
        String xml = new String(Ui.class.getResourceAsStream(shipped).readAllBytes(), StandardCharsets.UTF_8);
        xml = xml.replaceFirst("directory=\"[^\"]*\"", "directory=\"" + dir + "\"");
        for (int i = 0; i < replacements.length; i += 2) {
            xml = xml.replace(replacements[i], replacements[i + 1]);
        }
        Path config = dir.resolve("config.xml");
        Files.writeString(config, xml);
        return start(config);
    }

    public static JFrame start(Path config) throws Exception {
        closeAll();
        Main.main(new String[]{config.toString()});
        JFrame frame = (JFrame) SwingUtilities.getWindowAncestor(Main.map);
        waitFor(() -> Main.map.isShowing() && Main.map.getWidth() > 0);
        return frame;
    }

    /**
     * Disposes every window on the event thread, as Swing wants: from another thread it can hang
     * while the map repaints.
     */
    public static void closeAll() throws Exception {
        for (Window w : Window.getWindows()) {
            later(w::dispose);
            waitFor(() -> !w.isDisplayable());
        }
    }

    public static void later(Runnable r) {
        SwingUtilities.invokeLater(r);
    }

    public static void onEdt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    public static void waitFor(Supplier<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.get(); i++) {
            Thread.sleep(50);
        }
        if (!condition.get()) {
            throw new AssertionError("timed out");
        }
    }

    public static <T extends Component> T find(Container c, Class<T> type, Predicate<T> test) {
        Component[] children = c instanceof JMenu ? ((JMenu) c).getMenuComponents() : c.getComponents();
        for (Component child : children) {
            if (type.isInstance(child) && test.test(type.cast(child))) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T found = find((Container) child, type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Clicks the menu item with this text in the frame's menus or sidebar.
     */
    public static void menu(JFrame frame, String text) {
        JMenuItem item = find(frame.getJMenuBar(), JMenuItem.class, i -> i.getText().equals(text));
        if (item == null) {
            item = find(frame.getContentPane(), JMenuItem.class, i -> i.getText().equals(text));
        }
        later(item::doClick);
    }

    /**
     * Clicks the item with this text in the popup menu that is open.
     */
    public static void popup(String text) throws Exception {
        waitFor(() -> MenuSelectionManager.defaultManager().getSelectedPath().length > 0);
        MenuElement[] path = MenuSelectionManager.defaultManager().getSelectedPath();
        JMenuItem item = find((JPopupMenu) path[0], JMenuItem.class, i -> i.getText().equals(text));
        onEdt(() -> MenuSelectionManager.defaultManager().clearSelectedPath());
        later(item::doClick);
    }

    /**
     * The component of this type in the dialog that is open, once there is one.
     */
    public static <T extends Component> T inDialog(Class<T> type) throws Exception {
        List<T> found = new ArrayList<>();
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                T c = w instanceof JDialog && w.isShowing() ? find((JDialog) w, type, t -> true) : null;
                if (c != null) {
                    found.add(c);
                }
            }
            return !found.isEmpty();
        });
        return found.get(0);
    }

    public static JOptionPane dialog() throws Exception {
        return inDialog(JOptionPane.class);
    }

    /**
     * Answers the open option pane with input (null cancels) and returns its message.
     */
    public static String answer(String input) throws Exception {
        JOptionPane pane = dialog();
        onEdt(() -> {
            if (input != null) {
                pane.setInputValue(input);
            }
            pane.setValue(input == null && pane.getWantsInput() ? JOptionPane.CANCEL_OPTION : JOptionPane.OK_OPTION);
        });
        waitFor(() -> !pane.isShowing());
        return String.valueOf(pane.getMessage());
    }

    public static void choose(Path file) throws Exception {
        JFileChooser chooser = inDialog(JFileChooser.class);
        onEdt(() -> {
            chooser.setSelectedFile(file.toFile());
            chooser.approveSelection();
        });
    }

    /**
     * Picks the item at index from the combo box's list as the user does, in its popup.
     */
    public static void pick(JComboBox<?> combo, int index) throws Exception {
        JList<?> list = ((ComboPopup) combo.getUI().getAccessibleChild(combo, 0)).getList();
        Rectangle[] cell = new Rectangle[1];
        onEdt(() -> {
            combo.showPopup();
            cell[0] = list.getCellBounds(index, index);
        });
        click(list, cell[0].x + 5, cell[0].y + 5, MouseEvent.BUTTON1, 1);
        waitFor(() -> combo.getSelectedIndex() == index);
        onEdt(() -> { });
    }

    /**
     * Moves the map with Map > Go To.
     */
    public static void goTo(JFrame frame, String position) throws Exception {
        menu(frame, "Go To...");
        answer(position);
        onEdt(() -> { });
    }

    /**
     * Presses, releases and clicks a mouse button on c, as the user does.
     */
    public static void click(Component c, int x, int y, int button, int clicks) {
        int mask = button == MouseEvent.BUTTON1 ? InputEvent.BUTTON1_DOWN_MASK : InputEvent.BUTTON3_DOWN_MASK;
        later(() -> {
            long when = System.currentTimeMillis();
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, when, mask, x, y, clicks, false, button));
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, when, 0, x, y, clicks, false, button));
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, when, 0, x, y, clicks, false, button));
        });
    }

    /**
     * What the map shows now.
     */
    public static BufferedImage shot() throws Exception {
        BufferedImage image = new BufferedImage(Main.map.getWidth(), Main.map.getHeight(), BufferedImage.TYPE_INT_RGB);
        onEdt(() -> Main.map.paint(image.getGraphics()));
        return image;
    }

    public static Color pixel(BufferedImage image, int x, int y) {
        return new Color(image.getRGB(x, y));
    }

    public static void png(Path file, Color colour, int size) throws Exception {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(colour);
        g.fillRect(0, 0, size, size);
        Files.createDirectories(file.getParent());
        javax.imageio.ImageIO.write(image, "png", file.toFile());
    }
}
