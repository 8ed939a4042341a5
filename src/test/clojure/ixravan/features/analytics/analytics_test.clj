;; Tests the analytics database functions and the lifecycle operations against an in-memory H2
;; database that each test builds fresh from the classpath schema. Every test seeds one project
;; unit with two file units, then checks lookups, observations, soft deletion, archiving or hard
;; deletion. Results are checked by reading units back or by counting table rows. Tests that pass a
;; second account show that one account's rows are neither found nor removed through another
;; account.
(ns ixravan.features.analytics.analytics-test
  (:require [clojure.test :refer [deftest is testing]]
            [clojure.java.jdbc :as jdbc]
            [ixravan.features.analytics.analysis-queries.analytics-db :as db]
            [ixravan.features.analytics.analysis-queries.lifecycle :as lifecycle]))

;; gensym gives each call its own database name. Tests therefore never share rows, even though
;; DB_CLOSE_DELAY=-1 keeps every database open for the life of the JVM.
(defn- fresh-db []
  {:connection-uri (str "jdbc:h2:mem:" (gensym "analytics") ";DB_CLOSE_DELAY=-1;"
                        "INIT=RUNSCRIPT FROM 'classpath:ixravan/features/analytics/schema.sql'")})

;; Returns [project a.clj b.clj], which the tests destructure positionally.
(defn- project-with-files
  "A project unit of account and project 7 with two file units under it."
  [db account]
  (let [ctx {:account-id account :project-id 7}
        project (db/insert-analytical-unit! db ctx nil {:type :project :name "p"})]
    (into [project] (for [f ["a.clj" "b.clj"]]
                      (db/insert-analytical-unit! db ctx (:id project) {:type :file :name f})))))

;; The unquoted alias comes back from H2 upper-cased, and clojure.java.jdbc's default lower-casing
;; turns it into :n.
(defn- row-count [db table]
  (:n (first (jdbc/query db [(str "SELECT COUNT(*) AS n FROM " table)]))))

(deftest units-are-created-and-found
  (let [db (fresh-db)
        [project file] (project-with-files db 1)]
    (is (= {:name "a.clj" :type :file :parent-id (:id project) :project-id 7 :account-id 1}
           (select-keys file [:name :type :parent-id :project-id :account-id])))
    ;; Equality with the inserted map shows that insert returns the same readable shape as a read
    ;; by id.
    (is (= file (db/get-analytical-unit-by-id db (:id file))))
    (is (= file (db/get-analytical-unit-by-name-and-type {:db-spec db :account-id 1 :project-id 7} :file "a.clj")))
    ;; The same name and type under account 2 finds nothing.
    (is (nil? (db/get-analytical-unit-by-name-and-type {:db-spec db :account-id 2 :project-id 7} :file "a.clj")))
    (testing "a soft-deleted unit is not found by name"
      (lifecycle/delete-analytical-unit db (:id file))
      (is (nil? (db/get-analytical-unit-by-name-and-type {:db-spec db :account-id 1 :project-id 7} :file "a.clj"))))))

(deftest observations-are-recorded-listed-and-backdated
  (let [db (fresh-db)
        [_ file] (project-with-files db 1)
        at #(java.sql.Timestamp/valueOf (str % " 00:00:00"))]
    (db/insert-observations-from db (assoc file :observations [{:metric :loc :value 10} {:metric :cc :value 2}]))
    (db/insert-observation-at db (:id file) {:metric :old :value 1 :created-at (at "2020-01-01")})
    ;; The 2020 observation was inserted last but is listed first, so the listing follows
    ;; created-at. Values come back as doubles, so 10 is read as 10.0.
    (is (= [[:old 1.0] [:loc 10.0] [:cc 2.0]]
           (map (juxt :metric :value) (db/get-observations-for-analytical-unit db 1 (:id file)))))
    (is (empty? (db/get-observations-for-analytical-unit db 2 (:id file))))
    (testing "a nil metric rolls back the unit's other observations"
      ;; The second observation has no :metric. The row count stays at 3 (the two from the first
      ;; batch plus the dated one), so this batch's valid observation was not kept either.
      (is (thrown? Exception (db/insert-observations-from db (assoc file :observations [{:metric :x :value 1} {:value 2}]))))
      (is (= 3 (row-count db "observations"))))
    ;; Every observation of account 1, project 7 moves to this time.
    (db/backdate-observations-for-project db 1 7 (at "2019-05-05"))
    (is (every? #{(at "2019-05-05")} (map :created-at (db/get-observations-for-analytical-unit db 1 (:id file)))))))

(deftest soft-delete-keeps-first-timestamp-and-is-undone
  (let [db (fresh-db)
        [_ file] (project-with-files db 1)]
    (lifecycle/delete-analytical-unit db (:id file))
    (let [deleted-at (:deleted-at (db/get-analytical-unit-by-id db (:id file)))]
      (is (some? deleted-at))
      ;; The 20 ms pause makes a second timestamp differ from the first, so equality proves that
      ;; the first deletion time is kept.
      (Thread/sleep 20)
      (lifecycle/delete-analytical-unit db (:id file))
      (is (= deleted-at (:deleted-at (db/get-analytical-unit-by-id db (:id file))))))
    ;; Apart from :deleted-at, undo returns the unit exactly as it was inserted.
    (is (= (dissoc file :deleted-at) (dissoc (lifecycle/undo-delete-analytical-unit db (:id file)) :deleted-at)))
    (is (nil? (:deleted-at (db/get-analytical-unit-by-id db (:id file)))))))

(deftest archiving-covers-non-deleted-children-and-keeps-first-timestamp
  (let [db (fresh-db)
        [project a b] (project-with-files db 1)
        archived-at #(:archived-at (db/get-analytical-unit-by-id db (:id %)))]
    ;; b is soft-deleted before archiving, which is why it ends up with no archive time.
    (lifecycle/delete-analytical-unit db (:id b))
    (lifecycle/archive-project-analytical-units! db (:id project))
    (is (some? (archived-at project)))
    (is (some? (archived-at a)))
    (is (nil? (archived-at b)))
    (let [first-time (archived-at a)]
      (Thread/sleep 20)
      (lifecycle/archive-project-analytical-units! db (:id project))
      (is (= first-time (archived-at a))))))

(defn- with-area-and-tag!
  "An area and a tag of account, each assigned to unit."
  [db account unit]
  ;; jdbc/insert! returns the generated keys as a sequence of maps, one per inserted row.
  (let [area (:id (first (jdbc/insert! db :analytical_areas {:account_id account :name "area"})))
        tag (:id (first (jdbc/insert! db :analytical_tags {:account_id account :name "tag"})))]
    (jdbc/insert! db :analytical_area_assignments {:area_id area :analytical_unit_id (:id unit)})
    (jdbc/insert! db :analytical_tag_assignments {:tag_id tag :analytical_unit_id (:id unit)})))

(deftest hard-deletion-of-a-project
  (let [db (fresh-db)
        [project file] (project-with-files db 1)]
    (db/insert-observation db (:id file) {:metric :loc :value 3})
    (with-area-and-tag! db 1 file)
    (testing "another account's id deletes nothing"
      ;; Account 2 does not own the project, so all three units remain.
      (lifecycle/hard-delete-project-analytical-units! db 2 (:id project))
      (is (= 3 (row-count db "analytical_units"))))
    (lifecycle/hard-delete-project-analytical-units! db 1 (:id project))
    ;; Units, observations and both assignment tables end up empty. The area and tag rows survive
    ;; the project's hard delete.
    (is (= [0 0 0 0 1 1] (map #(row-count db %) ["analytical_units" "observations" "analytical_area_assignments"
                                                   "analytical_tag_assignments" "analytical_areas" "analytical_tags"])))))

(deftest hard-deletion-of-an-account-leaves-other-accounts
  (let [db (fresh-db)
        tables ["analytical_units" "observations" "analytical_areas" "analytical_tags"
                "analytical_area_assignments" "analytical_tag_assignments"]]
    ;; Each account gets its own project, two files, one observation, an area and a tag, all hung
    ;; on its first file.
    (doseq [account [1 2]
            :let [[_ file] (project-with-files db account)]]
      (db/insert-observation db (:id file) {:metric :loc :value 3})
      (with-area-and-tag! db account file))
    (lifecycle/hard-delete-account-analytical-data! db 1)
    ;; Only account 2's rows remain: its three units and one row in each other table.
    (is (= [3 1 1 1 1 1] (map #(row-count db %) tables)))))
