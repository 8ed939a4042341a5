;; Runs every job of the library once and prints what comes back: analytics on H2 in memory, API
;; scopes, and the pull-request functions against the GitHub API stand-in in stubs/.
(require '[clojure.java.jdbc :as jdbc]
         '[clojure.string :as str]
         '[github.stand-in :as github]
         '[ixravan.features.analytics.analysis-queries.analytics-db :as db]
         '[ixravan.features.analytics.analysis-queries.lifecycle :as lifecycle]
         '[ixravan.features.api.scopes :as scopes]
         '[ixravan.features.delta.result.pr-refactoring-agent :refer [PRRefactoringAgent has-refactoring-agent-workflow?]]
         '[ixravan.features.repository-provider.github.pull-request-api :as pr])

;; DB_CLOSE_DELAY=-1 keeps the in-memory database alive between the connections clojure.java.jdbc
;; opens for each call. INIT runs the schema script whenever a connection opens.
(def h2 {:connection-uri (str "jdbc:h2:mem:example;DB_CLOSE_DELAY=-1;"
                              "INIT=RUNSCRIPT FROM 'classpath:ixravan/features/analytics/schema.sql'")})
;; Every unit inserted with this context gets account 1 and project 7. The later per-account calls
;; pass those same numbers.
(def ctx {:account-id 1 :project-id 7})
;; A nil parent makes this the root unit. Its :id becomes the parent of the two file units.
(def project (db/insert-analytical-unit! h2 ctx nil {:type :project :name "app"}))
(def file (db/insert-analytical-unit! h2 ctx (:id project) {:type :file :name "core.clj"}))
(db/insert-analytical-unit! h2 ctx (:id project) {:type :file :name "util.clj"})
(println "unit by id:" (db/get-analytical-unit-by-id h2 (:id file)))
;; This lookup reads the db spec from the context map under :db-spec, where the other calls take it
;; as the first argument.
(println "found by name:" (:id (db/get-analytical-unit-by-name-and-type (assoc ctx :db-spec h2) :file "core.clj")))
(db/insert-observations-from h2 (assoc file :observations [{:metric :loc :value 120} {:metric :complexity :value 4}]))
(db/insert-observation-at h2 (:id file) {:metric :loc :value 90 :created-at (java.sql.Timestamp/valueOf "2025-01-01 00:00:00")})
(println "observations:" (map (juxt :metric :value :created-at) (db/get-observations-for-analytical-unit h2 1 (:id file))))
;; Every observation of account 1, project 7 gets this time, so the next line prints it for each of
;; them.
(db/backdate-observations-for-project h2 1 7 (java.sql.Timestamp/valueOf "2024-06-01 00:00:00"))
(println "backdated:" (map :created-at (db/get-observations-for-analytical-unit h2 1 (:id file))))
(lifecycle/delete-analytical-unit h2 (:id file))
(println "deleted at:" (:deleted-at (db/get-analytical-unit-by-id h2 (:id file))))
;; Undoing returns the unit itself, so this prints its cleared :deleted-at.
(println "undone:" (:deleted-at (lifecycle/undo-delete-analytical-unit h2 (:id file))))
(lifecycle/archive-project-analytical-units! h2 (:id project))
(println "archived at:" (:archived-at (db/get-analytical-unit-by-id h2 (:id file))))
;; Account 2 does not own the project, so nothing is removed and the next line prints true.
(lifecycle/hard-delete-project-analytical-units! h2 2 (:id project))
(println "kept after a wrong account's hard delete:" (some? (db/get-analytical-unit-by-id h2 (:id project))))
(lifecycle/hard-delete-project-analytical-units! h2 1 (:id project))
(println "after its own:" (db/get-analytical-unit-by-id h2 (:id project)))
(db/insert-analytical-unit! h2 {:account-id 2 :project-id 8} nil {:type :project :name "other"})
(jdbc/insert! h2 :analytical_areas {:account_id 2 :name "backend"})
(jdbc/insert! h2 :analytical_tags {:account_id 2 :name "hotspot"})
(lifecycle/hard-delete-account-analytical-data! h2 2)
;; The three counts are summed into one row. H2 upper-cases the alias, but clojure.java.jdbc
;; lower-cases keys, so it comes back under :n.
(println "account 2 deleted, rows left:" (jdbc/query h2 ["SELECT (SELECT COUNT(*) FROM analytical_units) + (SELECT COUNT(*) FROM analytical_areas) + (SELECT COUNT(*) FROM analytical_tags) AS n"]))

(println "scopes:" (scopes/api-scopes false) (scopes/api-scopes true))

;; The token matches the one given to github/start!, so every request below is authorised. :api-url
;; is the server's local base URL.
(def client {:api-url (github/start! "token" "bot") :token "token"})
(def pr-url "/repos/acme/app/pulls/5")
;; The review's author is the login the server was started with, which is the login the review
;; removal looks for.
(swap! github/state assoc
       :workflows {"acme/app" {"agent.yml" "uses: acme/refactoring-agent@v1" "build.yml" "run: mvn test"}}
       :reviews {"R1" {:id "R1" :repo "acme/app" :number 5 :author "bot" :body "Review <kbd>Fix code health</kbd>"}})
(println "parsed:" (pr/parse-pull-request-url pr-url) (pr/pull-request-issue-comments-url pr-url))
(println "comment id:" (pr/post-issue-comment client pr-url "Delta <kbd>Fix code health</kbd>"))
;; Only agent.yml mentions refactoring-agent, and no file mentions deploy.
(println "has agent ref:" (pr/repository-has-workflow-ref? client pr-url "refactoring-agent")
         "has deploy ref:" (pr/repository-has-workflow-ref? client pr-url "deploy"))
;; This also removes the whitespace before the button, so "Delta <kbd>Fix code health</kbd>"
;; becomes "Delta".
(defn strip-button [body] (str/replace body #"\s*<kbd>Fix code health</kbd>" ""))
(pr/remove-fix-code-health-button-from-pr-comments! client pr-url strip-button)
(pr/remove-fix-code-health-button-from-reviews! client pr-url strip-button)
(println "stand-in holds:" (map :body (vals (:comments @github/state))) (map :body (vals (:reviews @github/state))))

;; The protocol is answered by searching the repository's workflow files for workflow-ref.
(defrecord GitHubRepository [authed-client pull-request-url workflow-ref]
  PRRefactoringAgent
  (has-refactoring-agent-workflow? [_]
    (pr/repository-has-workflow-ref? authed-client pull-request-url workflow-ref)))
(println "refactoring agent:" (has-refactoring-agent-workflow? (->GitHubRepository client pr-url "refactoring-agent")))
(github/stop!)
;; Ends Clojure's agent and future thread pools, so the JVM can exit without waiting on idle
;; threads.
(shutdown-agents)
