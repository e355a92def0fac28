-- The editor database: collections, media, upload batches, saved searches and
-- uploader tickets (the com.selmevia.inscribe services). Loaded by scripts/db.sh.

CREATE TABLE IF NOT EXISTS collection (
  lcid VARCHAR(100) NOT NULL PRIMARY KEY,
  unique_collection_id INT NOT NULL,
  collection_name VARCHAR(255),
  template_name VARCHAR(255),
  collection_type VARCHAR(50),
  repository_base_path VARCHAR(1000),
  short_description TEXT,
  header_graphic_url VARCHAR(1000),
  theme VARCHAR(100),
  canonical_server_address VARCHAR(1000),
  buy_button_base_url VARCHAR(1000),
  title_field VARCHAR(255),
  thumb_fields TEXT,
  sort_fields TEXT,
  summary_fields TEXT,
  who_fields TEXT,
  what_fields TEXT,
  where_fields TEXT,
  when_fields TEXT,
  buy_button_params TEXT,
  oai_field_map TEXT,
  user_fields_displayed BOOLEAN NOT NULL DEFAULT FALSE,
  user_fields_searchable BOOLEAN NOT NULL DEFAULT FALSE,
  exif_displayed BOOLEAN NOT NULL DEFAULT FALSE,
  exif_searchable BOOLEAN NOT NULL DEFAULT FALSE,
  iptc_displayed BOOLEAN NOT NULL DEFAULT FALSE,
  iptc_searchable BOOLEAN NOT NULL DEFAULT FALSE,
  xmp_displayed BOOLEAN NOT NULL DEFAULT FALSE,
  xmp_searchable BOOLEAN NOT NULL DEFAULT FALSE,
  cloud_enabled_types VARCHAR(100),
  local_enabled_types VARCHAR(100),
  KEY collection_unique (unique_collection_id)
);

CREATE TABLE IF NOT EXISTS collection_sps (
  lcid VARCHAR(100) NOT NULL,
  format VARCHAR(50) NOT NULL,
  media_type INT NOT NULL,
  size INT NOT NULL,
  url VARCHAR(1000) NOT NULL,
  PRIMARY KEY (lcid, format, media_type, size)
);

CREATE TABLE IF NOT EXISTS lps (
  lps_id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  lps_value VARCHAR(255) NOT NULL,
  UNIQUE KEY lps_value (lps_value)
);

CREATE TABLE IF NOT EXISTS media_batch (
  batch_id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  lcid VARCHAR(100) NOT NULL,
  user_id BIGINT NOT NULL,
  batch_name VARCHAR(255),
  batch_status INT NOT NULL DEFAULT 0,
  base_dir VARCHAR(1000),
  lps_id BIGINT,
  created_time TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
  KEY media_batch_collection (lcid, user_id)
);

CREATE TABLE IF NOT EXISTS media_batch_element (
  element_id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  batch_id BIGINT NOT NULL,
  media_id BIGINT NOT NULL DEFAULT -1,
  element_status INT NOT NULL DEFAULT 0,
  src_file_path VARCHAR(1000),
  src_file_name VARCHAR(255),
  parent_element_id BIGINT NOT NULL DEFAULT -1,
  element_type VARCHAR(20) NOT NULL DEFAULT 'SOURCE',
  processed_time DATETIME,
  checksum VARCHAR(100),
  KEY media_batch_element_batch (batch_id, media_id)
);

CREATE TABLE IF NOT EXISTS media (
  media_id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  unique_collection_id INT NOT NULL,
  batch_id BIGINT NOT NULL DEFAULT 0,
  lps_id BIGINT,
  media_type INT NOT NULL DEFAULT 0,
  file_name VARCHAR(255),
  status SMALLINT NOT NULL DEFAULT 0,
  title VARCHAR(1000),
  description TEXT,
  copyright VARCHAR(1000),
  KEY media_collection (unique_collection_id, batch_id)
);

CREATE TABLE IF NOT EXISTS media_resolution (
  media_id BIGINT NOT NULL,
  res_file_name VARCHAR(255) NOT NULL,
  resolution_size INT NOT NULL,
  format VARCHAR(50),
  width INT NOT NULL DEFAULT 0,
  height INT NOT NULL DEFAULT 0,
  media_type INT NOT NULL DEFAULT 0,
  sps_url VARCHAR(1000),
  KEY media_resolution_media (media_id)
);

CREATE TABLE IF NOT EXISTS media_filter (
  filter_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  user_id INT NOT NULL,
  name VARCHAR(255),
  query TEXT NOT NULL,
  KEY media_filter_user (user_id)
);

CREATE TABLE IF NOT EXISTS uploader_ticket (
  ticket VARCHAR(128) NOT NULL PRIMARY KEY,
  username VARCHAR(255) NOT NULL,
  remote_ip VARCHAR(64),
  created_time TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS media_label (
  label_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  user_id INT NOT NULL,
  name VARCHAR(255) NOT NULL,
  label_type VARCHAR(20) NOT NULL DEFAULT 'DEFAULT',
  KEY media_label_user (user_id, label_type)
);

ALTER TABLE media_label ADD COLUMN IF NOT EXISTS description TEXT;

CREATE TABLE IF NOT EXISTS media_label_item (
  label_id INT NOT NULL,
  media_id VARCHAR(255) NOT NULL,
  KEY media_label_item_label (label_id)
);

CREATE TABLE IF NOT EXISTS media_label_user (
  label_id INT NOT NULL,
  user_id VARCHAR(50) NOT NULL,
  permission INT NOT NULL,
  PRIMARY KEY (label_id, user_id)
);
