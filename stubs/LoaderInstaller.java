// Stand-in for the loaders' installers (Forge's and Fabric's installer jars), which set up the
// Minecraft launcher and can't be had on a machine with no internet. It only names its arguments.
public class LoaderInstaller {
    public static void main(String[] args) {
        System.out.println("Loader installer stand-in ran with: " + String.join(" ", args));
    }
}
