/*
 * Reads the zip at args[0] and writes args[1], keeping the entry order. Class files are rewritten
 * by ASM with one Remapper that swaps the FROM prefix for TO, and their entry names change the
 * same way. Service files get the dotted form of that swap in both text and name. Every other
 * entry is copied unchanged.
 */
import java.io.*;
import java.util.zip.*;
import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

/**
 * Build helper: copies the kotlin-android-extensions compiler plugin jar, renaming the
 * embeddable compiler's shaded org.jetbrains.kotlin.com.intellij packages to com.intellij so that
 * the plugin loads into the plain compiler that kotlin-maven-plugin runs.
 */
public class Remap {
    static final String FROM = "org/jetbrains/kotlin/com/intellij/";
    static final String TO = "com/intellij/";

    public static void main(String[] args) throws IOException {
        Remapper remapper = new Remapper() {
            @Override
            public String map(String name) {
                // Only a leading match counts: "org/jetbrains/kotlin/com/intellij/openapi/A"
                // becomes "com/intellij/openapi/A", while any other name passes through as it is.
                return name.startsWith(FROM) ? TO + name.substring(FROM.length()) : name;
            }
        };
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(args[0]));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(args[1]))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                byte[] data = in.readAllBytes();
                String name = e.getName();
                if (name.endsWith(".class")) {
                    ClassReader reader = new ClassReader(data);
                    // With flags 0 the frames and max stack values are copied as read, not
                    // recomputed, which holds because only names change.
                    ClassWriter writer = new ClassWriter(0);
                    reader.accept(new ClassRemapper(writer, remapper), 0);
                    data = writer.toByteArray();
                    // Strips the six-character ".class" suffix so the path maps as an internal
                    // name.
                    name = remapper.map(name.substring(0, name.length() - 6)) + ".class";
                } else if (name.startsWith("META-INF/services/")) {
                    String text = new String(data, "UTF-8").replace("org.jetbrains.kotlin.com.intellij.", "com.intellij.");
                    data = text.getBytes("UTF-8");
                    name = name.replace("org.jetbrains.kotlin.com.intellij.", "com.intellij.");
                }
                out.putNextEntry(new ZipEntry(name));
                out.write(data);
                out.closeEntry();
            }
        }
    }
}
