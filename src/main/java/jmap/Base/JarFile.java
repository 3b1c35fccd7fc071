package jmap.Base;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;

/**
 * A jar, or a folder laid out like one, that jar:// names are read from.
 */
public class JarFile {

    private File file;

    public JarFile(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    /**
     * Returns the stream of the entry with this name, or null when there is none.
     */
    public InputStream getResource(String name) {
        try {
            if (file.isDirectory()) {
                File f = new File(file, name);
                return f.isFile() ? new FileInputStream(f) : null;
            }
            try (java.util.jar.JarFile jar = new java.util.jar.JarFile(file)) {
                ZipEntry entry = jar.getEntry(name);
                return entry == null ? null : new ByteArrayInputStream(jar.getInputStream(entry).readAllBytes());
            }
        } catch (IOException ex) {
            Logger.getLogger(JarFile.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }
}
