/*
 * Tests that TaskInfoPathFormDataDAO stores a task's form data, replaces it on a second save with
 * the third argument false, and returns the latest data source for that task id.
 */
package com.alvilin.server.ejb.office;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.junit.Test;

public class TaskInfoPathFormDataDAOTest {
    @Test
    public void theDataOfATaskIsStoredReplacedAndReadBack() throws Exception {
        TaskInfoPathFormData form = new TaskInfoPathFormData();
        form.setDataSource("<a/>");
        // Same task id both times. The first save passes true, and the second passes false and
        // replaces the stored data.
        TaskInfoPathFormDataDAO.save(BigDecimal.TEN, form, true);
        assertEquals("<a/>", TaskInfoPathFormDataDAO.findByTaskId(BigDecimal.TEN).getDataSource());
        form.setDataSource("<b/>");
        TaskInfoPathFormDataDAO.save(BigDecimal.TEN, form, false);
        assertEquals("<b/>", TaskInfoPathFormDataDAO.findByTaskId(BigDecimal.TEN).getDataSource());
    }
}
