/*
 * Runs model, data and script text through SimpleAMPLProcessor and checks its diagnostics and
 * symbols. This covers the lexer's modes for model text, data values, option values and filenames.
 * The helper parse treats its last document as the one being parsed and passes the whole list as
 * context, so the model goes first when data or a script depends on it. MODEL and DATA are also
 * used by FilesToParseTest.
 */
package tordarex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import tordarex.sampl.Diagnostic;

/** The lexer, through Parser and Sema as SimpleAMPLProcessor joins them. */
class LexerTest {
    /**
     * Mixes both comment forms, the s.t. abbreviation, a number with an exponent, two statements
     * on one line and a check with no name.
     */
    static final String MODEL = """
            set FOOD;  set NUTR;
            param cost {FOOD} > 0;   # price
            param amt {NUTR, FOOD} >= 0, default 0;
            param n_min {NUTR} >= 0;  param n_max {i in NUTR} >= n_min[i];
            var Buy {j in FOOD} >= 0, <= 100;
            minimize Total_Cost: sum {j in FOOD} cost[j] * Buy[j];
            subject to Diet {i in NUTR}: n_min[i] <= sum {j in FOOD} amt[i,j] * Buy[j] <= n_max[i];
            s.t. Cap: sum {j in FOOD} Buy[j] <= 1e3;   /* a cap */
            check: card(FOOD) >= 1;
            """;

    /**
     * In data mode fish-2 and B1 are read as strings, while 3.19, -1.5e0 and 1e4 match the number
     * pattern. A lone dot is a word that matches no number, so it is a string. (tr) is lexed as
     * one keyword token.
     */
    static final String DATA = """
            set FOOD := BEEF 'CHK' fish-2;
            set NUTR := A B1;
            param cost := BEEF 3.19  CHK 2.59  fish-2 -1.5e0;
            param: n_min n_max := A 700 1e4  B1 0 . ;
            param amt (tr):  A  B1 :=
              BEEF  60 20
              CHK    8  .
              fish-2 2  1 ;
            """;

    /**
     * Covers filename mode after model and data, option values given as a bare word and as a
     * quoted string, and a printf format whose doubled backslash reaches the source as a backslash
     * followed by n.
     */
    static final String SCRIPT = """
            model diet.mod; data diet.dat;
            option solver cplex;
            option cplex_options 'mipdisplay=2';
            solve;
            display Buy, Total_Cost;
            let cost['BEEF'] := 4;
            for {j in FOOD} { printf "%s %g\\n", j, Buy[j]; }
            """;

    static SimpleAMPLProcessor parse(AMPLDoc... docs) {
        SimpleAMPLProcessor sap = new SimpleAMPLProcessor();
        // At least one document is required, since the last one is taken by index.
        sap.Parse(docs[docs.length - 1], List.of(docs));
        return sap;
    }

    static List<String> messages(SimpleAMPLProcessor sap) {
        List<String> res = new ArrayList<>();
        for (Diagnostic d : sap.getErrors())
            res.add(d.getLineNumber() + ":" + d.getColumnNumber() + " " + d.getMessage());
        return res;
    }

    @Test
    void modelDataAndScriptParseWithoutDiagnostics() {
        AMPLDoc model = new AMPLDoc(MODEL, "file:///w/diet.mod");
        SimpleAMPLProcessor sap = parse(model);
        assertEquals(List.of(), messages(sap));
        assertTrue(sap.getSymbol("Cap") != null && sap.getSymbol("Total_Cost") != null);

        assertEquals(List.of(), messages(parse(model, new AMPLDoc(DATA, "file:///w/diet.dat"))));
        assertEquals(List.of(), messages(parse(model, new AMPLDoc(SCRIPT, "file:///w/diet.run"))));
    }

    @Test
    void numbersStringsOperatorsAndFilenamesFollowTheirRules() {
        // The number 1 must stop before .. so that 1..3 is a range. 2d-1 uses d as the exponent
        // mark in model text and again in data mode. Operators such as ==>, <> and && are tried
        // longest first, and ( after write and > after solve come before filenames.
        String text = """
                set S = 1..3 by 1;
                param a = 2d-1 + .5 ** 2;
                param s symbolic = 'it''s' & "a""b";
                var x >= 0 <= 10;
                s.t. c: x <= 1 ==> x >= 0;
                s.t. d {i in S: i <> 2 && i != 3}: x >= a;
                problem P: x, c;
                option P.solver cplex, presolve 0;
                write ('out' & 'file');
                solve > result.txt;
                param b;
                data;
                param b := 2d-1;
                minimize Obj: x;
                """;
        SimpleAMPLProcessor sap = parse(new AMPLDoc(text, "file:///w/rules.run"));
        assertEquals(List.of(), messages(sap));
        // Obj is declared after the data section, so finding it shows that model statements after
        // data are still parsed.
        assertTrue(sap.getSymbol("Obj") != null);
    }

    @Test
    void lexicalErrorsAreReportedAndParsingGoesOn() {
        String text = "set A;\n"
                + "param p @;\n"
                + "set B;\n"
                + "param s symbolic default 'abc;\n"
                + "set C;\n"
                + "param q\n"
                + "set D;\n"
                + "set E;\n"
                + "set F; /* not closed\n";
        SimpleAMPLProcessor sap = parse(new AMPLDoc(text, "file:///w/bad.mod"));
        assertEquals(List.of("2:9 Invalid character '@'", "4:26 Unterminated string", "7:1 Expected ';'",
                "9:8 Unterminated comment"), messages(sap));
        for (String name : List.of("B", "C", "E", "F"))
            assertTrue(sap.getSymbol(name) != null, name);
    }
}
