/*
 * Calls two parts of the library directly. One reads a solution file built line by line in a
 * temporary directory. The other looks for a license with an environment that has no variables and
 * a directory with no files.
 */
package tordarex.sampl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tordarex.sampl.lang.SolutionReader;

/** The library calls that the server does not use. */
class LibraryCallsTest {
    @Test
    void solutionReaderReadsASolutionFile(@TempDir Path dir) throws Exception {
        // The expected objective 88.2 appears only in the message text of the first line. The two
        // values after the counts are expected as dual values and the next two as variable values.
        Path sol = Files.writeString(dir.resolve("diet.sol"), String.join("\n",
                "CPLEX 12.6.0.0: optimal solution; objective 88.2",
                "1 dual simplex iterations",
                "",
                "Options", "3", "1", "1", "0",
                "2", "2", "2", "2",
                "1.5", "0.5",
                "3", "4",
                "objno 0 0", ""));
        SolutionReader reader = new SolutionReader();
        reader.read(sol.toString());

        assertEquals(88.2, reader.getObjValue());
        // The message keeps the text after the first line's colon and the following line up to the
        // blank one, each ending in a newline.
        assertEquals("optimal solution; objective 88.2\n1 dual simplex iterations\n", reader.getMessage());
        assertArrayEquals(new double[] {3, 4}, reader.getVarSolution().values);
        assertArrayEquals(new double[] {1.5, 0.5}, reader.getConSolution().dualValues);
        assertEquals(0, reader.getResult());
    }

    @Test
    void licenseWithoutKeyIsRefused(@TempDir Path dir) {
        // getVariable answers null for every name, so no key can come from the environment.
        Environment noKey = new Environment() {
            @Override public String getVariable(String name) { return null; }
            @Override public String getWorkingDir() { return dir.toString(); }
        };
        // The temporary directory is empty, so the constructor must throw the not-found error.
        LicenseException e = assertThrows(LicenseException.class, () -> new License(dir.toString(), noKey));
        assertTrue(e.getMessage().startsWith("License not found in the specified directory"), e.getMessage());
    }
}
