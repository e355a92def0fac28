-- The "media" database: every table that webadmin's entities map (com.talrabex.webadmin.domain),
-- and the tables the command-line tools write beside them. Loaded by scripts/db.sh.
CREATE TABLE IF NOT EXISTS APPLICATIONCONFIGURATION (
  attribute VARCHAR(255) NOT NULL PRIMARY KEY,
  attributeValue VARCHAR(2000)
);
CREATE TABLE IF NOT EXISTS CREDENTIALS (
  id INT AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(255) NOT NULL,
  description VARCHAR(1000),
  exportAllowed BIT,
  useAsDefault BIT,
  publicContentAllowed BIT,
  uploadAllowed BIT,
  supportedUploadFormats VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS CREDENTIALCOLLECTIONMAP (
  credentialId INT NOT NULL,
  collectionId VARCHAR(255) NOT NULL,
  maxResolution INT,
  annotationEnabled BIT,
  maxExportResolution INT,
  PRIMARY KEY (credentialId, collectionId)
);
CREATE TABLE IF NOT EXISTS CREDENTIALROLES (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  credentialsId INT,
  roleName VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS ROLEPERMISSIONS (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  roleName VARCHAR(255),
  permission VARCHAR(255),
  DefaultRole BIT
);
CREATE TABLE IF NOT EXISTS IPRANGES (
  id INT AUTO_INCREMENT PRIMARY KEY,
  credentialsId INT,
  location VARCHAR(255),
  description VARCHAR(1000),
  startIp VARCHAR(64),
  endIp VARCHAR(64),
  setAsDefault BIT,
  minimalClientSide BIT
);
CREATE TABLE IF NOT EXISTS MEDIACOLLECTIONS (
  id VARCHAR(255) NOT NULL PRIMARY KEY,
  collectionName VARCHAR(255),
  sortOrder INT
);
CREATE TABLE IF NOT EXISTS EXTENDEDCOLLECTIONPROPERTIES (
  collectionId VARCHAR(255) NOT NULL PRIMARY KEY,
  defaultGroupId INT,
  introductionText VARCHAR(2000),
  homeGraphicUrl VARCHAR(1000),
  headerGraphicUrl VARCHAR(1000),
  useAsDefault BIT
);
CREATE TABLE IF NOT EXISTS USERS (
  id INT AUTO_INCREMENT PRIMARY KEY,
  credentialsId INT,
  username VARCHAR(255),
  password VARCHAR(255),
  firstName VARCHAR(255),
  lastName VARCHAR(255),
  email VARCHAR(255),
  defaultPageSize INT,
  defaultThumbnailSize INT,
  defaultGroupId INT,
  defaultPresentationId INT,
  minimalClientSide BIT,
  enabled BIT,
  domainAuthenticationRequired BIT,
  displayHelpfulTips VARCHAR(255),
  authenticatorType VARCHAR(255),
  superAdmin BIT
);
CREATE TABLE IF NOT EXISTS MEDIAGROUPS (
  id INT AUTO_INCREMENT PRIMARY KEY,
  userId INT,
  folderId INT,
  displayName VARCHAR(1000),
  password VARCHAR(255),
  description VARCHAR(2000),
  publiclyViewable INT,
  name VARCHAR(1000)
);
-- written by the command-line tools (MediaGroupExport, UserShareExport) beside MEDIAGROUPS and USERS
CREATE TABLE IF NOT EXISTS MEDIAGROUPMEDIAMAP (
  MEDIAGROUPID INT NOT NULL,
  MEDIAID VARCHAR(255) NOT NULL,
  MEDIASEQUENCE INT
);
CREATE TABLE IF NOT EXISTS FOLDERS (
  ID INT AUTO_INCREMENT PRIMARY KEY,
  PARENTFOLDERID INT,
  USERID INT,
  FOLDERNAME VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS PRESENTATIONS (
  id INT AUTO_INCREMENT PRIMARY KEY
);
CREATE TABLE IF NOT EXISTS MEDIAFIELDSTANDARDS (
  id INT AUTO_INCREMENT PRIMARY KEY
);
CREATE TABLE IF NOT EXISTS MEDIASTANDARDFIELDS (
  standardFieldId INT AUTO_INCREMENT PRIMARY KEY,
  standardFieldName VARCHAR(255),
  standardFieldDisplayOrder INT,
  standardId INT
);
CREATE TABLE IF NOT EXISTS MEDIAFIELDS (
  institutionId VARCHAR(255) NOT NULL,
  uniqueCollectionId INT NOT NULL,
  collectionId INT NOT NULL,
  fieldId INT NOT NULL,
  displayName VARCHAR(255),
  fieldName VARCHAR(255),
  w4Type VARCHAR(255),
  fieldType INT,
  dateField BIT,
  previewField BIT,
  previewFieldSort INT,
  summaryDescriptionField BIT,
  summaryDescriptionFieldSort INT,
  standardField BIT,
  displayTitleField BIT,
  standardFieldId INT,
  displayOrder INT,
  sortable BIT,
  defaultCollectionSort INT,
  PRIMARY KEY (institutionId, uniqueCollectionId, collectionId, fieldId)
);
CREATE TABLE IF NOT EXISTS MEDIAFIELDRELATIONS (
  SOURCESTANDARDID VARCHAR(255) NOT NULL,
  DESTSTANDARDID INT NOT NULL,
  sourceFieldName VARCHAR(255) NOT NULL,
  destFieldName VARCHAR(255) NOT NULL,
  PRIMARY KEY (SOURCESTANDARDID, DESTSTANDARDID, sourceFieldName, destFieldName)
);
CREATE TABLE IF NOT EXISTS EVENTS (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  title VARCHAR(255),
  EVENT_DATE DATETIME
);
-- written by las's loader (JdbcImporterFacade): the media of a collection and their field values,
-- and the theme of a collection
CREATE TABLE IF NOT EXISTS MEDIA (
  id VARCHAR(255) NOT NULL PRIMARY KEY,
  collectionId VARCHAR(255) NOT NULL,
  institutionId VARCHAR(255),
  objectId INT,
  displayTitle VARCHAR(2000),
  urlSize0 VARCHAR(2000),
  urlSize1 VARCHAR(2000),
  urlSize2 VARCHAR(2000),
  urlSize3 VARCHAR(2000)
);
CREATE TABLE IF NOT EXISTS MEDIAFIELDVALUES (
  mediaId VARCHAR(255) NOT NULL,
  fieldId INT NOT NULL,
  value VARCHAR(4000)
);
ALTER TABLE EXTENDEDCOLLECTIONPROPERTIES ADD COLUMN IF NOT EXISTS theme VARCHAR(255);
