;; Turns rows read back through HugSQL into the kebab-case maps that callers use, with the unit
;; type and the metric as keywords. A nil row (nothing found) stays nil.
(ns ixravan.features.analytics.analysis-queries.transformations)

(defn analytical-unit->readable
  [row]
  (when row
    {:id (:id row)
     :name (:name row)
     :type (some-> (:unit_type row) keyword)
     :parent-id (:parent_id row)
     :project-id (:project_id row)
     :account-id (:account_id row)
     :created-at (:created_at row)
     :deleted-at (:deleted_at row)
     :archived-at (:archived_at row)}))

(defn observation->readable
  [row]
  (when row
    {:id (:id row)
     :analytical-unit-id (:analytical_unit_id row)
     :metric (some-> (:metric row) keyword)
     :value (:metric_value row)
     :created-at (:created_at row)}))
