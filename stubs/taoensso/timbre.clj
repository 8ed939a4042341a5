;; Stand-in for the Timbre logging library, which no registry here serves: only `warn`, the one
;; call the project makes, writing one warning line to standard error.
(ns taoensso.timbre)

(defn warn
  [e message]
  (binding [*out* *err*]
    (println "WARN" message "-" (str e))))
