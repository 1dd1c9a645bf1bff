/*
 * Checks that FileCopier reports failure with false, rather than throwing, when asked to unpack an
 * archive that does not exist or to pack a source file that does not exist.
 */
package sk.melverio.beconscious;

import static org.junit.Assert.assertFalse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;


public class FileCopierTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aFileThatIsNoArchiveOrIsMissingFails() throws Exception {
        FileCopier copier = new FileCopier(null);
        // unzip takes a directory path ending in a slash plus a file name, and nothing named
        // missing.bcb is ever created in the temporary folder.
        assertFalse(copier.unzip(tmp.getRoot().getPath() + "/", "missing.bcb"));
        assertFalse(copier.zip(new String[]{tmp.getRoot().getPath() + "/missing.db"}, tmp.getRoot().getPath() + "/x.bcb"));
    }
}
