package sk.melverio.beconscious;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;

public class FileCopierTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void backupArchiveUnzipsToTheSameFiles() throws Exception {
        File db = tmp.newFile("beconscious.db");
        File prefs = tmp.newFile("beconsciousprefs.bkp");
        Files.write(db.toPath(), new byte[]{1, 2, 3, 4});
        Files.write(prefs.toPath(), "method=gig".getBytes());
        File out = tmp.newFolder("restore");
        FileCopier copier = new FileCopier(null);

        assertTrue(copier.zip(new String[]{db.getPath(), prefs.getPath()}, out.getPath() + "/BCBackup_1.bcb"));
        assertTrue(copier.unzip(out.getPath() + "/", "BCBackup_1.bcb"));

        assertArrayEquals(new byte[]{1, 2, 3, 4}, Files.readAllBytes(new File(out, "beconscious.db").toPath()));
        assertArrayEquals("method=gig".getBytes(), Files.readAllBytes(new File(out, "beconsciousprefs.bkp").toPath()));
    }

    @Test
    public void aFileThatIsNoArchiveOrIsMissingFails() throws Exception {
        FileCopier copier = new FileCopier(null);
        assertFalse(copier.unzip(tmp.getRoot().getPath() + "/", "missing.bcb"));
        assertFalse(copier.zip(new String[]{tmp.getRoot().getPath() + "/missing.db"}, tmp.getRoot().getPath() + "/x.bcb"));
    }
}
