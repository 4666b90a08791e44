/*
 * Drives UpdaterFrame and LiveTraderUpdaterFrame on a display and reads their Swing components to
 * check progress, errors, messages and idle closing. find searches the component tree for a type.
 * flush waits for queued event-thread work so the frame's changes are visible before asserting.
 * Frames left open are disposed after each test.
 */
package com.garverel.update.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.garverel.update.DownloadEvent;

/** Fenêtres de progression, sous Xvfb. */
class UpdaterFrameTest {

	private final ResourceBundle bundle = ResourceBundle.getBundle("updater");

	@AfterEach
	void disposeAll() {
		for (Frame frame : Frame.getFrames())
			frame.dispose();
	}

	/**
	 * Depth-first, returns the first component of the type, or null when the tree has none.
	 */
	private static <T extends Component> T find(Container container, Class<T> type) {
		for (Component component : container.getComponents()) {
			if (type.isInstance(component))
				return type.cast(component);
			T found = component instanceof Container ? find((Container) component, type) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	private static void flush() throws Exception {
		// An empty task queued and waited for returns only after every earlier event-queue task
		// has run.
		SwingUtilities.invokeAndWait(() -> { });
	}

	@Test
	void barAndLabelFollowTheDownloadThenTheCompactWindowCloses() throws Exception {
		UpdaterFrame frame = new UpdaterFrame(true, "fortuneo2016", bundle);
		// The first event carries no file name; the asserts then expect a bar maximum of 200, a
		// value of 50 and a label naming app.jar.
		frame.update(new DownloadEvent(null, 0, 200, 0));
		frame.update(new DownloadEvent("app.jar", 50, 200, 50));
		flush();
		JProgressBar bar = find(frame.getContentPane(), JProgressBar.class);
		assertEquals(200, bar.getMaximum());
		assertEquals(50, bar.getValue());
		assertTrue(find(frame.getContentPane(), JLabel.class).getText().contains("app.jar"));

		frame.done();
		flush();
		assertFalse(frame.isDisplayable());
	}

	@Test
	void errorShowsTheMessageAndClosingCancels() throws Exception {
		UpdaterFrame frame = new UpdaterFrame(true, "axial", bundle);
		// The compact window starts with one component; an error switches it to full size and adds
		// the message area, giving two.
		assertEquals(1, frame.getContentPane().getComponentCount());

		frame.error(new DownloadEvent("Echec du téléchargement de lib/app.jar", new IOException("404")));
		flush();
		assertFalse(frame.isCompact());
		assertEquals(2, frame.getContentPane().getComponentCount());
		String html = find(frame.getContentPane(), MessageArea.class).getText();
		// Only the first four characters of the bundle's error title are matched against the HTML.
		assertTrue(html.contains(bundle.getString("message.error.update.title").substring(0, 4)) && html.contains("lib/app.jar") && html.contains("java.io.IOException: 404"), html);

		SwingUtilities.invokeAndWait(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
		assertFalse(frame.isDisplayable());
		// Once the window is closed, further progress updates throw, which is how closing cancels.
		assertThrows(RuntimeException.class, () -> frame.update(new DownloadEvent("app.jar", 60, 200, 10)));
	}

	@Test
	void windowWithNotesClosesOnceIdle() throws Exception {
		UpdaterFrame frame = new UpdaterFrame(false, "axial", bundle);
		frame.setMessage("=Notes=\n* nouveau");
		assertTrue(find(frame.getContentPane(), MessageArea.class).getText().contains("<li>"));
		// After 2 s the focused window is still open; it closes only once another window comes to
		// the front, polled for up to 50 × 100 ms.
		frame.closeIdle(1);
		Thread.sleep(2000);
		assertTrue(frame.isDisplayable(), "fermée alors qu'elle a le focus");

		SwingUtilities.invokeAndWait(() -> {
			JFrame application = new JFrame("application");
			application.setSize(200, 100);
			application.setVisible(true);
			application.toFront();
		});
		for (int i = 0; i < 50 && frame.isDisplayable(); i++)
			Thread.sleep(100);
		assertFalse(frame.isDisplayable());
	}

	@Test
	void previewShowsTheCompactWindow() throws Exception {
		// main shows a preview window; the showing instance is then looked up among all frames.
		LiveTraderUpdaterFrame.main(new String[0]);
		flush();
		LiveTraderUpdaterFrame frame = null;
		for (Frame f : Frame.getFrames())
			if (f instanceof LiveTraderUpdaterFrame && f.isShowing())
				frame = (LiveTraderUpdaterFrame) f;
		assertEquals(bundle.getString("frame.title"), frame.getTitle());
		assertEquals(1, frame.getContentPane().getComponentCount());
	}
}
