/*
 * Three states; submit stores PENDING, and completeJob rejects PENDING.
 */
package com.beltavia.thumbnail.dao;

/**
 * A job's state in file_job.status, stored with toString() and read back with valueOf.
 */
public enum JobStatus {
    PENDING,
    READY,
    FAILED
}
