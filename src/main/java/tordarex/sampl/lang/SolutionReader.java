/*
 * Parses a solution file in one pass: a message block ending at a blank line, an optional Options
 * block whose entries give the constraint and variable counts, the constraint values, the variable
 * values, and a closing objno line holding the result code. Results are kept in fields and read
 * back through the getters once read returns; until then getResult gives -1 and both solutions are
 * null. Each call to read replaces both Solution objects.
 */
package tordarex.sampl.lang;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads AMPL solution files.
 */
public final class SolutionReader {

    private BufferedReader in;
    private double objValue;
    private String message;
    private int result = -1;

    private Solution vars;
    private Solution cons;

    /**
     * Storage for suffixes and values.
     */
    public class Solution {
        /**
         * One entry per item; dualValues and slacks stay null when the file gives one value per
         * line.
         */
        public double[] values;
        public double[] dualValues;
        public double[] slacks;
    }

    private String readLine() throws IOException {
        String line = in.readLine();
        // Turning EOF into an IOException makes each loop below end with an error rather than a
        // null line.
        if (line == null)
            throw new IOException("Unexpected EOF in solution file"); 
        return line;
    }

    private void checkBounds(int n, int max) throws IOException {
        // The upper bound is inclusive, so a count equal to max passes.
        if (n < 0 || n > max)
            throw new IOException("Invalid solution file");
    }

    private static void setItems(Solution sol, int index, String[] items) {
        sol.values[index] = Double.parseDouble(items[0]);
        sol.dualValues[index] = Double.parseDouble(items[1]);
        sol.slacks[index] = Double.parseDouble(items[2]);
    }

    // Reads either one value per line or three space-separated values per line
    private void readSolution(Solution sol, int size) throws IOException {
        // values is allocated even for size zero, which yields an empty array and reads no lines.
        sol.values = new double[size];
        if (size == 0)
            return;
        String line = null;
        int i = 0;
        try {
            for (; i < size; i++) {
                line = readLine();
                sol.values[i] = Double.parseDouble(line);
            }
        } catch (NumberFormatException e) {
            // Only a failure on the first line switches to the three-column form; a bad later line
            // rethrows. Splitting on single spaces means a line like "1.5 0 2" gives three items,
            // while doubled spaces give empty items and fail the length check.
            if (i != 0)
                throw e;
            String[] items = line.split(" ");
            if (items.length != 3)
                throw e;
            sol.dualValues = new double[size];
            sol.slacks = new double[size];
            setItems(sol, 0, items);
            for (i = 1; i < size; i++) {
                items = readLine().split(" ");
                if (items.length != 3)
                    throw e;
                setItems(sol, i, items);
            }
        }
    }

    public int getResult() {
        return result;
    }

    public String getMessage() {
        return message;
    }

    public double getObjValue() {
        return objValue;
    }

    public Solution getVarSolution() {
        return vars;
    }

    public Solution getConSolution() {
        return cons;
    }

    public void read(String filename, int maxVars, int maxCons) throws IOException {
        vars = new Solution();
        cons = new Solution();
        in = new BufferedReader(new InputStreamReader(new FileInputStream(filename)));
        try {
            String line = readLine();
            String obj = "objective ";
            int objIndex = line.lastIndexOf(obj);
            if (objIndex != -1) {
                // Takes everything after the last "objective " in the first line, so a line ending
                // "objective 12.5" sets objValue to 12.5.
                obj = line.substring(objIndex + obj.length());
                objValue = Double.parseDouble(obj);
            }

            StringBuilder sb = new StringBuilder();
            while (!line.isEmpty()) {
                // Only the first message line loses its prefix up to and including ": ".
                if (sb.length() == 0) {
                    int colonPos = line.indexOf(": ");
                    if (colonPos != -1)
                        line = line.substring(colonPos + 2);
                }
                sb.append(line);
                sb.append('\n');
                line = readLine();
            }

            while ((line = readLine()).isEmpty()); 

            message = sb.toString();
            int numOptions = 0;
            int[] options = new int[14];
            if (line.startsWith("Options")) {
                line = readLine();
                numOptions = Integer.parseInt(line);
                if (numOptions < 3 || numOptions > 8)
                    throw new IOException("Invalid solution file");
                options[0] = numOptions;
                options[1] = Integer.parseInt(readLine());
                options[2] = Integer.parseInt(readLine());
                // When options[2] is 3, two fewer integer lines are read and one extra line after
                // them is read and dropped.
                boolean needVbtol = options[2] == 3;
                if (needVbtol)
                    numOptions -= 2;
                // With numOptions 3 and no adjustment, this reads options[3] to options[7]; the
                // constraint count then comes from options[5] and the variable count from
                // options[7].
                for (int i = 3; i <= numOptions + 4; i++)
                    options[i] = Integer.parseInt(readLine());
                if (needVbtol)
                    readLine();
            }

            int numVars = 0, numCons = 0;
            if (numOptions != 0) {
                numVars = options[numOptions + 4];
                checkBounds(numVars, maxVars);
                numCons = options[numOptions + 2];
                checkBounds(numCons, maxCons);
            }
            
            // Constraints come before variables in the file, so the read order must stay this way.
            readSolution(cons, numCons);

            // The first column read for constraints holds their dual values
            double[] temp = cons.dualValues;
            cons.dualValues = cons.values;
            cons.values = temp;
            
            readSolution(vars, numVars);
            line = readLine();
            String objno = "objno 0 ";
            if (!line.startsWith(objno))
                throw new IOException("Invalid solution file");
            // The text after "objno 0 " must be a single integer, or parseInt throws.
            result = Integer.parseInt(line.substring(objno.length()));
        } finally {
            // Closes the reader whether parsing succeeded or threw.
            in.close();
        }        
    }

    public void read(String filename) throws IOException {
        // Integer.MAX_VALUE as the limit leaves only the negative-count check in checkBounds.
        read(filename, Integer.MAX_VALUE, Integer.MAX_VALUE);
    }
}
