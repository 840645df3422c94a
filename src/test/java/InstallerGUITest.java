/*
 * Drives the Swing installer window through its components. The first test reads the version list
 * in this JVM. The install tests launch this class's main in a child JVM, with its working
 * directory and user.home inside a temporary folder, then check the files left behind and the
 * printed output. Components are found by type and tree position, so the tests rely on the version
 * box coming before the loader box and on a single output text area.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InstallerGUITest {
    @TempDir
    Path dir;

    @Test
    void choosingTheLoaderFillsTheVersionList() {
        InstallerGUI.main(new String[0]);
        JFrame frame = frame();
        // In find's depth-first order, index 0 is the version box and index 1 the loader box.
        List<JComboBox> boxes = find(frame, JComboBox.class);
        List<String> forge = List.of("1.20.1", "1.19.4", "1.18.2", "1.16.5");
        assertEquals(forge, items(boxes.get(0)));
        boxes.get(1).setSelectedItem("Fabric");
        // Switching back to Forge must give exactly the first list, so no Fabric entries may be
        // left over.
        assertEquals(List.of("1.20.1", "1.21", "1.21.8", "1.21.4", "1.18.2", "1.16.5"), items(boxes.get(0)));
        boxes.get(1).setSelectedItem("Forge");
        assertEquals(forge, items(boxes.get(0)));
        frame.dispose();
    }

    @Test
    void installFabricEmptiesModsRunsTheInstallerAndCopiesTheBundledMods() throws Exception {
        Path work = dir.resolve("work");
        // Bundled mods sit under mods/<version>_<lowercased loader>, and the nested sub folder
        // checks that copying keeps subdirectories.
        Files.createDirectories(work.resolve("mods/1.21_fabric/sub"));
        Files.writeString(work.resolve("mods/1.21_fabric/a.jar"), "a");
        Files.writeString(work.resolve("mods/1.21_fabric/sub/b.jar"), "b");
        // The child's user.home is dir/home, so this is the mods folder that the install should
        // empty first.
        Path mods = Files.createDirectories(dir.resolve("home/.minecraft/mods"));
        Files.writeString(mods.resolve("old.jar"), "old");

        String out = install("Fabric", "1.21");

        assertFalse(Files.exists(mods.resolve("old.jar")));
        assertTrue(Files.exists(mods.resolve("a.jar")));
        assertTrue(Files.exists(mods.resolve("sub/b.jar")));
        assertTrue(out.contains("Deleted old mod: old.jar"), out);
        assertTrue(out.contains("Copied: a.jar"), out);
        assertTrue(out.contains("client -mcversion 1.21"), out);
    }

    @Test
    void installForgeWithNoBundledModsStillFinishes() throws Exception {
        String out = install("Forge", "1.18.2");
        assertTrue(out.contains("No mods found for 1.18.2 Forge"), out);
        assertFalse(out.contains("-mcversion"), out);
    }

    @Test
    void aFailingLoaderInstallerCopiesNoModsAndReportsNoSuccess() throws Exception {
        Files.createDirectories(dir.resolve("work/mods/1.18.2_forge"));
        Files.writeString(dir.resolve("work/mods/1.18.2_forge/a.jar"), "a");
        // An existing file at the installer path is kept by install, and this empty one makes the
        // loader step exit with code 1.
        Files.writeString(dir.resolve("work/forge-installer.jar"), "");
        Path mods = Files.createDirectories(dir.resolve("home/.minecraft/mods"));

        String out = install("Forge", "1.18.2");

        assertTrue(out.contains("Installer failed with exit code 1"), out);
        assertFalse(out.contains("dialog"), out);
        assertFalse(Files.exists(mods.resolve("a.jar")));
    }

    /** Runs the installer in a child JVM with the stand-in as the loader's installer jar, unless the test put one there; returns its output. */
    private String install(String loader, String version) throws Exception {
        Path work = Files.createDirectories(dir.resolve("work"));
        Path classes = dir.resolve("stub"), jar = work.resolve(loader.toLowerCase() + "-installer.jar");
        // Builds the jar only when absent, so a test can put its own file at that path.
        if (Files.notExists(jar)) {
            // Compiles stubs/LoaderInstaller.java relative to this JVM's working directory, then
            // packs it into an executable jar such as fabric-installer.jar.
            assertEquals(0, javax.tools.ToolProvider.getSystemJavaCompiler()
                    .run(null, null, null, "-d", classes.toString(), "stubs/LoaderInstaller.java"));
            assertEquals(0, java.util.spi.ToolProvider.findFirst("jar").orElseThrow().run(System.out, System.err,
                    "--create", "--file", jar.toString(), "--main-class", "LoaderInstaller", "-C", classes.toString(), "."));
        }
        Path out = dir.resolve("out.txt");
        // Same classpath, redirected user.home and working directory work, so mods and installer
        // jars resolve inside the temporary folder, with stdout and stderr merged into out.txt.
        Process child = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Duser.home=" + dir.resolve("home"),
                InstallerGUITest.class.getName(), loader, version)
                .directory(work.toFile()).redirectErrorStream(true).redirectOutput(out.toFile()).start();
        boolean ended = child.waitFor(60, TimeUnit.SECONDS);
        // Kills a hung child; the output is read before the asserts so that any failure message
        // shows it.
        child.destroyForcibly();
        String text = Files.readString(out);
        assertTrue(ended, text);
        assertEquals(0, child.exitValue(), text);
        return text;
    }

    /** The child JVM: chooses the loader and version, clicks Install, prints the output area when the dialog shows
     *  (and "dialog") or the install stops with no dialog, and closes the window. */
    public static void main(String[] args) throws Exception {
        InstallerGUI.main(new String[0]);
        JFrame frame = frame();
        List<JComboBox> boxes = find(frame, JComboBox.class);
        boxes.get(1).setSelectedItem(args[0]);
        boxes.get(0).setSelectedItem(args[1]);
        JButton install = find(frame, JButton.class).stream().filter(b -> b.getText().equals("Install")).findFirst().orElseThrow();
        install.doClick();
        JDialog dialog;
        while ((dialog = dialog()) == null && !install.isEnabled()) Thread.sleep(100);
        // The appended word dialog is what the failure test expects to be absent.
        System.out.println(find(frame, JTextArea.class).get(0).getText() + (dialog != null ? "dialog" : ""));
        (dialog != null ? dialog : frame).dispose();
    }

    private static JFrame frame() {
        // orElseThrow fails the run if no JFrame is showing.
        return (JFrame) Arrays.stream(Frame.getFrames()).filter(f -> f instanceof JFrame && f.isShowing()).findFirst().orElseThrow();
    }

    private static JDialog dialog() {
        // Returns null instead of throwing, because no dialog is a normal state while polling.
        return (JDialog) Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog && w.isShowing()).findFirst().orElse(null);
    }

    private static <T> List<T> find(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : container.getComponents()) {
            // A matching component is not searched further, so matches nested inside it are
            // skipped.
            if (type.isInstance(c)) found.add(type.cast(c));
            else if (c instanceof Container) found.addAll(find((Container) c, type));
        }
        return found;
    }

    private static List<?> items(JComboBox<?> box) {
        // Reads the items by index because JComboBox has no list getter, and Stream.toList makes
        // the result unmodifiable.
        return IntStream.range(0, box.getItemCount()).mapToObj(box::getItemAt).toList();
    }
}
