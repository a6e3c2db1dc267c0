CREATE TABLE IF NOT EXISTS RI_SCHEDULE_TRIGGERS_HISTORY (
  id VARCHAR(64) NOT NULL,
  sched_name VARCHAR(120),
  trigger_name VARCHAR(200),
  trigger_group VARCHAR(200),
  job_name VARCHAR(200),
  job_group VARCHAR(200),
  description VARCHAR(250),
  next_fire_time BIGINT,
  prev_fire_time BIGINT,
  priority INTEGER,
  trigger_state VARCHAR(16),
  trigger_type VARCHAR(8),
  start_time BIGINT,
  end_time BIGINT,
  calendar_name VARCHAR(200),
  misfire_instr SMALLINT,
  job_data BLOB,
  has_exception VARCHAR(1),
  PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS RI_SCHEDULE_JOB_DETAILS_HISTORY (
  id VARCHAR(64) NOT NULL,
  sched_name VARCHAR(120),
  job_name VARCHAR(200),
  job_group VARCHAR(200),
  description VARCHAR(250),
  job_class_name VARCHAR(250),
  is_durable BOOLEAN,
  is_nonconcurrent BOOLEAN,
  is_update_data BOOLEAN,
  requests_recovery BOOLEAN,
  job_data BLOB,
  job_exception TEXT,
  history_trigger_id VARCHAR(64),
  PRIMARY KEY (id)
);
