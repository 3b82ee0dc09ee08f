/*
 * Drives the DAO end to end against a database: stores one job per command-line file name,
 * acquires one job from the queue, fills in its MIME type, completes it as READY, reads it back,
 * tries to delete the last submitted job and prints three metric counters.
 */
import com.beltavia.thumbnail.dao.Job;
import com.beltavia.thumbnail.dao.JobStatus;
import com.beltavia.thumbnail.dao.impl.TransactionalJobDao;

import io.prometheus.client.CollectorRegistry;

import java.net.URLConnection;

import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * Uses the library as a caller does: submits one job per file name given, then takes one job
 * through the queue.
 */
public class Example {

    public static void main(String[] args) {
        if (args.length == 0) {
            System.err.println("usage: Example FILENAME...");
            System.exit(2);
        }
        TransactionalJobDao dao = new TransactionalJobDao();
        // The database comes from THUMBNAIL_DB_URL, or a local PostgreSQL database when that
        // variable is unset.
        dao.setDataSource(new DriverManagerDataSource(System.getenv().getOrDefault("THUMBNAIL_DB_URL",
                "jdbc:postgresql://localhost:5432/test?user=postgres")));
        String last = null;
        for (String filename : args) {
            Job job = new Job();
            job.setFilename(filename);
            last = dao.submit(job);
            System.out.println("submitted " + filename + " as " + last);
        }
        System.out.println("queued jobs: " + dao.countQueuedJobs());

        Job job = dao.acquireJob();
        System.out.println("acquired " + job.getId() + " (" + job.getFilename() + ")");
        // The JDK guesses from the file name's extension alone, so an unknown extension leaves the
        // MIME type null.
        job.setMimeType(URLConnection.guessContentTypeFromName(job.getFilename()));
        dao.updateMetadata(job);
        job.setStatus(JobStatus.READY);
        dao.completeJob(job);
        Job found = dao.findJob(job.getId());
        System.out.println("found " + found.getId() + ": " + found.getStatus() + ", " + found.getFilename()
                + ", " + found.getMimeType() + ", finished at " + found.getFinishedAt());

        // deleteJob only removes queued jobs, so with one file name and an empty queue beforehand,
        // the acquired and completed job is the last one and this prints false.
        System.out.println("deleteJob(" + last + "): " + dao.deleteJob(last));
        // getSampleValue gives null for a name no collector in the default registry reports.
        for (String sample : new String[] {"job_queue_submit_total", "get_job_data_calls_total", "acquire_job_calls_total"}) {
            System.out.println(sample + " " + CollectorRegistry.defaultRegistry.getSampleValue(sample));
        }
    }
}
