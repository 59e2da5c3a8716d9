-- Table written by robusta.lod.TriplestoreMonitor: one row per monitoring run.
CREATE TABLE IF NOT EXISTS query_monitoring (
	id INT AUTO_INCREMENT PRIMARY KEY,
	start_time DATETIME,
	last_update DATETIME,
	error_number BIGINT,
	query_number BIGINT,
	`row_number` BIGINT
);
