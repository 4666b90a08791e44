/*
 * Swing window that shows the progress of an update download and reports a failure. DownloadEvent
 * objects arrive through the DownloadListener methods. update adds up byte counts and posts
 * progress-bar changes to the event dispatch thread. done fills the bar and closes the window, and
 * error expands the window to show an HTML report. The frame starts in compact mode with only a
 * label and a progress bar. Closing the window sets a volatile cancelled flag, which makes the
 * next update call throw back into its caller.
 */
package com.garverel.update.ui;

import com.garverel.update.DownloadEvent;
import com.garverel.update.DownloadListener;
import com.garverel.update.WikiUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.text.html.HTMLEditorKit;

@SuppressWarnings("serial")
public class LiveTraderUpdaterFrame extends JFrame implements DownloadListener {

    private JProgressBar progressBar = new JProgressBar();
    /**
     * Placed in the window only once compact mode is off; text set on it before that is not
     * visible.
     */
    private JTextPane textArea = new MessageArea();
    private JLabel label;
    /**
     * Bytes received so far. The calling thread adds each event's increment, and the posted UI
     * task reads the sum.
     */
    private long currentLength;
    /**
     * Set by the event that has no file and no increment; used as the progress-bar maximum.
     */
    private long totalLength;
    /**
     * Time of the last label change, so the file name is refreshed at most once every 500 ms.
     */
    private long lastModified;
    /**
     * True at construction, so the first layout never includes the message area; error turns it
     * off.
     */
    private boolean compact = true;
    /**
     * Loaded from the updater properties for the default locale through this class's loader;
     * getString throws on a missing key.
     */
    private ResourceBundle bundle = PropertyResourceBundle.getBundle("updater", Locale.getDefault(), getClass().getClassLoader());
    /**
     * Volatile so that a value set by the closing handler is seen by update, whichever thread
     * calls it.
     */
    private volatile boolean cancelled;

    /**
     * Builds, sizes and shows the window before returning, so a caller gets a visible frame from
     * new.
     */
    public LiveTraderUpdaterFrame() {

        setTitle(bundle.getString("frame.title"));

        setResizable(! compact);

        // Marks the download cancelled before disposing, so the next update throws instead of
        // drawing into a closed frame.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                cancelled = true;
                dispose();
            }
        });

        setFrameIcon();

        JPanel panel = new JPanel();
        setContentPane(panel);

        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.setLayout(new BorderLayout(10, 10));

        if (! compact) {
            getContentPane().add(createMessageArea(), BorderLayout.CENTER);
        }

        JPanel panelProgressBar = createPanelProgressBar();
        // In compact mode the progress panel is the only child and fills the centre;
        // switchOffCompactMode depends on it being child 0.
        getContentPane().add(panelProgressBar, compact ? BorderLayout.CENTER : BorderLayout.SOUTH);

        panelProgressBar.updateUI();
        panel.updateUI();
        pack();

        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // Centres the window: with a 1920-pixel-wide screen and a 440-pixel frame, x is (1920 -
        // 440) / 2 = 740.
        setLocation(((int) (screen.getWidth() - getWidth())) / 2, ((int) (screen.getHeight() - getHeight())) / 2);
        setVisible(true);

    }

    private JComponent createMessageArea() {
        textArea.setPreferredSize(new Dimension(670, 415));
        JScrollPane scrollPane = new JScrollPane(textArea);
        scrollPane.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
        return scrollPane;
    }

    private JPanel createPanelProgressBar() {

        label = new JLabel(bundle.getString("message.downloading"));

        progressBar.setStringPainted(true);
        // Stays indeterminate until the first progress event gives real values.
        progressBar.setIndeterminate(true);
        // Keeps the look-and-feel height but fixes the width at 400 pixels.
        progressBar.setPreferredSize(new Dimension(400, (int) progressBar.getPreferredSize().getHeight()));

        JPanel panelProgressBar = new JPanel();
        panelProgressBar.setLayout(new BorderLayout(10, 10));
        panelProgressBar.setOpaque(true);
        panelProgressBar.add(label, BorderLayout.NORTH);
        panelProgressBar.add(progressBar, BorderLayout.CENTER);
        return panelProgressBar;
    }

    public void setFrameIcon() {
        setIconImages(getFrameIcons("axial"));
    }

    /**
     * Collects whichever of the six sizes exist; size 16, for example, loads
     * logos/logo-axial-16x16-alpha.png. Missing files are skipped, so the list may be empty.
     */
    private List<Image> getFrameIcons(String name) {
        List<Image> icons = new ArrayList<Image>();

        int[] sizes = new int[] {16, 32, 48, 64, 128, 256};
        for(int size : sizes) {
            ImageIcon icon = getIcon("logos/logo-" + name + "-" + size + "x" + size + "-alpha.png");
            if (icon != null) {
                icons.add(icon.getImage());
            }
        }

        return icons;
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    private ImageIcon getIcon(String path) {
        URL url = getClass().getClassLoader().getResource(path);
        if (url != null) {
            return new ImageIcon(url);
        } else {
            System.out.println("Icone non trouv\u00e9e: " + path);
            return null;
        }
    }

    public void setLabel(String message) {
        label.setText(message);
    }

    /**
     * Throws once the user has closed the window. An event with no file and zero increment only
     * records totalLength; any other event adds its increment and schedules a UI refresh.
     */
    public void update(final DownloadEvent event) {

        if (cancelled) {
            throw new RuntimeException("Interruption du t\u00e9l\u00e9chargement par l'utilisateur");
        }

        if (event.getFile() == null && event.getIncrement() == 0) {
            totalLength = event.getTotalLength();
            return;
        }

        // For example, a total of 2000000 followed by three 4096-byte increments leaves
        // currentLength at 12288, and the bar shows 12288 of 2000000.
        currentLength += event.getIncrement();

        // Hands the Swing changes to the event dispatch thread. The counters are read when the
        // task runs, so the task may show a later total than this event's.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {

                // Changes the label text at most once per 500 ms so that rapid small chunks don't
                // flood it; the bar updates on every task.
                if (System.currentTimeMillis() - lastModified > 500) {
                    lastModified = System.currentTimeMillis();
                    label.setText(bundle.getString("message.downloading") + " " + event.getFile() + "...");
                }
                progressBar.setIndeterminate(false);
                // The bar takes int values, so the long counters are cast.
                progressBar.setMaximum((int) totalLength);
                progressBar.setValue((int) currentLength);
                progressBar.repaint();
            }
        });

    }

    /**
     * On the event dispatch thread, shows the done message, fills the bar to the total, then
     * disposes the window.
     */
    public void done() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                setLabel(bundle.getString("message.done"));
                progressBar.setIndeterminate(false);
                progressBar.setMaximum((int) totalLength);
                progressBar.setValue((int) totalLength);
                progressBar.repaint();

                dispose();

            }
        });

    }

    /**
     * Shows the failure in the message area, expanding the window first if it is still compact so
     * that the area is on screen.
     */
    public void error(final DownloadEvent event) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {

                if (compact) {
                    switchOffCompactMode();
                }

                // The cast needs the pane's editor kit to be an HTMLEditorKit; the added rule
                // colours h1 headings in the report.
                HTMLEditorKit editorKit = (HTMLEditorKit) textArea.getEditorKit();
                editorKit.getStyleSheet().addRule("h1 { color: black; }");
                textArea.setBackground(new Color(255, 90, 90));

                progressBar.setIndeterminate(false);

                // The title is wrapped in = signs and the body includes literal br and pre tags;
                // the whole string goes through WikiUtils.htmlize before display.
                StringBuilder message = new StringBuilder();
                message.append("=").append(bundle.getString("message.error.update.title")).append("=\n");
                message.append(bundle.getString("message.error.update.body")).append("<br><br>");
                message.append(event.getMessage());
                message.append("\n\n");
                Throwable t = event.getThrowable();
                // When a throwable is present, its stack trace is captured as text and placed in a
                // pre block so its line breaks survive.
                if (t != null) {
                    StringWriter out = new StringWriter();
                    t.printStackTrace(new PrintWriter(out));
                    message.append("<pre>");
                    message.append(out.getBuffer());
                    message.append("</pre>");
                }

                textArea.setText(WikiUtils.htmlize(message.toString()));

            }
        });
    }

    /**
     * Moves from the label-and-bar layout to the full one. It takes the progress panel as child 0,
     * which holds only while compact, and clears the pane. It then adds the scrolling message area
     * in the centre and the panel below, and repacks and recentres for the new size.
     */
    private void switchOffCompactMode() {
        compact = false;
        setResizable(true);

        JPanel panelProgressBar = (JPanel) getContentPane().getComponent(0);
        getContentPane().removeAll();
        getContentPane().add(createMessageArea(), BorderLayout.CENTER);
        getContentPane().add(panelProgressBar, BorderLayout.SOUTH);
        pack();

        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        setLocation(((int) (screen.getWidth() - getWidth())) / 2, ((int) (screen.getHeight() - getHeight())) / 2);
    }

    /**
     * Registers an AutoCloseWindowListener with the given delay; each call adds another listener.
     */
    public void closeIdle(int delay) {
        this.addWindowListener(new AutoCloseWindowListener(delay));
    }

    /**
     * Manual launch: sets the system look and feel, then builds a frame and calls closeIdle(10);
     * the constructor has already made the frame visible.
     */
    public static void main(String[] args) throws Exception {
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        LiveTraderUpdaterFrame frame = new LiveTraderUpdaterFrame();
        frame.closeIdle(10);
        frame.setVisible(true);
    }

}
