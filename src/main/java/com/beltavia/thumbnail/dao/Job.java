/*
 * Carries one job's columns between the caller and the DAO as a plain mutable bean, with no checks
 * of its own. The DAO fills it when reading a row and reads its fields when writing. Limits such
 * as the input blob id's length are checked on submit, not here.
 */
package com.beltavia.thumbnail.dao;

import java.util.Date;

/**
 * One thumbnail job: a row of file_job.
 */
public class Job {

    /**
     * Left unset by callers; submit returns the id it stored, and findJob fills it in.
     */
    private String id;
    /**
     * Null on a new job; a stored job reads back as PENDING until completeJob.
     */
    private JobStatus status;
    /**
     * The getter returns this Date instance itself, so changing it changes the job.
     */
    private Date createdAt;
    /**
     * Null until completeJob stores a final state.
     */
    private Date finishedAt;
    /**
     * Checked for length on submit: a 51-character value is rejected.
     */
    private String inputBlobId;
    private String inputBlobDomain;
    private String outputBlobDomain;
    private String errorStatus;
    private String outputBlobId;
    private String filename;
    private String mimeType;
    /**
     * A primitive, so an unset job type is stored as 0, not null.
     */
    private int jobType;
    private String outputPdfId;
    private String outputPdfDomain;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public JobStatus getStatus() {
        return status;
    }

    public void setStatus(JobStatus status) {
        this.status = status;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public Date getFinishedAt() {
        return finishedAt;
    }

    public void setFinishedAt(Date finishedAt) {
        this.finishedAt = finishedAt;
    }

    public String getInputBlobId() {
        return inputBlobId;
    }

    public void setInputBlobId(String inputBlobId) {
        this.inputBlobId = inputBlobId;
    }

    public String getInputBlobDomain() {
        return inputBlobDomain;
    }

    public void setInputBlobDomain(String inputBlobDomain) {
        this.inputBlobDomain = inputBlobDomain;
    }

    public String getOutputBlobDomain() {
        return outputBlobDomain;
    }

    public void setOutputBlobDomain(String outputBlobDomain) {
        this.outputBlobDomain = outputBlobDomain;
    }

    public String getErrorStatus() {
        return errorStatus;
    }

    public void setErrorStatus(String errorStatus) {
        this.errorStatus = errorStatus;
    }

    public String getOutputBlobId() {
        return outputBlobId;
    }

    public void setOutputBlobId(String outputBlobId) {
        this.outputBlobId = outputBlobId;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public int getJobType() {
        return jobType;
    }

    public void setJobType(int jobType) {
        this.jobType = jobType;
    }

    public String getOutputPdfId() {
        return outputPdfId;
    }

    public void setOutputPdfId(String outputPdfId) {
        this.outputPdfId = outputPdfId;
    }

    public String getOutputPdfDomain() {
        return outputPdfDomain;
    }

    public void setOutputPdfDomain(String outputPdfDomain) {
        this.outputPdfDomain = outputPdfDomain;
    }

}
