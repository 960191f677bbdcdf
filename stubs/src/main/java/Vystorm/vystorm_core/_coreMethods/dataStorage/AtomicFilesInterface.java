// Stand-in for the core plug-in: only the members this plug-in calls.
package Vystorm.vystorm_core._coreMethods.dataStorage;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/** Atomic file writes: the bytes go to a temporary file next to the target, which is then moved over it. */
public class AtomicFilesInterface {

    public void write(Path path, byte[] bytes) throws IOException {
        Path target = path.toAbsolutePath();
        Path folder = target.getParent();
        if (folder != null) Files.createDirectories(folder);
        Path temp = Files.createTempFile(folder, target.getFileName().toString() + ".", ".tmp");
        try {
            Files.write(temp, bytes);
            try {
                Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            } catch (AtomicMoveNotSupportedException unsupported) {
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            Files.deleteIfExists(temp);
        }
    }
}
