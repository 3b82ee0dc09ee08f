/*
 * Stores jobs as rows of the file_job table through a JdbcTemplate and passes their ids to the
 * database functions job_queue_submit, job_queue_poll and job_queue_delete. submit inserts a row
 * with status PENDING and then calls job_queue_submit. acquireJob asks job_queue_poll for an id
 * and loads that row with findJob. completeJob writes a final status and then calls
 * job_queue_delete. Prometheus counters and a summary track how often calls are made and how long
 * acquiring takes. setDataSource must run before any query, because jdbcTemplate stays null until
 * then.
 */
package com.beltavia.thumbnail.dao.impl;

import com.beltavia.thumbnail.dao.Job;
import com.beltavia.thumbnail.dao.JobDao;
import com.beltavia.thumbnail.dao.JobStatus;

import io.prometheus.client.Counter;
import io.prometheus.client.Summary;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.transaction.annotation.Transactional;

@Transactional
public class JobDaoImpl implements JobDao {

    /**
     * The metrics are static, so they are registered once in the default Prometheus registry and
     * shared by every instance of the class.
     */
    private static final Counter submitCounter = Counter.build()
            .name("job_queue_submit_total").help("Total job queue submits.").register();

    private static final Counter getJobDataCounter = Counter.build()
            .name("get_job_data_calls_total").help("Total get job data calls.").register();

    private static final Counter acquireJobCounter = Counter.build()
            .name("acquire_job_calls_total").help("Total acquire job calls.").register();

    private static final Summary acquireJobTimer = Summary.build()
            .name("acquire_job_timer").help("Acquire job time summary").register();

    private JdbcTemplate jdbcTemplate;

    public void setDataSource(DataSource dataSource) {
        this.jdbcTemplate = new JdbcTemplate(dataSource);
    }

    @Override
    public String submit(Job job) {
        // An input blob id longer than 50 characters is rejected before anything is written. A
        // null id passes this check.
        if (job.getInputBlobId() != null && job.getInputBlobId().length() > 50) {
            throw new IllegalArgumentException("inputBlobId too long (limit 50): " + job.getInputBlobId());
        }
        // The id is a random UUID made here rather than by the database, so it can be bound in the
        // insert, passed to job_queue_submit and returned without reading the row back.
        String jobId = UUID.randomUUID().toString();
        jdbcTemplate.update("insert into file_job(id, created_at, status, input_blob_id, input_blob_domain, output_blob_domain, output_pdf_domain, filename, mime_type, job_type) values(?, now()::timestamp with time zone, ?, ?, ?, ?, ?, ?, ?, ?)",
                jobId, JobStatus.PENDING.toString(), job.getInputBlobId(), job.getInputBlobDomain(), job.getOutputBlobDomain(),
                job.getOutputPdfDomain(), job.getFilename(), job.getMimeType(), job.getJobType());
        // The string job_queue_submit returns is discarded. The counter goes up only if both
        // statements succeeded.
        jdbcTemplate.queryForObject("SELECT job_queue_submit(?)", String.class, jobId);
        submitCounter.inc();
        return jobId;
    }

    @Override
    public Job findJob(final String id) {
        // Columns are read by position, so the col counter must follow the select list order
        // exactly. The id comes from the argument, not from the row.
        List<Job> result = jdbcTemplate.query("select created_at, status, input_blob_id, input_blob_domain, output_blob_domain, finished_at, error_status, output_blob_id, filename, mime_type, job_type, output_pdf_id, output_pdf_domain from file_job where id = ?", new Object[] {id},
                new RowMapper<Job>() {
                    @Override
                    public Job mapRow(ResultSet rs, int rowNum) throws SQLException {
                        Job job = new Job();
                        job.setId(id);
                        int col = 1;
                        job.setCreatedAt(rs.getTimestamp(col++));
                        // valueOf throws IllegalArgumentException if the stored status is not the
                        // name of a JobStatus constant.
                        job.setStatus(JobStatus.valueOf(rs.getString(col++)));
                        job.setInputBlobId(rs.getString(col++));
                        job.setInputBlobDomain(rs.getString(col++));
                        job.setOutputBlobDomain(rs.getString(col++));
                        job.setFinishedAt(rs.getTimestamp(col++));
                        job.setErrorStatus(rs.getString(col++));
                        job.setOutputBlobId(rs.getString(col++));
                        job.setFilename(rs.getString(col++));
                        job.setMimeType(rs.getString(col++));
                        // Under JDBC, getInt returns 0 when job_type is SQL NULL.
                        job.setJobType(rs.getInt(col++));
                        job.setOutputPdfId(rs.getString(col++));
                        job.setOutputPdfDomain(rs.getString(col++));
                        return job;
                    }
                });
        // This counts every lookup, misses included.
        getJobDataCounter.inc();
        // An unknown id gives null rather than an exception.
        if (result.size() == 0) {
            return null;
        }
        return result.get(0);
    }

    @Override
    public Job acquireJob() {
        // The timer covers both the poll and the following findJob. The finally block records the
        // time even when a query throws.
        Summary.Timer timer = acquireJobTimer.startTimer();
        try {
            String jobId = jdbcTemplate.queryForObject("select job_queue_poll()", String.class);
            acquireJobCounter.inc();
            // A null or empty id from job_queue_poll means there is nothing to hand out. A
            // non-empty id can still give null if findJob finds no file_job row for it.
            if(jobId == null || jobId.length() == 0) {
                return null;
            }
            return findJob(jobId);
        }
        finally {
             timer.observeDuration();
        }
    }

    @Override
    public void updateMetadata(Job job) {
        jdbcTemplate.update("update file_job set filename=?, mime_type=? where id=?",
                job.getFilename(), job.getMimeType(), job.getId());
    }

    @Override
    public void completeJob(Job job) {
        // Only READY or FAILED can complete a job. Any other status, null included, is rejected
        // before either statement runs.
        if (!isFinalStatus(job.getStatus())) {
            throw new IllegalArgumentException("Final status expected, got " + job.getStatus());
        }
        // finished_at comes from the database clock. The job id is then passed to
        // job_queue_delete.
        jdbcTemplate.update("update file_job set status=?, error_status=?, output_blob_id=?, output_pdf_id=?, output_pdf_domain=?, finished_at=now()::timestamp with time zone where id=?",
                job.getStatus().toString(), job.getErrorStatus(), job.getOutputBlobId(), job.getOutputPdfId(), job.getOutputPdfDomain(), job.getId());
        jdbcTemplate.queryForObject("select job_queue_delete(?)", String.class, job.getId());
    }

    @Override
    public boolean deleteJob(String id) {
        // If no job_queue row has this id, the method returns false and leaves the file_job row in
        // place. deleteFileJob removes that row without this check.
        int count = jdbcTemplate.queryForObject("SELECT COUNT(*) FROM job_queue WHERE id = ?", Integer.class, id);
        if (count == 0) {
            return false;
        }
        jdbcTemplate.queryForObject("select job_queue_delete(?)", String.class, id);
        return jdbcTemplate.update("delete from file_job where id = ?", id) > 0;
    }

    @Override
    public boolean deleteFileJob(String id) {
        // Returns true when at least one row was deleted.
        return jdbcTemplate.update("delete from file_job where id = ?", id) > 0;
    }

    @Override
    public int countQueuedJobs() {
        return jdbcTemplate.queryForObject("select count(*) from job_queue", Integer.class);
    }

    private boolean isFinalStatus(JobStatus status) {
        return JobStatus.READY.equals(status) || JobStatus.FAILED.equals(status);
    }

}
