-- The tables and queue functions that JobDaoImpl's SQL names. Safe to run more than once.

create table if not exists file_job (
    id varchar(36) primary key,
    created_at timestamp with time zone,
    status varchar(20),
    input_blob_id varchar(50),
    input_blob_domain text,
    output_blob_domain text,
    finished_at timestamp with time zone,
    error_status text,
    output_blob_id text,
    filename text,
    mime_type text,
    job_type integer,
    output_pdf_id text,
    output_pdf_domain text
);

-- A polled id is marked taken and stays here until job_queue_delete.
create table if not exists job_queue (
    id varchar(36) primary key,
    seq bigserial,
    taken boolean not null default false
);

create or replace function job_queue_submit(job_id text) returns text as $$
    insert into job_queue(id) values (job_id) returning id;
$$ language sql;

-- The oldest id not yet handed out, or NULL when nothing waits.
create or replace function job_queue_poll() returns text as $$
    update job_queue set taken = true where id = (
        select id from job_queue where not taken order by seq limit 1 for update skip locked)
    returning id;
$$ language sql;

create or replace function job_queue_delete(job_id text) returns text as $$
    delete from job_queue where id = job_id returning id;
$$ language sql;
