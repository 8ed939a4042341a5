;; Stand-in for HugSQL, which no registry here serves: only `def-db-fns`, reading the
;; `-- :name NAME :command :result` blocks of a classpath SQL file and defining one function
;; `[db params]` per block that runs its SQL through clojure.java.jdbc, each `:param` sent as `?`.
(ns hugsql.core
  (:require [clojure.java.io :as io]
            [clojure.java.jdbc :as jdbc]
            [clojure.string :as str]))

(defn- parse-blocks
  [text]
  (for [block (rest (str/split text #"(?m)^--\s*:name\s+"))
        :let [[header & lines] (str/split-lines block)
              [fn-name command result] (str/split (str/trim header) #"\s+")]]
    {:name fn-name
     :command (or command ":?")
     :result (or result ":*")
     :sql (->> lines (remove #(str/starts-with? (str/trim %) "--")) (str/join "\n") str/trim)}))

(defn db-fn
  "Builds the function of one parsed block."
  [{:keys [command result sql]}]
  (let [params (mapv (comp keyword second) (re-seq #"(?<!:):([a-zA-Z_][\w-]*)" sql))
        sql (str/replace sql #"(?<!:):[a-zA-Z_][\w-]*" "?")]
    (fn [db param-map]
      (let [sqlvec (into [sql] (for [p params]
                                 (if (contains? param-map p)
                                   (get param-map p)
                                   (throw (ex-info (str "Parameter Mismatch: " p " parameter data not found.")
                                                   {:param p})))))]
        (case command
          ":?" (cond-> (jdbc/query db sqlvec) (= result ":1") first)
          ":!" (first (jdbc/execute! db sqlvec))
          ":i!" (jdbc/db-do-prepared-return-keys db sqlvec))))))

(defmacro def-db-fns
  [resource-path]
  `(do ~@(for [block (parse-blocks (slurp (io/resource resource-path)))]
           `(def ~(symbol (:name block)) (db-fn '~block)))))
