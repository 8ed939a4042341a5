-- :name select-analytical-unit-by-id :? :1
SELECT * FROM analytical_units WHERE id = :id

-- :name select-analytical-unit-by-name-and-type :? :1
SELECT * FROM analytical_units
WHERE name = :name AND unit_type = :unit_type AND project_id = :project_id
  AND account_id = :account_id AND deleted_at IS NULL

-- :name insert-analytical-unit :i! :raw
INSERT INTO analytical_units (name, parent_id, unit_type, project_id, account_id)
VALUES (:name, :parent_id, :unit_type, :project_id, :account_id)

-- :name insert-observation! :! :n
INSERT INTO observations (analytical_unit_id, metric, metric_value)
VALUES (:analytical_unit_id, :metric, :value)

-- :name insert-observation-at! :! :n
INSERT INTO observations (analytical_unit_id, metric, metric_value, created_at)
VALUES (:analytical_unit_id, :metric, :value, :created_at)

-- :name update-observation-timestamps-for-project! :! :n
UPDATE observations SET created_at = :created_at
WHERE analytical_unit_id IN (SELECT id FROM analytical_units
                             WHERE project_id = :project_id AND account_id = :account_id)

-- :name select-observations-for-analytical-unit :? :*
SELECT o.* FROM observations o JOIN analytical_units u ON u.id = o.analytical_unit_id
WHERE o.analytical_unit_id = :analytical_unit_id AND u.account_id = :account_id
ORDER BY o.created_at, o.id

-- :name set-to-deleted! :! :n
UPDATE analytical_units SET deleted_at = CURRENT_TIMESTAMP WHERE id = :id AND deleted_at IS NULL

-- :name set-to-not-deleted! :! :n
UPDATE analytical_units SET deleted_at = NULL WHERE id = :id

-- :name set-to-archived! :! :n
UPDATE analytical_units SET archived_at = CURRENT_TIMESTAMP WHERE id = :id AND archived_at IS NULL

-- :name set-children-to-archived! :! :n
UPDATE analytical_units SET archived_at = CURRENT_TIMESTAMP
WHERE parent_id = :parent_id AND archived_at IS NULL AND deleted_at IS NULL

-- :name hard-delete-analytical-unit! :! :n
DELETE FROM analytical_units WHERE id = :id AND account_id = :account_id

-- :name hard-delete-analytical-units-for-account! :! :n
DELETE FROM analytical_units WHERE account_id = :account_id
