-- Analytics schema; runs unchanged on H2 and MySQL/MariaDB.
CREATE TABLE IF NOT EXISTS analytical_units (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  account_id BIGINT NOT NULL,
  project_id BIGINT,
  parent_id BIGINT,
  unit_type VARCHAR(64) NOT NULL,
  name VARCHAR(1024) NOT NULL,
  created_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
  deleted_at TIMESTAMP NULL,
  archived_at TIMESTAMP NULL,
  FOREIGN KEY (parent_id) REFERENCES analytical_units (id) ON DELETE CASCADE
);

CREATE TABLE IF NOT EXISTS observations (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  analytical_unit_id BIGINT NOT NULL,
  metric VARCHAR(255) NOT NULL,
  metric_value DOUBLE,
  created_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
  FOREIGN KEY (analytical_unit_id) REFERENCES analytical_units (id) ON DELETE CASCADE
);

CREATE TABLE IF NOT EXISTS analytical_areas (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  account_id BIGINT NOT NULL,
  name VARCHAR(255) NOT NULL
);

CREATE TABLE IF NOT EXISTS analytical_tags (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  account_id BIGINT NOT NULL,
  name VARCHAR(255) NOT NULL
);

CREATE TABLE IF NOT EXISTS analytical_area_assignments (
  area_id BIGINT NOT NULL,
  analytical_unit_id BIGINT NOT NULL,
  FOREIGN KEY (area_id) REFERENCES analytical_areas (id) ON DELETE CASCADE,
  FOREIGN KEY (analytical_unit_id) REFERENCES analytical_units (id) ON DELETE CASCADE
);

CREATE TABLE IF NOT EXISTS analytical_tag_assignments (
  tag_id BIGINT NOT NULL,
  analytical_unit_id BIGINT NOT NULL,
  FOREIGN KEY (tag_id) REFERENCES analytical_tags (id) ON DELETE CASCADE,
  FOREIGN KEY (analytical_unit_id) REFERENCES analytical_units (id) ON DELETE CASCADE
);
