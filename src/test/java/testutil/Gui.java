package testutil;

import device.DeviceStub;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import static org.junit.Assert.fail;

/**
 * Test helper: starts the device stand-in with Conn.config pointing at it, answers the program's
 * option panes and file choosers as a user would, and finds components in the open windows.
 */
public class Gui {

    /** Texts of every option pane shown, in order. */
    public static final List<String> messages = new ArrayList<>();
    private static final Deque<Object> answers = new ArrayDeque<>();
    private static final Deque<File> files = new ArrayDeque<>();
    private static final java.util.Set<JOptionPane> seen = new java.util.HashSet<>();
    private static Thread answerer;

    /**
     * Starts the stand-in (with the given state file text, or none) and points Conn.config at it;
     * answers and messages left from an earlier test are dropped.
     */
    public static DeviceStub startDevice(String state) throws Exception {
        synchronized (answers) {
            answers.clear();
        }
        synchronized (files) {
            files.clear();
        }
        synchronized (messages) {
            messages.clear();
        }
        String propsFile = null;
        if (state != null) {
            File f = File.createTempFile("device", ".properties");
            f.deleteOnExit();
            try (FileWriter w = new FileWriter(f)) {
                w.write(state);
            }
            propsFile = f.getPath();
        }
        DeviceStub stub = DeviceStub.start(0, propsFile);
        Properties conn = new Properties();
        conn.setProperty("connType", "ETH");
        conn.setProperty("hostName", "127.0.0.1");
        conn.setProperty("hostPort", String.valueOf(stub.getPort()));
        try (FileOutputStream out = new FileOutputStream("Conn.config")) {
            conn.store(out, null);
        }
        startAnswering();
        return stub;
    }

    /**
     * Queues answers for the next option panes that ask something: an Integer option
     * (JOptionPane.YES_OPTION...), the String to type or pick in an input pane, or null to cancel.
     * Panes with nothing queued get YES / OK, input panes get cancelled.
     */
    public static void answer(Object... next) {
        synchronized (answers) {
            for (Object o : next)
                answers.add(o == null ? JOptionPane.CLOSED_OPTION : o);
        }
    }

    /** Queues the file the next file chooser approves. */
    public static void chooseFile(File f) {
        synchronized (files) {
            files.add(f);
        }
    }

    public static synchronized void startAnswering() {
        if (answerer != null)
            return;
        answerer = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(50);
                    SwingUtilities.invokeAndWait(Gui::answerShowing);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, "answerer");
        answerer.setDaemon(true);
        answerer.start();
    }

    private static void answerShowing() {
        for (Window w : Window.getWindows()) {
            if (!(w instanceof JDialog) || !w.isShowing())
                continue;
            JOptionPane pane = find(w, JOptionPane.class, p -> true);
            if (pane != null && find(pane, javax.swing.JProgressBar.class, b -> true) != null)
                continue; // a ProgressMonitor's window: nobody cancels it
            // a pane is answered once its dialog has handled being shown (which resets its value)
            if (pane != null && pane.getValue() == JOptionPane.UNINITIALIZED_VALUE && !seen.add(pane)) {
                synchronized (messages) {
                    messages.add(String.valueOf(pane.getMessage()));
                }
                Object a;
                synchronized (answers) {
                    a = answers.poll();
                }
                if (pane.getWantsInput()) {
                    if (a instanceof String) {
                        pane.setInputValue(a);
                        pane.setValue(JOptionPane.OK_OPTION);
                    } else {
                        pane.setValue(JOptionPane.CANCEL_OPTION);
                    }
                } else if (pane.getOptions() != null) {
                    pane.setValue(pane.getOptions()[a instanceof Integer ? (Integer) a : 0]);
                } else {
                    pane.setValue(a instanceof Integer ? a : JOptionPane.YES_OPTION);
                }
                continue;
            }
            JFileChooser chooser = find(w, JFileChooser.class, c -> true);
            if (chooser != null) {
                File f;
                synchronized (files) {
                    f = files.poll();
                }
                if (f == null) {
                    chooser.cancelSelection();
                } else {
                    chooser.setSelectedFile(f);
                    chooser.approveSelection();
                }
            }
        }
    }

    /** The last option pane text that contains part, waiting for it. */
    public static String waitMessage(String part) {
        waitFor(() -> lastMessage(part) != null, 20000);
        return lastMessage(part);
    }

    private static String lastMessage(String part) {
        synchronized (messages) {
            for (int i = messages.size() - 1; i >= 0; i--)
                if (messages.get(i).contains(part))
                    return messages.get(i);
        }
        return null;
    }

    public static void waitFor(BooleanSupplier cond, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!onEdt(cond::getAsBoolean)) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting; messages shown: " + messages);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static <T> T onEdt(Callable<T> c) {
        if (SwingUtilities.isEventDispatchThread()) {
            try {
                return c.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        AtomicReference<T> ret = new AtomicReference<>();
        AtomicReference<Exception> err = new AtomicReference<>();
        try {
            SwingUtilities.invokeAndWait(() -> {
                try {
                    ret.set(c.call());
                } catch (Exception e) {
                    err.set(e);
                }
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        if (err.get() != null)
            throw new RuntimeException(err.get());
        return ret.get();
    }

    /** Runs r on the event thread without waiting: the program may open modal dialogs. */
    public static void later(Runnable r) {
        SwingUtilities.invokeLater(r);
    }

    /** Clicks the showing button with that text in any window, waiting for it to appear. */
    public static void click(String text) {
        waitFor(() -> button(text) != null, 20000);
        later(() -> button(text).doClick());
    }

    public static AbstractButton button(String text) {
        for (Window w : Window.getWindows()) {
            AbstractButton b = w.isShowing() ? find(w, AbstractButton.class, x -> text.equals(x.getText())) : null;
            if (b != null)
                return b;
        }
        return null;
    }

    public static <T extends Window> T window(Class<T> type) {
        for (Window w : Window.getWindows())
            if (type.isInstance(w) && w.isShowing())
                return type.cast(w);
        return null;
    }

    public static <T extends Window> T waitWindow(Class<T> type) {
        waitFor(() -> window(type) != null, 20000);
        return window(type);
    }

    public static <T> T find(Component root, Class<T> type, Predicate<T> cond) {
        if (type.isInstance(root) && cond.test(type.cast(root)))
            return type.cast(root);
        if (root instanceof Container)
            for (Component c : ((Container) root).getComponents()) {
                T t = find(c, type, cond);
                if (t != null)
                    return t;
            }
        return null;
    }
}
