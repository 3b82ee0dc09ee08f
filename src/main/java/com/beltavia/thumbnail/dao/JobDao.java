/*
 * Declares the job store's operations: submit and look up jobs, hand queued jobs out, update,
 * complete, delete and count them.
 */
package com.beltavia.thumbnail.dao;

/**
 * The thumbnail job queue's data layer: file_job rows and the job_queue they are handed out from.
 */
public interface JobDao {

    String submit(Job job);

    Job findJob(String id);

    Job acquireJob();

    void updateMetadata(Job job);

    void completeJob(Job job);

    boolean deleteJob(String id);

    boolean deleteFileJob(String id);

    int countQueuedJobs();

}
