-- Sample rows for "EventManager list" (README), into the "media" database: the credential with
-- id 2 that it re-saves and the three media collections it reads (it takes the third).
INSERT IGNORE INTO CREDENTIALS (id, name, description) VALUES (2, 'Sample credential', 'EventManager sample');
INSERT IGNORE INTO MEDIACOLLECTIONS (id, collectionName, sortOrder) VALUES
  ('sampleinst~1~1', 'Sample One', 1), ('sampleinst~2~2', 'Sample Two', 2), ('sampleinst~3~3', 'Sample Three', 3);
