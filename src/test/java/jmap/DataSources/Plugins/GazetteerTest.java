/*
 * Drives the Find Place sidebar in the running app, started on os.xml: search types a term into
 * the sidebar's text field and presses Enter, and results finds the collapsible panel whose header
 * is that term. Tests wait for the Gazetteer to report isReady before searching. They then check
 * the result panels, that a click on a result moves the map, that a right-click hides a panel, and
 * the messages for no match and for data still loading.
 */
package jmap.DataSources.Plugins;

import static jmap.gui.Ui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTextField;

import jmap.gui.CollapsiblePanel;
import jmap.gui.Main;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Find Place, from Main's sidebar, with the gazetteer that the configuration gives it.
 */
public class GazetteerTest {

    @TempDir
    Path dir;

    @AfterEach
    void close() throws Exception {
        closeAll();
    }

    static Gazetteer gazetteer() {
        // Relies on the Gazetteer being the first map component of the configuration; another
        // plugin there would fail the cast.
        return (Gazetteer) Main.map.getMapManager().getMapComponents().get(0);
    }

    static void search(JFrame frame, String text) throws Exception {
        JTextField field = find(frame.getContentPane(), JTextField.class, f -> true);
        onEdt(() -> field.setText(text));
        // The Enter press is queued without waiting because a search can open a modal message,
        // which would keep a waited-for call from returning; the empty onEdt then lets queued
        // events run before the caller checks.
        later(() -> field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n')));
        onEdt(() -> { });
    }

    static CollapsiblePanel results(JFrame frame, String searchTerm) {
        // Panels are matched by header text as typed, so each search term, such as "NEW" or
        // "oxford", has its own panel.
        return find(frame.getContentPane(), CollapsiblePanel.class, p -> p.getButton().getText().equals(searchTerm));
    }

    @Test
    void searchListsEveryMatchInItsOwnPanel() throws Exception {
        JFrame frame = start("/os.xml", dir);
        waitFor(() -> gazetteer().isReady());
        search(frame, "NEW");
        CollapsiblePanel newport = results(frame, "NEW");
        assertEquals(2, newport.getPanel().getComponentCount());
        assertEquals("Newport: ST3087", ((JButton) newport.getPanel().getComponent(0)).getText());
        search(frame, "oxford");
        assertEquals(2, results(frame, "oxford").getPanel().getComponentCount());
        assertTrue(results(frame, "NEW").isShowing());
        // A right-click on the panel's header hides the panel.
        click(newport.getButton(), 5, 5, MouseEvent.BUTTON3, 1);
        waitFor(() -> !newport.isVisible());
    }

    @Test
    void clickOnAResultMovesTheMapThere() throws Exception {
        JFrame frame = start("/os.xml", dir);
        waitFor(() -> gazetteer().isReady());
        search(frame, "Banbury");
        click(results(frame, "Banbury").getPanel().getComponent(0), 5, 5, MouseEvent.BUTTON1, 1);
        waitFor(() -> Main.map.getMapPos().equals(new Point2D.Double(445254, 240754)));
    }

    @Test
    void noMatchAndStillLoadingAreTold() throws Exception {
        // A named gazetteer file that is still being written keeps the plugin loading.
        Path fifo = dir.resolve("gazetteer.txt");
        // mkfifo makes a named pipe, so this needs a system with that command; opening a pipe for
        // writing blocks until a reader opens it, so the opener thread waits while start has the
        // plugin open it, and join returns once both ends are open.
        new ProcessBuilder("mkfifo", fifo.toString()).start().waitFor();
        OutputStream[] writer = new OutputStream[1];
        Thread opener = new Thread(() -> {
            try {
                writer[0] = new FileOutputStream(fifo.toFile());
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
        opener.start();
        // The replacement gives the Gazetteer plugin the pipe as its InputFile.
        JFrame frame = start("/os.xml", dir, "<Plugin class=\"jmap.DataSources.Plugins.Gazetteer\"/>",
                "<Plugin class=\"jmap.DataSources.Plugins.Gazetteer\"><InputFile>" + fifo + "</InputFile></Plugin>");
        opener.join();
        search(frame, "Atlantis");
        assertEquals("Error: Data is still being loaded.", answer(null));
        writer[0].write("1:SP0000:Lost Town:SP00:51:0.0:1:0.0:200000:400000:W:OX:Oxon:Oxfordshire:T:01-MAR-1993:A:164:0:0\n"
                .getBytes(StandardCharsets.UTF_8));
        // Closing the writer ends the file so loading can finish; the record's "Lost Town" is
        // later found by "town", so matching ignores case.
        writer[0].close();
        waitFor(() -> gazetteer().isReady());
        search(frame, "Atlantis");
        assertEquals("No place found with that name.", answer(null));
        search(frame, "town");
        assertEquals(1, results(frame, "town").getPanel().getComponentCount());
    }
}
