;; Wraps the HugSQL query functions generated from queries.sql so callers work with kebab-case
;; keywords while the SQL gets snake_case parameters and string metric and unit-type names. Rows
;; read back go through the readable transformations before being returned. Creating an analytical
;; unit inserts it and reads it back by its generated key inside one transaction. A unit's
;; observations are inserted together in a single transaction.
(ns ixravan.features.analytics.analysis-queries.analytics-db
  (:require [clojure.java.jdbc :as jdbc]
            [ixravan.features.analytics.analysis-queries.transformations :refer [analytical-unit->readable observation->readable]]
            [hugsql.core :as hugsql]))

;; Defines one var per query in the SQL file.
(hugsql/def-db-fns "ixravan/features/analytics/analysis_queries/queries.sql")

(defn- get-key-after-insertion
  "Tries to bridge the gap between h2, which provides a map with `:id`
  and mysql, which provides a map with `:generated_key`."
  [db-response]
  ;; Falls through to `:generated_key` only when `:id` is absent or nil, and returns nil if neither
  ;; key is present.
  (or (get db-response :id)
      (get db-response :generated_key)))

(defn get-analytical-unit-by-id [tx id]
  (-> (select-analytical-unit-by-id tx {:id id})
      (analytical-unit->readable)))

(defn get-analytical-unit-by-name-and-type [{:keys [db-spec account-id project-id]} unit-type unit-name]
  ;; `name` turns a keyword type such as `:file` into the string "file" the column stores. The
  ;; db-spec and scoping ids come from the context map rather than separate arguments.
  (-> (select-analytical-unit-by-name-and-type db-spec
                                               {:name unit-name
                                                :unit_type (name unit-type)
                                                :project_id project-id
                                                :account_id account-id})
      (analytical-unit->readable)))

(defn insert-analytical-unit!
  [db-spec {:keys [account-id project-id]} parent-id {unit-type :type unit-name :name}]
  (jdbc/with-db-transaction [tx db-spec]
    (let [new-id (get-key-after-insertion
                  (insert-analytical-unit tx {:name        unit-name
                                              :parent_id   parent-id
                                              :unit_type   (name unit-type)
                                              :project_id  project-id
                                              :account_id  account-id}))]
      ;; The read-back uses the same transaction, so the new row is visible before commit and the
      ;; caller gets the readable form, not the raw insert response.
      (get-analytical-unit-by-id tx new-id))))

(defn insert-observation [db-spec au-id {:keys [metric value] :as _observation}]
  ;; `name` turns the metric keyword into a string and throws if the metric is nil.
  (insert-observation! db-spec {:analytical_unit_id au-id :metric (name metric) :value value}))

(defn insert-observation-at
  "Inserts an observation with a specific created-at timestamp.
   Only intended for use in tests, to simulate time differences between observations."
  [db-spec au-id {:keys [metric value created-at] :as _observation}]
  (insert-observation-at! db-spec {:analytical_unit_id au-id
                                   :metric (name metric)
                                   :value value
                                   :created_at created-at}))

(defn insert-observations-from [db-spec {:keys [observations id] :as _au}]
  (jdbc/with-db-transaction [tx db-spec]
    ;; Because every insert shares the transaction, an exception on any observation rolls back the
    ;; ones already inserted.
    (doseq [ob observations]
      (insert-observation tx id ob))))

(defn backdate-observations-for-project
  "Sets created_at on all observations for a project.
   Only intended for use in tests."
  [db-spec account-id project-id created-at]
  (update-observation-timestamps-for-project! db-spec {:account_id account-id
                                                       :project_id project-id
                                                       :created_at created-at}))

(defn get-observations-for-analytical-unit
  "Probably too general of a function for production use, since it would
  fetch large numbers of observations. Using for testing at the
  moment. This functionality will get moved to another ns."
  [db-spec account-id au-id]
  ;; The query is filtered by account as well as unit id. `map` is lazy, so the readable conversion
  ;; runs only as the result is consumed.
  (map observation->readable (select-observations-for-analytical-unit db-spec {:analytical_unit_id au-id
                                                                               :account_id account-id})))
