/*
 * Integration tests that run TransactionalJobDao against a real PostgreSQL database named by
 * THUMBNAIL_DB_URL. The schema is loaded once for the class, both tables are truncated before and
 * after every test so that counts start at zero and test order does not matter, and each test gets
 * a fresh DAO on the shared data source. Metric checks compare values before and after, because
 * the default Prometheus registry is shared by every test in the process.
 */
package com.beltavia.thumbnail.dao.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.beltavia.thumbnail.dao.Job;
import com.beltavia.thumbnail.dao.JobStatus;

import io.prometheus.client.CollectorRegistry;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

public class TransactionalJobDaoTest {

    private static DriverManagerDataSource dataSource;
    private static JdbcTemplate jdbc;
    private TransactionalJobDao dao;

    @BeforeClass
    public static void loadSchema() throws Exception {
        dataSource = new DriverManagerDataSource(System.getenv().getOrDefault("THUMBNAIL_DB_URL",
                "jdbc:postgresql://localhost:5432/test?user=postgres"));
        jdbc = new JdbcTemplate(dataSource);
        try (InputStream schema = TransactionalJobDaoTest.class.getResourceAsStream("/schema.sql")) {
            // The whole schema script goes through a single execute call as one string.
            jdbc.execute(new String(schema.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Before
    public void setUp() {
        // Truncating first also clears rows left by an earlier run that stopped before its
        // cleanup.
        emptyTables();
        dao = new TransactionalJobDao();
        dao.setDataSource(dataSource);
    }

    /** Also after each test, so that no test job is left for the example's acquireJob. */
    @After
    public void emptyTables() {
        // One statement empties both tables, so the queue is never left holding ids whose file_job
        // rows are gone.
        jdbc.execute("truncate file_job, job_queue");
    }

    /**
     * Every stored column gets its own value so a round trip can check each one; jobType 2 differs
     * from the int default, so a column dropped on insert would read back as 0.
     */
    private static Job job(String inputBlobId, String filename) {
        Job job = new Job();
        job.setInputBlobId(inputBlobId);
        job.setInputBlobDomain("in");
        job.setOutputBlobDomain("out");
        job.setOutputPdfDomain("pdf");
        job.setFilename(filename);
        job.setMimeType("image/png");
        job.setJobType(2);
        return job;
    }

    private static int fileJobRows() {
        return jdbc.queryForObject("select count(*) from file_job", Integer.class);
    }

    @Test
    public void submitStoresPendingJobQueuesItAndCountsIt() {
        // The counter only grows over the process's lifetime and other tests submit too, so only
        // the difference of one is asserted.
        double before = CollectorRegistry.defaultRegistry.getSampleValue("job_queue_submit_total");
        String id = dao.submit(job("blob-1", "a.png"));
        Job found = dao.findJob(id);
        assertEquals(id, found.getId());
        assertEquals(JobStatus.PENDING, found.getStatus());
        assertNotNull(found.getCreatedAt());
        assertEquals("blob-1", found.getInputBlobId());
        assertEquals("in", found.getInputBlobDomain());
        assertEquals("out", found.getOutputBlobDomain());
        assertEquals("pdf", found.getOutputPdfDomain());
        assertEquals("a.png", found.getFilename());
        assertEquals("image/png", found.getMimeType());
        assertEquals(2, found.getJobType());
        assertNull(found.getFinishedAt());
        assertEquals(1, dao.countQueuedJobs());
        assertEquals(before + 1, CollectorRegistry.defaultRegistry.getSampleValue("job_queue_submit_total"), 0);
    }

    @Test
    public void submitRejectsTooLongInputBlobIdAndWritesNothing() {
        try {
            // 51 characters are expected to be rejected before anything is written.
            dao.submit(job("x".repeat(51), "a.png"));
            fail("expected IllegalArgumentException");
        } catch (IllegalArgumentException expected) {
        }
        // Both tables must be empty, so validation has to come before the insert.
        assertEquals(0, fileJobRows());
        assertEquals(0, dao.countQueuedJobs());
    }

    @Test
    public void findJobOfUnknownIdIsNull() {
        assertNull(dao.findJob("no-such-id"));
    }

    @Test
    public void acquireJobHandsOutJobsInSubmissionOrderThenNull() {
        String first = dao.submit(job("blob-1", "a.png"));
        String second = dao.submit(job("blob-2", "b.png"));
        // The job submitted first is handed out first.
        assertEquals(first, dao.acquireJob().getId());
        assertEquals(second, dao.acquireJob().getId());
        // An empty queue yields null rather than an exception.
        assertNull(dao.acquireJob());
    }

    @Test
    public void updateMetadataChangesFilenameAndMimeType() {
        // The job is reread so that it carries the id and the stored state.
        Job job = dao.findJob(dao.submit(job("blob-1", "a.png")));
        job.setFilename("b.jpg");
        job.setMimeType("image/jpeg");
        dao.updateMetadata(job);
        Job found = dao.findJob(job.getId());
        assertEquals("b.jpg", found.getFilename());
        assertEquals("image/jpeg", found.getMimeType());
    }

    @Test
    public void completeJobStoresFinalStateAndDequeues() {
        Job job = dao.findJob(dao.submit(job("blob-1", "a.png")));
        try {
            // After this rejection the same job is still completed below, so a rejected call must
            // leave the job unchanged in the queue.
            dao.completeJob(job);
            fail("expected IllegalArgumentException for PENDING");
        } catch (IllegalArgumentException expected) {
        }
        job.setStatus(JobStatus.READY);
        job.setOutputBlobId("thumb-1");
        job.setOutputPdfId("pdf-1");
        dao.completeJob(job);
        Job found = dao.findJob(job.getId());
        assertEquals(JobStatus.READY, found.getStatus());
        assertEquals("thumb-1", found.getOutputBlobId());
        assertEquals("pdf-1", found.getOutputPdfId());
        assertNotNull(found.getFinishedAt());
        // Completion also removes the job from job_queue.
        assertEquals(0, dao.countQueuedJobs());
    }

    @Test
    public void deleteJobRemovesOnlyQueuedJobs() {
        String queued = dao.submit(job("blob-1", "a.png"));
        Job completed = dao.findJob(dao.submit(job("blob-2", "b.png")));
        // FAILED is accepted as a final state just like READY.
        completed.setStatus(JobStatus.FAILED);
        dao.completeJob(completed);
        assertTrue(dao.deleteJob(queued));
        assertNull(dao.findJob(queued));
        // A completed job is no longer queued, so deleteJob returns false and its row stays.
        assertFalse(dao.deleteJob(completed.getId()));
        assertNotNull(dao.findJob(completed.getId()));
    }

    @Test
    public void deleteFileJobRemovesTheRowOnce() {
        String id = dao.submit(job("blob-1", "a.png"));
        assertTrue(dao.deleteFileJob(id));
        // The row is already gone, so the second call finds nothing and returns false.
        assertFalse(dao.deleteFileJob(id));
    }

    @Test
    public void failedSubmitRollsBackTheFileJobRow() {
        // Renaming the database function makes submit's queueing step fail after its file_job
        // insert has run in the same call.
        jdbc.execute("alter function job_queue_submit(text) rename to job_queue_submit_off");
        try {
            dao.submit(job("blob-1", "a.png"));
            fail("expected the missing job_queue_submit to fail");
        } catch (DataAccessException expected) {
        } finally {
            // Restored in finally so that later tests still find the function, even when this test
            // fails.
            jdbc.execute("alter function job_queue_submit_off(text) rename to job_queue_submit");
        }
        // No file_job row may survive the failed submit, which shows the insert was rolled back
        // with it.
        assertEquals(0, fileJobRows());
    }
}
