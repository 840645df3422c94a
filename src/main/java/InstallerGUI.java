/*
 * Presents a Swing window for picking a mod loader and game version, then runs the whole install
 * on a background thread. That thread deletes every file under the game's mods folder and
 * downloads or reuses the loader's installer jar. It then runs the jar as a child Java process and
 * waits for it, and on a zero exit code copies the bundled mods for that version and loader into
 * the game's mods folder. Both the mods folder and the copy step rely on getMinecraftDir for the
 * game directory, and progress is appended to one shared text area.
 */
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class InstallerGUI {
    /**
     * Maps each game version offered for Forge to its installer download address; a version with
     * no entry stops the Forge path with a message.
     */
    private static final Map<String, String> forgeUrls = new HashMap<>();

    static {
        forgeUrls.put("1.20.1", "https://maven.minecraftforge.net/net/minecraftforge/forge/1.20.1-47.4.0/forge-1.20.1-47.4.0-installer.jar");
        forgeUrls.put("1.19.4", "https://maven.minecraftforge.net/net/minecraftforge/forge/1.19.4-45.4.0/forge-1.19.4-45.4.0-installer.jar");
        forgeUrls.put("1.18.2", "https://maven.minecraftforge.net/net/minecraftforge/forge/1.18.2-40.3.0/forge-1.18.2-40.3.0-installer.jar");
        forgeUrls.put("1.16.5", "https://maven.minecraftforge.net/net/minecraftforge/forge/1.16.5-36.2.34/forge-1.16.5-36.2.34-installer.jar");
    }

    public static void main(String[] args) {
        JFrame frame = new JFrame("OptiSential Installer");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setSize(700, 400);
        frame.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.fill = GridBagConstraints.HORIZONTAL;

        JLabel versionLabel = new JLabel("Minecraft Version:");
        // Fabric offers versions that have no Forge entry, so the version list shown depends on
        // the chosen loader.
        String[] fabricVersions = {"1.20.1", "1.21", "1.21.8", "1.21.4", "1.18.2", "1.16.5"};
        String[] forgeVersions = {"1.20.1", "1.19.4", "1.18.2", "1.16.5"};
        JComboBox<String> versionBox = new JComboBox<>();

        JLabel loaderLabel = new JLabel("Mod Loader:");
        String[] loaders = {"Forge", "Fabric"};
        JComboBox<String> loaderBox = new JComboBox<>(loaders);

        JButton installButton = new JButton("Install");
        JTextArea outputArea = new JTextArea();
        outputArea.setEditable(false);
        JScrollPane scrollPane = new JScrollPane(outputArea);

        gbc.gridx = 0; gbc.gridy = 0;
        frame.add(versionLabel, gbc);
        gbc.gridx = 1;
        frame.add(versionBox, gbc);

        gbc.gridx = 0; gbc.gridy = 1;
        frame.add(loaderLabel, gbc);
        gbc.gridx = 1;
        frame.add(loaderBox, gbc);

        gbc.gridx = 0; gbc.gridy = 2;
        gbc.gridwidth = 2;
        frame.add(installButton, gbc);

        gbc.gridx = 0; gbc.gridy = 3;
        gbc.gridwidth = 2;
        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.fill = GridBagConstraints.BOTH;
        frame.add(scrollPane, gbc);

        // Rebuilds the version list on each loader change; any loader other than "Fabric" gets the
        // Forge list.
        loaderBox.addActionListener(e -> {
            versionBox.removeAllItems();
            if (loaderBox.getSelectedItem().equals("Fabric")) {
                for (String v : fabricVersions) versionBox.addItem(v);
            } else {
                for (String v : forgeVersions) versionBox.addItem(v);
            }
        });
        // Selecting the already-selected first entry still fires the listener above, which fills
        // the version box with the Forge list before the window opens.
        loaderBox.setSelectedIndex(0);

        installButton.addActionListener(e -> {
            String version = (String) versionBox.getSelectedItem();
            String loader = (String) loaderBox.getSelectedItem();
            // The button stays disabled until the worker thread's finally block runs, which
            // prevents a second install from starting mid-run.
            installButton.setEnabled(false);
            outputArea.setText("Installing " + loader + " for Minecraft " + version + "...\n");

            new Thread(() -> {
                try {
                    Path mcDir = Path.of(getMinecraftDir());
                    Path modsDir = mcDir.resolve("mods");
                    // Clear out existing mod files before installing
                    if (Files.exists(modsDir)) {
                        // The walk descends into subfolders but only regular files are deleted, so
                        // subdirectories remain.
                        try (Stream<Path> files = Files.walk(modsDir)) {
                            files.filter(Files::isRegularFile)
                                    .forEach(f -> {
                                        // A failed delete is rethrown unchecked so it escapes the
                                        // lambda and reaches the outer catch, which ends the
                                        // install before any installer runs.
                                        try { Files.delete(f); outputArea.append("Deleted old mod: " + f.getFileName() + "\n"); }
                                        catch (IOException ex) { throw new UncheckedIOException(ex); }
                                    });
                        }
                    }

                    Process process;
                    if (loader.equals("Forge")) {
                        String url = forgeUrls.get(version);
                        if (url == null) {
                            outputArea.append("No Forge installer URL found for " + version + "\n");
                            // Returning here still runs the finally block, so the button is
                            // re-enabled.
                            return;
                        }
                        process = runInstaller(url, "forge-installer.jar", outputArea, false);
                    } else {
                        String url = "https://maven.fabricmc.net/net/fabricmc/fabric-installer/0.11.2/fabric-installer-0.11.2.jar";
                        process = runInstaller(url, "fabric-installer.jar", outputArea, true, version);
                    }

                    // Blocks this worker thread, not the UI, until the installer process ends;
                    // mods are copied only after a zero exit code.
                    int exitCode = process.waitFor();
                    if (exitCode != 0) {
                        outputArea.append("Installer failed with exit code " + exitCode + "\n");
                        return;
                    }
                    copyMods(version, loader, outputArea);
                    JOptionPane.showMessageDialog(null, "OptiSential " + loader + "-" + version + " has been installed!");
                    // The dialog blocks until dismissed, and System.exit then ends the JVM, so on
                    // success the finally block never runs.
                    System.exit(0);

                } catch (Exception ex) {
                    outputArea.append("Error: " + ex.getMessage() + "\n");
                    ex.printStackTrace();
                } finally {
                    installButton.setEnabled(true);
                }
            }).start();
        });

        frame.setVisible(true);
    }

    /**
     * Only mcVersion[0] is read, and only when isFabric is true, so Forge calls pass no version.
     */
    private static Process runInstaller(String urlStr, String fileName, JTextArea outputArea, boolean isFabric, String... mcVersion) throws Exception {
        File file = new File(fileName);
        // The installer is cached in the working directory under fileName and downloaded only when
        // that file is absent.
        if (!file.exists()) {
            outputArea.append("Downloading installer...\n");
            try (InputStream in = new URL(urlStr).openStream()) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                // Removes a partly written file so the existence check above does not reuse a
                // broken jar on the next attempt.
                Files.deleteIfExists(file.toPath());
                throw e;
            }
        }
        outputArea.append("Running installer...\n");
        ProcessBuilder pb;
        if (isFabric) {
            pb = new ProcessBuilder("java", "-jar", file.getName(), "client", "-mcversion", mcVersion[0]);
        } else {
            pb = new ProcessBuilder("java", "-jar", file.getName());
        }
        // The installer's output goes to this program's own console, not to the text area.
        pb.inheritIO();
        return pb.start();
    }

    private static void copyMods(String version, String loader, JTextArea outputArea) throws IOException {
        Path mcDir = Path.of(getMinecraftDir());
        // The source folder is relative to the working directory, e.g. version "1.20.1" with
        // loader "Forge" gives mods/1.20.1_forge.
        Path modsSrc = Path.of("mods", version + "_" + loader.toLowerCase());
        if (!Files.exists(modsSrc)) {
            outputArea.append("No mods found for " + version + " " + loader + "\n");
            return;
        }
        copyFolder(modsSrc, mcDir.resolve("mods"), outputArea);
    }

    private static void copyFolder(Path src, Path dest, JTextArea outputArea) throws IOException {
        try (Stream<Path> paths = Files.walk(src)) {
            paths.forEach(source -> {
                try {
                    // Files.walk yields src itself first, which relativizes to an empty path and
                    // so maps to dest; parents come before children, so each directory exists
                    // before its files are copied.
                    Path target = dest.resolve(src.relativize(source));
                    if (Files.isDirectory(source)) {
                        if (!Files.exists(target)) Files.createDirectory(target);
                    } else {
                        Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
                        outputArea.append("Copied: " + target.getFileName() + "\n");
                    }
                } catch (IOException e) {
                    // A failure is logged per entry and the walk continues with the remaining
                    // files instead of aborting.
                    outputArea.append("Error copying: " + e.getMessage() + "\n");
                }
            });
        }
    }

    private static String getMinecraftDir() {
        // "win" is tested first, so any name containing it takes the APPDATA branch; names
        // matching neither test fall back to the home folder.
        String os = System.getProperty("os.name").toLowerCase();
        if (os.contains("win")) return System.getenv("APPDATA") + "\\.minecraft";
        else if (os.contains("mac")) return System.getProperty("user.home") + "/Library/Application Support/minecraft";
        else return System.getProperty("user.home") + "/.minecraft";
    }
}
