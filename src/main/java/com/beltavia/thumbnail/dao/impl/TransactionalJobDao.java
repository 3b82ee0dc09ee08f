/*
 * Wraps a JobDaoImpl so that each JobDao call runs in its own transaction opened by a
 * TransactionTemplate. The template is built on the same DataSource as the inner JdbcTemplate. As
 * a result, multi-statement calls such as submit, completeJob and deleteJob commit all their
 * statements together, or roll them all back when a runtime exception escapes. Each method only
 * forwards its arguments and returns the delegate's result.
 */
package com.beltavia.thumbnail.dao.impl;

import com.beltavia.thumbnail.dao.Job;
import com.beltavia.thumbnail.dao.JobDao;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

public class TransactionalJobDao implements JobDao {

    /**
     * The instance created in the constructor has no data source. setDataSource replaces it.
     */
    private JobDao jobDao;
    /**
     * This stays null until setDataSource runs, so that call must come before any other method.
     */
    private TransactionTemplate transactionTemplate;

    public TransactionalJobDao() {
        jobDao = new JobDaoImpl();
    }

    public void setDataSource(DataSource dataSource) {
        // The transaction manager and the inner DAO share one DataSource. That is what lets
        // JdbcTemplate join the transaction the template opens.
        transactionTemplate = new TransactionTemplate(new DataSourceTransactionManager(dataSource));
        JobDaoImpl jdbcJobDao = new JobDaoImpl();
        jdbcJobDao.setDataSource(dataSource);
        this.jobDao = jdbcJobDao;
    }

    @Override
    public String submit(final Job job) {
        return transactionTemplate.execute(new TransactionCallback<String>() {
            @Override
            public String doInTransaction(TransactionStatus status) {
                return jobDao.submit(job);
            }
        });
    }

    @Override
    public Job findJob(final String id) {
        return transactionTemplate.execute(new TransactionCallback<Job>() {
            @Override
            public Job doInTransaction(TransactionStatus status) {
                return jobDao.findJob(id);
            }
        });
    }

    @Override
    public Job acquireJob() {
        // The poll and the findJob inside acquireJob run in this one transaction on one
        // connection.
        return transactionTemplate.execute(new TransactionCallback<Job>() {
            @Override
            public Job doInTransaction(TransactionStatus status) {
                return jobDao.acquireJob();
            }
        });
    }

    @Override
    public void updateMetadata(final Job job) {
        transactionTemplate.execute(new TransactionCallback<Void>() {
            @Override
            public Void doInTransaction(TransactionStatus status) {
                jobDao.updateMetadata(job);
                return null;
            }
        });
    }

    @Override
    public void completeJob(final Job job) {
        transactionTemplate.execute(new TransactionCallback<Void>() {
            @Override
            public Void doInTransaction(TransactionStatus status) {
                jobDao.completeJob(job);
                return null;
            }
        });
    }

    @Override
    public boolean deleteJob(final String id) {
        return transactionTemplate.execute(new TransactionCallback<Boolean>() {
            @Override
            public Boolean doInTransaction(TransactionStatus status) {
                return jobDao.deleteJob(id);
            }
        });
    }

    @Override
    public boolean deleteFileJob(final String id) {
        return transactionTemplate.execute(new TransactionCallback<Boolean>() {
            @Override
            public Boolean doInTransaction(TransactionStatus status) {
                return jobDao.deleteFileJob(id);
            }
        });
    }

    @Override
    public int countQueuedJobs() {
        // The Integer from the callback is unboxed into the int return value.
        return transactionTemplate.execute(new TransactionCallback<Integer>() {
            @Override
            public Integer doInTransaction(TransactionStatus status) {
                return jobDao.countQueuedJobs();
            }
        });
    }

}
