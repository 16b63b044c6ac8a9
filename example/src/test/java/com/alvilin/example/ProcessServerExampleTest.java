/*
 * Runs ProcessServerExample over the hiring and expenses packages under packages/. It searches the
 * console report for the lines the example prints on deployment, tasks, event routing, tracking
 * and a duplicate import. run swaps System.out for an in-memory UTF-8 stream while the example
 * runs, then returns what was printed.
 */
package com.alvilin.example;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Collections;

import org.junit.Test;

public class ProcessServerExampleTest {
    @Test
    public void runsTheShippedPackagesFromDeployToRouting() throws Exception {
        // The flag is passed to the example as its approved input; hiring runs with true and
        // expenses with false.
        String hiring = run("hiring", true);
        assertTrue(hiring, hiring.contains("toolkit Hiring Toolkit, snapshot Toolkit 1.0"));
        assertTrue(hiring, hiring.contains("waits on task") && hiring.contains("\"Review ANN SMITH\""));
        assertTrue(hiring, hiring.contains("runs Offer accepted") && hiring.contains("instance ended: true"));
        assertTrue(hiring, hiring.contains("point score:POST") && hiring.contains("score-field=19"));
        assertTrue(hiring, hiring.contains("a point review:PRE score-field=19"));
        assertTrue(hiring, hiring.contains("UCA Candidate applied: visits [[ProjectDependency.hiring-toolkit]/UCA.candidate-applied"));
        assertTrue(hiring, hiring.contains("start events [applied (BpdEvent.hire:applied, correlation ProcessParameter.candidate) of BPD.hire]")
                && hiring.contains("durable events [offer (BpdEvent.hire:offer, correlation ProcessParameter.candidate)]"));
        // The hiring report must also show a second import of an already present snapshot being
        // refused.
        assertTrue(hiring, hiring.contains("refused: The snapshot you are trying to import is already present on this server."));

        String expenses = run("expenses", false);
        assertTrue(expenses, expenses.contains("\"Approve 120 (manager)\"") && expenses.contains("runs Paid"));
        assertTrue(expenses, expenses.contains("UCA Expense submitted: visits")
                && expenses.contains("[submitted (BpdEvent.claim:submitted, correlation ProcessParameter.amount) of BPD.claim]"));
    }

    private static String run(String pack, boolean approved) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        // Autoflush and UTF-8 match the decoding of the buffer afterwards, so no printed text is
        // lost or garbled.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            ProcessServerExample.run(new File("packages/" + pack), Collections.<String, Object>singletonMap("approved", approved));
        } finally {
            // Restored in finally so a failing run doesn't leave System.out redirected for later
            // tests.
            System.setOut(console);
        }
        return out.toString("UTF-8");
    }
}
