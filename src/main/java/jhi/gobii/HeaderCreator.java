/*
 * Reads a tab-separated sample file and a genotype file, then writes a copy of the genotype file
 * with pedigree rows inserted after its leading comment and blank lines. processSampleFile first
 * parses every sample row into a Line, recording that line's parents by type, and also records in
 * parentsByType the distinct parent germplasm names seen for each type. The output is written only
 * after parsing ends, because the pedigree rows depend on all lines. Column positions come from a
 * header row inside the sample file and are kept in fields, so that row must come before any data
 * row.
 */
package jhi.gobii;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.StringJoiner;
import java.util.stream.Collectors;

public class HeaderCreator {

    private static final int COL_LINE_NAME = 0;
    /**
     * Column indexes set by parseGobiiHeader; -1 means the header row has not named that column
     * yet, and validateGobiiHeader rejects any index still at -1.
     */
    private int colGermplasmName = -1;
    private int colGermplasmPar1 = -1;
    private int colGermplasmPar1Type = -1;
    private int colGermplasmPar2 = -1;
    private int colGermplasmPar2Type = -1;
    private int colGermplasmPar3 = -1;
    private int colGermplasmPar3Type = -1;
    private int colGermplasmPar4 = -1;
    private int colGermplasmPar4Type = -1;

    private static final String PEDIGREE_HEADER = "# fjPedigree";
    private static final String WILDCARD = "*";
    /**
     * A header row starts with an empty first field followed by germplasm_name.
     */
    private static final String SAMPLE_FILE_HEADER = "\tgermplasm_name";
    private static final String RP = "RP";
    private static final String DP = "DP";
    private static final String NA = "N/A";

    private File sample;
    private File output;
    private File genotype;

    private ArrayList<Line> lines = new ArrayList<>();
    /**
     * The order of this list is the order in which wildcard rows are written: RP, then DP, then
     * N/A.
     */
    private ArrayList<String> parentTypes = new ArrayList<>();
    /**
     * For each parent type, the distinct germplasm names used as a parent of that type on any
     * line; a set size of exactly 1 is what allows a type to be written as a wildcard row.
     */
    private HashMap<String, HashSet<String>> parentsByType = new HashMap<>();

    /**
     * Arguments are the sample, genotype and output file in that order; any exception is printed
     * and main returns normally.
     */
    public static void main(String[] args) {
        if (args.length == 3) {
            HeaderCreator creator = new HeaderCreator(new File(args[0]), new File(args[1]), new File(args[2]));
            try {
                creator.processSampleFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            System.out.println("Usage: jhi.gobii.HeaderCreator input_file genotype_file output_file");
        }
    }

    public HeaderCreator(File sample, File genotype, File output) {
        this.sample = sample;
        this.genotype = genotype;
        this.output = output;
        initParentTypes();
    }

    /**
     * Initialize parentTypes and parentsByType
     */
    private void initParentTypes() {
        parentTypes.add(RP);
        parentTypes.add(DP);
        parentTypes.add(NA);
        for (String parentType : parentTypes) {
            parentsByType.put(parentType, new HashSet<>());
        }
    }

    public void processSampleFile() throws Exception {
        if (sample == null || !sample.exists()) {
            throw new FileNotFoundException("Sample file not found");
        }
        if (genotype == null || !genotype.exists()) {
            throw new FileNotFoundException("Gentoype file not found");
        }
        // Parsing must finish before writing, since the pedigree rows are computed from the full
        // set of lines.
        parseSampleFile();
        writeOutputFile();
    }

    private void parseSampleFile() throws Exception {
        try (BufferedReader reader = new BufferedReader(new FileReader(sample))) {
            String fileLine;
            while ((fileLine = reader.readLine()) != null) {
                // Lines starting with # fj are skipped, including any # fjPedigree rows already in
                // the sample file.
                if (fileLine.startsWith("# fj")) {
                    continue;
                }
                if (fileLine.startsWith(SAMPLE_FILE_HEADER)) {
                    parseGobiiHeader(fileLine);
                    validateGobiiHeader();
                    continue;
                }
                // The -1 limit keeps trailing empty fields, so empty parent cells still occupy
                // their columns. A data row read before the header row indexes with -1 and throws,
                // as does a row shorter than any column it needs.
                String[] tokens = fileLine.split("\t", -1);
                String lineName = tokens[COL_LINE_NAME];
                String germplasmName = tokens[colGermplasmName];
                // A line counts as a parent when the field at index 39 is non-empty; this index is
                // fixed rather than taken from the header row.
                boolean isParent = !tokens[39].isEmpty();
                Line line = new Line(lineName, germplasmName, isParent);
                lines.add(line);
                readParentInfo(line, tokens[colGermplasmPar1], tokens[colGermplasmPar1Type]);
                readParentInfo(line, tokens[colGermplasmPar2], tokens[colGermplasmPar2Type]);
                readParentInfo(line, tokens[colGermplasmPar3], tokens[colGermplasmPar3Type]);
                readParentInfo(line, tokens[colGermplasmPar4], tokens[colGermplasmPar4Type]);
            }
        }
    }

    private void parseGobiiHeader(String fileLine) {
        String[] tokens = fileLine.split("\t", -1);
        // Unrecognised column names are ignored; if a name repeats, the last column with that name
        // wins.
        for (int i = 0; i < tokens.length; i++) {
            switch (tokens[i]) {
                case "germplasm_name":
                    colGermplasmName = i;
                    break;
                case "germplasm_par1":
                    colGermplasmPar1 = i;
                    break;
                case "germplasm_par1_type":
                    colGermplasmPar1Type = i;
                    break;
                case "germplasm_par2":
                    colGermplasmPar2 = i;
                    break;
                case "germplasm_par2_type":
                    colGermplasmPar2Type = i;
                    break;
                case "germplasm_par3":
                    colGermplasmPar3 = i;
                    break;
                case "germplasm_par3_type":
                    colGermplasmPar3Type = i;
                    break;
                case "germplasm_par4":
                    colGermplasmPar4 = i;
                    break;
                case "germplasm_par4_type":
                    colGermplasmPar4Type = i;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Only the first missing column is reported, because each check throws on failure.
     */
    private void validateGobiiHeader() throws Exception {
        if (colGermplasmName == -1) {
            throw new Exception("germplasm_name column was not found.");
        }
        if (colGermplasmPar1 == -1) {
            throw new Exception("germplasm_par1 column was not found.");
        }
        if (colGermplasmPar1Type == -1) {
            throw new Exception("germplasm_par1_type column was not found.");
        }
        if (colGermplasmPar2 == -1) {
            throw new Exception("germplasm_par2 column was not found.");
        }
        if (colGermplasmPar2Type == -1) {
            throw new Exception("germplasm_par2_type column was not found.");
        }
        if (colGermplasmPar3 == -1) {
            throw new Exception("germplasm_par3 column was not found.");
        }
        if (colGermplasmPar3Type == -1) {
            throw new Exception("germplasm_par3_type column was not found.");
        }
        if (colGermplasmPar4 == -1) {
            throw new Exception("germplasm_par4 column was not found.");
        }
        if (colGermplasmPar4Type == -1) {
            throw new Exception("germplasm_par4_type column was not found.");
        }
    }

    private void readParentInfo(Line line, String parentName, String parentType) {
        // An empty parent cell adds nothing, so a line whose four parent cells are all empty has
        // no parent types and gets no per-line row.
        if (parentName.isEmpty()) {
            return;
        }
        if (parentType.isEmpty()) {
            // No parent type given
            parentType = NA;
        }
        line.addParent(parentName, parentType);
        // parentType must be RP, DP, N/A or empty, because only those keys exist in parentsByType.
        parentsByType.get(parentType).add(parentName);
    }

    private void writeOutputFile() throws IOException {
        try (BufferedReader reader = new BufferedReader(new FileReader(genotype));
             PrintWriter writer = new PrintWriter(new FileWriter(output))) {
            String genotypeLine = reader.readLine();
            // Example: a genotype file that starts with two # lines and a blank line gets the
            // pedigree rows after those three lines and before its first data line; an empty
            // genotype file gets only the pedigree rows.
            while (genotypeLine != null && (genotypeLine.length() == 0 || genotypeLine.startsWith("#"))) {
                // Copy leading comment/blank lines
                writer.println(genotypeLine);
                genotypeLine = reader.readLine();
            }
            outputPedigreeHeader(writer);
            while (genotypeLine != null) {
                writer.println(genotypeLine);
                genotypeLine = reader.readLine();
            }
        }
    }

    private void outputPedigreeHeader(PrintWriter writer) {
        if (lines.isEmpty()) {
            return;
        }
        // Wildcard case: every non-parent line has this parent type
        for (String parentType : parentTypes) {
            if (isWildcardCase(parentType)) {
                writer.println(buildWildcardHeader(parentType));
            }
        }

        // Per-line rows cover only the types that are not wildcards. The types within one line
        // come from a HashMap, so their row order is unspecified. Example: line L3 whose RP parent
        // germplasm G1 is held by lines L1 and L2 yields # fjPedigree, L3, RP, L1, L2 separated by
        // tabs.
        for (Line line : lines) {
            if (line.getParentsByType().isEmpty()) {
                continue;
            }
            for (String parentType : line.getParentsByType().keySet()) {
                if (isWildcardCase(parentType)) {
                    continue;
                }
                StringJoiner joiner = new StringJoiner("\t", PEDIGREE_HEADER + "\t", "");
                joiner.add(line.getName())
                        .add(parentType)
                        .add(linesForParentType(line, parentType));
                writer.println(joiner.toString());
            }
        }
    }

    private String linesForParentType(Line line, String parentType) {
        List<String> germplasmNamesForType = line.getParentsByType().get(parentType);
        ArrayList<String> lineNames = new ArrayList<>();
        // A germplasm listed twice under the same type contributes its lines twice. A germplasm
        // that matches no line contributes nothing, which can leave the row ending in an empty
        // field.
        for (String germplasm : germplasmNamesForType) {
            // There can be more than one line for a given germplasm name
            List<String> linesForGermplam = getLinesForGermplasm(germplasm);
            if (linesForGermplam != null) {
                lineNames.addAll(linesForGermplam);
            }
        }
        return lineNames.stream().collect(Collectors.joining("\t"));
    }

    private List<String> getLinesForGermplasm(String germplasmName) {
        // Scans all lines in reading order, so every line sharing the germplasm name is returned
        // in file order; a name with no match gives an empty list.
        return lines.stream()
                .filter(l -> l.getGermplamName().equals(germplasmName))
                .map(Line::getName)
                .collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * A type is a wildcard case only when exactly one germplasm carries it and every non-parent
     * line has it, so a type with no parents, or with several parent germplasms, gets per-line
     * rows instead.
     */
    private boolean isWildcardCase(String key) {
        // If every line is a parent, the filtered stream is empty and allMatch returns true, so
        // any type with exactly one germplasm becomes a wildcard.
        return parentsByType.get(key).size() == 1 && lines.stream()
                .filter(l -> !l.isParent())
                .allMatch(l -> l.hasParentType(key));
    }

    /**
     * Builds the wildcard row for a type that isWildcardCase accepts, so exactly one germplasm
     * carries it.
     */
    private String buildWildcardHeader(String parentType) {
        // Get RP/DP line names
        HashSet<String> parentGermplasm = parentsByType.get(parentType);
        // Example: RP's only germplasm G1, held by lines L1 and L2, gives # fjPedigree, *, RP, L1,
        // L2 separated by tabs.
        List<String> parents = getLinesForGermplasm(parentGermplasm.iterator().next());
        StringJoiner joiner = new StringJoiner("\t", PEDIGREE_HEADER + "\t", "");
        joiner.add(WILDCARD).add(parentType).add(parents.stream().collect(Collectors.joining("\t")));
        return joiner.toString();
    }

}
