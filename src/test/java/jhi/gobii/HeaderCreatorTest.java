/*
 * Tests HeaderCreator by writing a sample file and a genotype file into a temporary folder,
 * running processSampleFile and comparing the output lines with the genotype file plus inserted
 * pedigree rows. The helper row builds 40-field sample rows and run wires the files together. The
 * tests check wildcard versus per-line pedigree rows and failures on missing files or columns.
 */
package jhi.gobii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HeaderCreatorTest {

    /**
     * The leading tab leaves the first column, the line name, unnamed; four parent name and type
     * pairs follow.
     */
    private static final String HEADER = "\tgermplasm_name\tgermplasm_par1\tgermplasm_par1_type"
            + "\tgermplasm_par2\tgermplasm_par2_type\tgermplasm_par3\tgermplasm_par3_type"
            + "\tgermplasm_par4\tgermplasm_par4_type";
    /**
     * The expected output puts the pedigree rows between this head and GENOTYPE_BODY, so the
     * trailing "# later" line must survive untouched.
     */
    private static final List<String> GENOTYPE_HEAD = Arrays.asList("# fjFile = GENOTYPE", "");
    private static final List<String> GENOTYPE_BODY = Arrays.asList("\tM1\tM2", "P1\tA\tG", "# later");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A 40-field sample row: line name, germplasm name, then parent name and type pairs; the
     * 40th field holds the parent flag.
     */
    private static String row(String line, String germplasm, String parentFlag, String... parents) {
        String[] fields = new String[40];
        // Filling with empty strings makes the join give exactly 40 fields even when few parents
        // are given.
        Arrays.fill(fields, "");
        fields[0] = line;
        fields[1] = germplasm;
        System.arraycopy(parents, 0, fields, 2, parents.length);
        fields[39] = parentFlag;
        return String.join("\t", fields);
    }

    /**
     * Writes the sample and genotype files, runs HeaderCreator as main does and returns the
     * output file's lines.
     */
    private List<String> run(String header, String... rows) throws Exception {
        List<String> sampleLines = new ArrayList<>(Arrays.asList(rows));
        // The header must be the first line of the sample file.
        sampleLines.add(0, header);
        File sample = Files.write(folder.getRoot().toPath().resolve("sample.txt"), sampleLines).toFile();
        // The genotype input is expected() with no pedigree rows, so any difference in the output
        // comes only from inserted rows.
        File genotype = Files.write(folder.getRoot().toPath().resolve("genotype.txt"), expected()).toFile();
        File output = new File(folder.getRoot(), "output.txt");
        new HeaderCreator(sample, genotype, output).processSampleFile();
        return Files.readAllLines(output.toPath());
    }

    private static List<String> expected(String... pedigreeRows) {
        List<String> lines = new ArrayList<>(GENOTYPE_HEAD);
        lines.addAll(Arrays.asList(pedigreeRows));
        lines.addAll(GENOTYPE_BODY);
        return lines;
    }

    @Test
    public void writesWildcardAndPerLinePedigreeRows() throws Exception {
        // The old "# fjPedigree" row in the sample file must not reach the output. RP maps only to
        // germplasm A, carried by P1 and P2, so RP gets one wildcard row. DP maps to B, carried by
        // P3, and gets a row per progeny line. C3 leaves the type of B empty, which becomes N/A.
        List<String> output = run(HEADER,
                "# fjPedigree\t*\tRP\tOLD",
                row("P1", "A", "1"),
                row("P2", "A", "1"),
                row("P3", "B", "1"),
                row("C1", "C1", "", "A", "RP", "B", "DP"),
                row("C2", "C2", "", "A", "RP", "B", "DP"),
                row("C3", "C3", "", "A", "RP", "B", ""));

        assertEquals(expected(
                "# fjPedigree\t*\tRP\tP1\tP2",
                "# fjPedigree\tC1\tDP\tP3",
                "# fjPedigree\tC2\tDP\tP3",
                "# fjPedigree\tC3\tN/A\tP3"), output);
    }

    @Test
    public void wildcardOnlyForOneParentGermplasm() throws Exception {
        // Every progeny has a DP parent, but two germplasms carry DP, so DP gets per-line rows.
        List<String> output = run(HEADER,
                row("L1", "A", "1"),
                row("L2", "B", "1"),
                row("L6", "E", "1"),
                row("L3", "C", "", "A", "RP", "B", "DP"),
                row("L4", "D", "", "A", "RP", "E", "DP", "B", "DP"));
        // L4 lists E before B, so its DP parents appear in that order: L6, then L2.
        assertEquals(expected(
                "# fjPedigree\t*\tRP\tL1",
                "# fjPedigree\tL3\tDP\tL2",
                "# fjPedigree\tL4\tDP\tL6\tL2"), output);

        // Parent lines only: no type has a parent germplasm, so the genotype file is copied unchanged.
        assertEquals(expected(), run(HEADER, row("L1", "A", "1"), row("L2", "B", "1")));
    }

    @Test
    public void failsOnMissingFilesAndColumns() throws Exception {
        File existing = folder.newFile("existing.txt");
        File missing = new File(folder.getRoot(), "missing.txt");
        File output = new File(folder.getRoot(), "output.txt");

        assertThrows(FileNotFoundException.class,
                () -> new HeaderCreator(missing, existing, output).processSampleFile());
        assertThrows(FileNotFoundException.class,
                () -> new HeaderCreator(existing, missing, output).processSampleFile());
        // Neither failing run may leave an output file behind.
        assertFalse(output.exists());
        // An output path inside a directory that does not exist must also fail when the file is
        // opened.
        assertThrows(FileNotFoundException.class,
                () -> new HeaderCreator(existing, existing, new File(missing, "output.txt")).processSampleFile());

        // Dropping the germplasm_par3_type column must raise an error whose message names that
        // column. The sample file then holds only this header.
        Exception e = assertThrows(Exception.class,
                () -> run(HEADER.replace("\tgermplasm_par3_type", "")));
        assertTrue(e.getMessage().contains("germplasm_par3_type"));
    }
}
