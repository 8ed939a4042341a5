;; Runs the lifecycle changes on analytical units: soft delete and its undo, archiving a project
;; unit with its children, and hard deletion per project or per whole account. Every database call
;; is a function that HugSQL generates from the SQL files loaded below. Where an operation issues
;; more than one statement, it wraps them in one transaction so they commit or roll back together.
(ns ixravan.features.analytics.analysis-queries.lifecycle
  (:require [clojure.java.jdbc :as jdbc]
            [ixravan.features.analytics.analysis-queries.transformations :refer [analytical-unit->readable]]
            [hugsql.core :as hugsql]))

;; At load time, def-db-fns defines one Clojure function per named query in each file, such as
;; set-to-deleted! and select-analytical-unit-by-id used below.
(hugsql/def-db-fns "ixravan/features/analytics/analysis_queries/queries.sql")
(hugsql/def-db-fns "ixravan/features/analytics/tag_queries/area_queries.sql")
(hugsql/def-db-fns "ixravan/features/analytics/tag_queries/tag_queries.sql")

(defn undo-delete-analytical-unit
  "Clears deleted_at on an analytical unit. Returns the unit after update."
  [db-spec unit-id]
  (jdbc/with-db-transaction [tx db-spec]
    (set-to-not-deleted! tx {:id unit-id})
    ;; The select runs on the same transaction handle as the update, so the returned unit already
    ;; shows the cleared deleted_at.
    (-> (select-analytical-unit-by-id tx {:id unit-id})
        analytical-unit->readable)))

(defn delete-analytical-unit
  "Marks an analytical unit as deleted by setting deleted_at to current timestamp.
   Idempotent: if already deleted, the original timestamp is preserved."
  [db-spec unit-id]
  (jdbc/with-db-transaction [tx db-spec]
    (set-to-deleted! tx {:id unit-id})))

(defn archive-project-analytical-units!
  "Archives a project analytical unit and all its non-deleted children by setting archived_at.
   Archived units remain visible in all queries but won't receive new observations.
   Idempotent: already-archived units keep their original timestamp."
  [db-spec unit-id]
  (jdbc/with-db-transaction [tx db-spec]
    (set-to-archived! tx {:id unit-id})
    ;; Children are matched by parent_id, so only direct children of unit-id are archived here,
    ;; together with the parent.
    (set-children-to-archived! tx {:parent_id unit-id})))

(defn hard-delete-project-analytical-units!
  "Permanently removes a project AU, all its child AUs (via CASCADE), and all
   associated observations, area assignments, and tag assignments (via CASCADE).
   No-op if the project AU doesn't exist or doesn't belong to the account."
  [db-spec account-id project-au-id]
  ;; Passing account_id with the id limits the delete to a project unit owned by that account.
  (hard-delete-analytical-unit! db-spec {:id project-au-id
                                         :account_id account-id}))

(defn hard-delete-account-analytical-data!
  "Permanently removes ALL analytical data for an account: AUs, observations,
   area assignments, tag assignments, areas, and tags. Used for account deletion."
  [db-spec account-id]
  (jdbc/with-db-transaction [tx db-spec]
    ;; The three deletes share one transaction, so an account's data is removed entirely or not at
    ;; all.
    (hard-delete-analytical-units-for-account! tx {:account_id account-id})
    (delete-analytical-areas-for-account! tx {:account_id account-id})
    (delete-analytical-tags-for-account! tx {:account_id account-id})))
